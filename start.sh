#!/usr/bin/env bash
# Starts the program: the BrataVan stand-in (with its WebDAV space) on loopback, then the KNIME host stand-in with every part,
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
mkdir -p "$ws" target/xdg/applications && rm -f target/bratavan.url target/dropbox.url
# the BrataVan stand-in behind Debian's apache2, which serves the WebDAV space from target/bratavan/space
[ -x /usr/sbin/apache2 ] || apt-get install -y -qq apache2 > /dev/null
java -cp "stubs/bratavan/target/classes:$(cat stubs/bratavan/target/classpath.txt)" stubs.bratavan.BrataVanServer "${BRATAVAN_PORT:-0}" target/bratavan > target/bratavan.url &
server=$!
# the Dropbox stand-in on 127.0.0.1:443 (as root); the JVM resolves Dropbox's hosts to it and trusts its certificate
java -cp "stubs/dropbox/target/classes:$(cat stubs/dropbox/target/classpath.txt)" stubs.dropbox.DropboxServer 443 \
    target/dropbox target/dropbox-tls > target/dropbox.url &
dropbox=$!
trap 'kill $server $dropbox 2>/dev/null' EXIT
until [ -s target/bratavan.url ] && [ -s target/dropbox.url ]; do kill -0 $server; sleep 0.2; done
dropbox_opts="-Djdk.net.hosts.file=stubs/dropbox/hosts -Djavax.net.ssl.trustStore=target/dropbox-tls/truststore.p12
    -Djavax.net.ssl.trustStorePassword=changeit"
# links the program opens in "the browser" go to the browser stand-in, which follows them (the Dropbox sign-in)
printf '[Desktop Entry]\nType=Application\nName=Browser stand-in\nExec=%s %%u\nMimeType=x-scheme-handler/http;x-scheme-handler/https;\n' \
    "$PWD/stubs/dropbox/browser" > target/xdg/applications/browser-stand-in.desktop
printf '[Default Applications]\nx-scheme-handler/http=browser-stand-in.desktop\nx-scheme-handler/https=browser-stand-in.desktop\n' \
    > target/xdg/mimeapps.list
export XDG_CONFIG_HOME=$PWD/target/xdg XDG_DATA_HOME=$PWD/target/xdg
echo "com.bratavan.knime.plugin/brataVanUrl=$(cat target/bratavan.url)" > target/customization.ini
# Java's Desktop.browse offers http links only when GIO (gvfs) has them, which needs a session bus
run=()
[ -z "${DBUS_SESSION_BUS_ADDRESS:-}" ] && command -v dbus-run-session > /dev/null && run=(dbus-run-session --)
# shellcheck disable=SC2086 # JAVA_OPTS and dropbox_opts hold several options, e.g. -Dcom.bratavan.knime.mcp.enabled=true
"${run[@]}" java ${JAVA_OPTS:-} $dropbox_opts -cp "$cp" org.eclipse.equinox.launcher.Main -data "$ws" -pluginCustomization target/customization.ini "$@"
