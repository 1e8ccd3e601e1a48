package org.knime.core.node;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

/**
 * Stand-in for KNIME's NodeLogger: every message goes to the workspace's knime.log, INFO and above also to
 * standard error.
 */
public final class NodeLogger {

    private static Path logFile;

    private final String name;

    private NodeLogger(final String name) {
        this.name = name;
    }

    public static NodeLogger getLogger(final Class<?> clazz) {
        return new NodeLogger(clazz.getName());
    }

    public static NodeLogger getLogger(final String name) {
        return new NodeLogger(name);
    }

    /** Set by the host stand-in once the workspace is known. */
    public static synchronized void logTo(final Path file) throws IOException {
        Files.createDirectories(file.getParent());
        logFile = file;
    }

    public void debug(final Object message) {
        log("DEBUG", message, null);
    }

    public void debug(final Object message, final Throwable t) {
        log("DEBUG", message, t);
    }

    public void debugWithFormat(final String format, final Object... args) {
        log("DEBUG", String.format(format, args), null);
    }

    public void info(final Object message) {
        log("INFO", message, null);
    }

    public void infoWithFormat(final String format, final Object... args) {
        log("INFO", String.format(format, args), null);
    }

    public void warn(final Object message) {
        log("WARN", message, null);
    }

    public void warn(final Object message, final Throwable t) {
        log("WARN", message, t);
    }

    public void warnWithFormat(final String format, final Object... args) {
        log("WARN", String.format(format, args), null);
    }

    public void error(final Object message) {
        log("ERROR", message, null);
    }

    public void error(final Object message, final Throwable t) {
        log("ERROR", message, t);
    }

    private void log(final String level, final Object message, final Throwable t) {
        final StringWriter text = new StringWriter();
        text.append(String.format("%s %-5s %s : %s%n", LocalDateTime.now(), level, name, message));
        if (t != null) {
            t.printStackTrace(new PrintWriter(text));
        }
        // The levels are fixed in this stub: DEBUG goes only to the file and the rest also to
        // standard error, whereas KNIME's log4j-based logger lets the user set separate levels for
        // the log file and the console.
        if (!"DEBUG".equals(level)) {
            System.err.print(text);
        }
        synchronized (NodeLogger.class) {
            if (logFile != null) {
                try {
                    Files.writeString(logFile, text.toString(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (final IOException e) {
                    // the log is best effort
                }
            }
        }
    }
}
