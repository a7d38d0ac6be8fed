package com.fensalor.enterprise.v10.admin.cluster.snapshot.utils;

import java.io.File;

public class SnapshotFileUtils {

    /**
     * Deletes a file, or a directory with everything in it. True when the path is gone.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child.getPath());
            }
        }
        return file.delete();
    }
}
