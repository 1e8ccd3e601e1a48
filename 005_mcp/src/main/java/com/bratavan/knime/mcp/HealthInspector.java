/*
 * Builds a thread health snapshot as an ordered map from the platform ThreadMXBean. It holds the
 * threads the JVM reports as deadlocked, then one pass over a full thread dump that picks out the
 * SWT user-interface thread and up to ten BLOCKED threads, and finally the live thread count. Each
 * thread becomes a small map through describe, so the result is made only of maps, lists, strings
 * and numbers. Nothing is cached, and every call takes a fresh dump.
 */
package com.bratavan.knime.mcp;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Folds the JVM's own deadlock detector and a thread dump into one report: what is
 * blocked, what holds each monitor, and whether the user-interface thread is the one
 * that is stuck.
 */
final class HealthInspector {
    /**
     * Stack depth asked for on every ThreadInfo; it bounds both the reported stacks and the frames
     * that isUiThread can inspect.
     */
    private static final int FRAMES = 14;

    private HealthInspector() {
    }

    static Object health() {
        final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        final Map<String, Object> result = new LinkedHashMap<>();

        // Null when no thread is deadlocked, which leaves an empty list under "deadlocks" rather
        // than a missing key.
        final long[] deadlocked = threads.findDeadlockedThreads();
        final List<Object> deadlocks = new ArrayList<>();
        if (deadlocked != null) {
            for (final ThreadInfo info : threads.getThreadInfo(deadlocked, FRAMES)) {
                deadlocks.add(describe(info));
            }
        }
        result.put("deadlocks", deadlocks);

        final List<Object> blocked = new ArrayList<>();
        Object ui = null;
        // Both flags are false, so locked monitors and synchronizers are not collected; the lock
        // name and owner that describe reports are still filled in.
        for (final ThreadInfo info : threads.dumpAllThreads(false, false, FRAMES)) {
            // If several threads match, the last one in dump order is kept.
            if (isUiThread(info)) {
                ui = describe(info);
            }
            // Only the first ten BLOCKED threads in dump order are described; threadCount below
            // still counts every live thread.
            if (info.getThreadState() == Thread.State.BLOCKED && blocked.size() < 10) {
                blocked.add(describe(info));
            }
        }
        result.put("uiThread", ui);
        result.put("blocked", blocked);
        result.put("threadCount", threads.getThreadCount());
        return result;
    }

    /**
     * A thread counts as the UI thread when any captured frame is Display.readAndDispatch or
     * Display.sleep. Failing that, a thread named "main" qualifies when its last captured frame,
     * the deepest of at most FRAMES frames, is in an Equinox launcher class.
     */
    private static boolean isUiThread(final ThreadInfo info) {
        for (final StackTraceElement frame : info.getStackTrace()) {
            if (frame.getClassName().equals("org.eclipse.swt.widgets.Display")
                    && frame.getMethodName().equals("readAndDispatch")) {
                return true;
            }
            if (frame.getClassName().equals("org.eclipse.swt.widgets.Display")
                    && frame.getMethodName().equals("sleep")) {
                return true;
            }
        }
        // The launcher's main thread may be the one running the SWT user interface.
        return info.getThreadName().equals("main")
                && info.getStackTrace().length > 0
                && info.getStackTrace()[info.getStackTrace().length - 1]
                        .getClassName().startsWith("org.eclipse.equinox.launcher");
    }

    /**
     * Keys are name, state, optionally waitingOn and heldBy, and stack as "Class.method:line"
     * strings; the line part is negative when unknown, for example -2 for a native method.
     */
    private static Map<String, Object> describe(final ThreadInfo info) {
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", info.getThreadName());
        out.put("state", info.getThreadState().toString());
        // heldBy can itself be null when the monitor has no owning thread.
        if (info.getLockName() != null) {
            out.put("waitingOn", info.getLockName());
            out.put("heldBy", info.getLockOwnerName());
        }
        final List<String> stack = new ArrayList<>();
        for (final StackTraceElement frame : info.getStackTrace()) {
            stack.add(frame.getClassName() + "." + frame.getMethodName()
                    + ":" + frame.getLineNumber());
        }
        out.put("stack", stack);
        return out;
    }
}
