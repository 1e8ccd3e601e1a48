#!/usr/bin/env bash
# Starts the program: the BrataVan stand-in on loopback, then the KNIME host stand-in with every part,
# its brataVanUrl preference pointed at the stand-in. With $DISPLAY set it opens the workbench window;
# without one it runs headless. Usage: [JAVA_OPTS=...] ./start.sh [WORKSPACE] [launcher options...]
set -euo pipefail
cd "$(dirname "$0")"
ws=$(realpath -m "${1:-target/workspace}")
shift || true
mvn -q -B -Dstyle.color=never package dependency:build-classpath -DskipTests -Dmdep.outputFile=target/classpath.txt \
    -DincludeScope=runtime -DexcludeGroupIds=com.bratavan.knime
# every part but 006_mcp, which holds macOS-only code built against SWT's cocoa fragment
parts=$(ls -d stubs/* 0*_* | grep -v 006_mcp)
cp=$(for m in $parts; do [ -d "$m/target/classes" ] && echo "$m/target/classes"; done | tr '\n' ':')$(for m in $parts; do [ -f "$m/target/classpath.txt" ] && tr ":" "\n" < "$m/target/classpath.txt"; echo; done | sort -u | tr '\n' ':')
mkdir -p "$ws" target && rm -f target/bratavan.url
java -cp "stubs/bratavan/target/classes:$(cat stubs/bratavan/target/classpath.txt)" stubs.bratavan.BrataVanServer "${BRATAVAN_PORT:-0}" > target/bratavan.url &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until [ -s target/bratavan.url ]; do sleep 0.2; done
echo "com.bratavan.knime.plugin/brataVanUrl=$(cat target/bratavan.url)" > target/customization.ini
# shellcheck disable=SC2086 # JAVA_OPTS holds several options, e.g. -Dcom.bratavan.knime.mcp.enabled=true
java ${JAVA_OPTS:-} -cp "$cp" org.eclipse.equinox.launcher.Main -data "$ws" -pluginCustomization target/customization.ini "$@"
