/*
 * Writes a heap dump of the running JVM to a given path through the platform MBean server,
 * choosing the diagnostic bean from the vendor and VM name flags computed once at class load.
 * Missing parent directories are created first, and the bean name last used is kept in a shared
 * static field.
 */
package com.fensalor.enterprise.v10.admin.cluster.snapshot.utils;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

public class HeapDumpUtils {
    /**
     * @description 当前jvm运行平台是否为IBM j9
     */
    public final static boolean isJ9 = System.getProperty("java.vendor").startsWith("IBM") || System.getProperty("java.vendor").toUpperCase().contains("OPENJ9");
    /**
     * @description 当前jvm运行平台是否为Oracle hotspot
     */
    public final static boolean isHotspot = System.getProperty("java.vendor").startsWith("Sun") || System.getProperty("java.vendor").startsWith("Oracle");
    /**
     * @description 当前jvm运行平台是否为OpenJDK
     */
    public final static boolean isOpenJDK = System.getProperty("java.vm.name").toUpperCase().contains("OPENJDK");

    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
    private static final String OPENJ9_BEAN_NAME = "openj9.lang.management:type=OpenJ9Diagnostics";

    /**
     * Overwritten by every dumpHeap call; volatile, so other threads read the latest name.
     */
    private static volatile ObjectName objectName = null;

    public static void dumpHeap(String filePath) throws Exception {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // J9 is checked first, so an IBM or OpenJ9 vendor uses the OpenJ9 bean even when the VM
        // name contains OPENJDK.
        if (isJ9) {
            objectName = new ObjectName(OPENJ9_BEAN_NAME);
            ManagementFactory.getPlatformMBeanServer().invoke(objectName,
                "triggerDumpToFile",
                new Object[] { "heap", filePath },
                new String[] { String.class.getName(), String.class.getName() });
        } else if (isHotspot || isOpenJDK) {
            objectName = new ObjectName(HOTSPOT_BEAN_NAME);
            ManagementFactory.getPlatformMBeanServer().invoke(objectName,
                "dumpHeap",
                new Object[]{filePath, false},
                new String[]{String.class.getName(), Boolean.TYPE.getName()});
        } else {
            throw new UnsupportedOperationException("only support Oracle JDK/IBM JDK/OpenJDK !!!");
        }
    }
}
