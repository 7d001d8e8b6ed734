// Stand-in for the container engine's FileUtils: the file helpers its callers use.
package com.elrozo.virtual.helper.utils;

import java.io.File;
import java.nio.file.Files;

public final class FileUtils {
    private FileUtils() {
    }

    public static boolean isSymlink(File file) {
        return Files.isSymbolicLink(file.toPath());
    }

    /** Deletes a tree without following links; returns whether nothing is left. */
    public static boolean deleteDir(File file) {
        if (!isSymlink(file)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDir(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }
}
