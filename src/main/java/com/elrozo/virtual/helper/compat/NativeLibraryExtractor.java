/*
 * Extracts one ABI's native .so libraries from a base APK and its split APKs into a library
 * directory, then removes write permission from the .so files there. selectAbi picks the ABI from
 * the process ABIs and the APK contents. extract scans each zip for lib/<abi>/ entries and hands
 * each missing library to copyEntry, which writes a temp file beside the target and renames it
 * into place. Errors are logged per APK or per entry and show up only as a lower returned count.
 */
package com.elrozo.virtual.helper.compat;

import com.elrozo.virtual.helper.utils.VLog;
import com.elrozo.virtual.remote.InstalledAppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** 将应用安装包中所选 ABI 的原生库解压到库目录。 */
public final class NativeLibraryExtractor {
    private static final String TAG = "NativeLibraryExtractor";

    private NativeLibraryExtractor() {}

    /** 返回已写入库目录的新增 .so 数量。 */
    public static int ensureExtracted(InstalledAppInfo info) {
        // Without a library path there is nowhere to extract, so nothing is touched.
        if (info == null || info.libPath == null) return 0;
        return ensureExtracted(new File(info.libPath), info.apkPath, info.splitCodePaths);
    }

    /** 从基础包和拆分包中解压所选 ABI 的原生库，然后去掉其写权限。 */
    public static int ensureExtracted(File libDir, String baseApk, String[] splitApks) {
        List<File> apks = new ArrayList<>();
        // Null paths are dropped. Base comes before splits, so for a library name found in several
        // APKs, the first APK's copy wins and later copies are skipped.
        if (baseApk != null) apks.add(new File(baseApk));
        if (splitApks != null) {
            for (String apk : splitApks) if (apk != null) apks.add(new File(apk));
        }
        int installed = extract(libDir, apks);
        // Runs even when extract returns 0, so libraries from earlier runs are made read-only too.
        hardenExtractedLibraries(libDir);
        return installed;
    }

    /** 已提取的原生库不再允许任何人写入。 */
    private static void hardenExtractedLibraries(File libDir) {
        if (libDir == null || !libDir.isDirectory()) return;
        File[] libraries = libDir.listFiles((directory, name) ->
                name.toLowerCase(Locale.ENGLISH).endsWith(".so"));
        if (libraries == null) return;
        for (File library : libraries) {
            try {
                // setWritable(false, false) clears write permission for owner and everyone else;
                // its boolean result is not checked.
                if (!library.isFile() || !library.canWrite()) continue;
                library.setWritable(false, false);
            } catch (Throwable ignored) {}
        }
    }

    private static int extract(File libDir, List<File> apks) {
        if (libDir == null || apks == null || apks.isEmpty()) {
            return 0;
        }
        String abi = selectAbi(apks);
        if (abi == null) {
            return 0;
        }
        // The isDirectory check after mkdirs covers a directory that appeared between the first
        // check and mkdirs.
        if (!libDir.isDirectory() && !libDir.mkdirs() && !libDir.isDirectory()) {
            VLog.w(TAG, "Unable to create native library dir: %s", libDir);
            return 0;
        }
        int installed = 0;
        for (File apk : apks) {
            if (apk == null || !apk.isFile()) {
                continue;
            }
            try (ZipFile zip = new ZipFile(apk)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // E.g. with abi arm64-v8a, "lib/arm64-v8a/libfoo.so" passes,
                    // "lib/x86/libfoo.so" and "assets/lib/a.so" do not; the .so suffix test is
                    // case-insensitive.
                    if (entry.isDirectory() || !name.startsWith("lib/")
                            || !name.toLowerCase(Locale.ENGLISH).endsWith(".so")
                            || !abi.equals(abiOfEntry(name))) {
                        continue;
                    }
                    // Only the last path segment is kept, so nested entries are flattened into
                    // libDir.
                    File output = new File(libDir, new File(name).getName());
                    // A non-empty existing file counts as present; contents are not compared, so
                    // an older library is never replaced.
                    if (output.isFile() && output.length() > 0) {
                        continue;
                    }
                    if (copyEntry(zip, entry, output)) {
                        installed++;
                    }
                }
            } catch (Throwable throwable) {
                VLog.w(TAG, "Unable to extract native libraries from %s: %s",
                        apk.getPath(), throwable.getMessage());
            }
        }
        return installed;
    }

    /**
     * E.g. "lib/x86_64/libz.so" gives first = 3, second = 10 and returns "x86_64"; "lib//a.so" or
     * "lib/a.so" yield null, which never matches the chosen abi.
     */
    private static String abiOfEntry(String name) {
        int first = name.indexOf('/');
        int second = name.indexOf('/', first + 1);
        if (first < 0 || second <= first + 1) {
            return null;
        }
        return name.substring(first + 1, second);
    }

    /**
     * Returns the process's primary ABI as soon as any APK contains it; otherwise the first
     * process ABI found anywhere. E.g. process [arm64-v8a, armeabi-v7a] with APKs offering only
     * armeabi-v7a selects armeabi-v7a.
     */
    private static String selectAbi(List<File> apks) {
        String[] abis = NativeLibraryHelperCompat.getProcessAbis();
        if (abis.length == 0) {
            return null;
        }
        Set<String> available = new HashSet<>();
        for (File apk : apks) {
            if (apk == null || !apk.isFile()) {
                continue;
            }
            Set<String> apkAbis = NativeLibraryHelperCompat.getABIsFromSingleApk(apk.getPath());
            if (apkAbis == null) {
                continue;
            }
            if (apkAbis.contains(abis[0])) {
                return abis[0];
            }
            available.addAll(apkAbis);
        }
        for (String abi : abis) {
            if (available.contains(abi)) {
                return abi;
            }
        }
        return null;
    }

    private static boolean copyEntry(ZipFile zip, ZipEntry entry, File output) {
        File temp = null;
        try (InputStream input = zip.getInputStream(entry)) {
            // The temp file sits in the target directory so renameTo does not cross filesystems.
            temp = File.createTempFile("native-", ".tmp", output.getParentFile());
            try (FileOutputStream outputStream = new FileOutputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                // Flushes data to storage before the rename makes the file visible under its final
                // name.
                outputStream.getFD().sync();
            }
            // An empty entry is never installed, which matches the non-empty test used to treat a
            // library as present.
            if (temp.length() == 0) {
                return false;
            }
            // Rechecked because another extraction may have created the target while this copy
            // ran.
            if (output.isFile() && output.length() > 0) {
                return false;
            }
            // The library becomes readable and executable by everyone and writable by nobody
            // before it takes its final name.
            temp.setReadable(true, false);
            temp.setExecutable(true, false);
            temp.setWritable(false, false);
            return temp.renameTo(output);
        } catch (Throwable throwable) {
            VLog.w(TAG, "Unable to extract %s: %s", entry.getName(), throwable.getMessage());
            return false;
        } finally {
            // temp survives only on early return, failure or a failed rename; owner write is
            // restored before delete.
            if (temp != null && temp.exists()) {
                temp.setWritable(true, true);
                temp.delete();
            }
        }
    }

}
