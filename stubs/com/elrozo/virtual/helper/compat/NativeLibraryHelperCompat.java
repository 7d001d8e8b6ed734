// Stand-in for the container engine's NativeLibraryHelperCompat: which ABIs this process runs and
// which ABIs an APK carries native libraries for.
package com.elrozo.virtual.helper.compat;

import android.os.Build;
import android.os.Process;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class NativeLibraryHelperCompat {
    private NativeLibraryHelperCompat() {
    }

    /** The device ABIs of this process's bitness, preferred first. */
    public static String[] getProcessAbis() {
        return Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
    }

    /** ABI folder names of lib/<abi>/*.so entries; null when the APK can't be read. */
    public static Set<String> getABIsFromSingleApk(String apk) {
        Set<String> abis = new HashSet<>();
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String[] parts = entries.nextElement().getName().split("/");
                if (parts.length == 3 && parts[0].equals("lib") && !parts[1].isEmpty()
                        && parts[2].endsWith(".so")) {
                    abis.add(parts[1]);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return abis;
    }
}
