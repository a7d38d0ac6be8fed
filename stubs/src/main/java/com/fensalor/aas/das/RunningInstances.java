/* Part of the DAS stand-in: which instances its start-instance and stop-instance left running. */
package com.fensalor.aas.das;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class RunningInstances {

    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

    private RunningInstances() {
    }

    public static boolean isRunning(String name) {
        return RUNNING.contains(name);
    }

    public static void setRunning(String name, boolean running) {
        if (running) {
            RUNNING.add(name);
        } else {
            RUNNING.remove(name);
        }
    }
}
