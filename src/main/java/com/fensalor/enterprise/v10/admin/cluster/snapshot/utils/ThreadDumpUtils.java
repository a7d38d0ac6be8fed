/*
 * Writes a text thread dump of the running JVM using the platform ThreadMXBean. Each thread gets a
 * header with its name, id and state, plus the lock it waits on and that lock's owner when there
 * is one. Next come its stack frames, each followed by the monitors locked at that depth, then the
 * ownable synchronizers it holds, and a blank line. An existing file at the path is overwritten.
 */
package com.fensalor.enterprise.v10.admin.cluster.snapshot.utils;

import java.io.File;
import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;

public class ThreadDumpUtils {

    /**
     * Writes every thread of this JVM, with its stack and the locks it holds and waits on, to
     * filePath, creating the parent folders.
     */
    public static void dumpThread(String filePath) throws Exception {
        File file = new File(filePath);
        File parent = file.getParentFile();
        // The result of mkdirs is not checked; if the folders cannot be made, opening the
        // PrintWriter fails with FileNotFoundException.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Both flags ask for locked monitors and synchronizers; with false, getLockedMonitors and
        // getLockedSynchronizers below would come back empty.
        ThreadInfo[] threads = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
            for (ThreadInfo thread : threads) {
                out.printf("\"%s\" Id=%d %s", thread.getThreadName(), thread.getThreadId(), thread.getThreadState());
                if (thread.getLockName() != null) {
                    out.printf(" on %s", thread.getLockName());
                }
                if (thread.getLockOwnerName() != null) {
                    out.printf(" owned by \"%s\" Id=%d", thread.getLockOwnerName(), thread.getLockOwnerId());
                }
                out.println();
                StackTraceElement[] stack = thread.getStackTrace();
                // The frame index i is compared with each monitor's locked stack depth, so a
                // monitor taken in the top frame (depth 0) is printed right under that frame.
                for (int i = 0; i < stack.length; i++) {
                    out.println("\tat " + stack[i]);
                    for (MonitorInfo monitor : thread.getLockedMonitors()) {
                        if (monitor.getLockedStackDepth() == i) {
                            out.println("\t-  locked " + monitor);
                        }
                    }
                }
                for (LockInfo lock : thread.getLockedSynchronizers()) {
                    out.println("\t- holds " + lock);
                }
                out.println();
            }
        }
    }
}
