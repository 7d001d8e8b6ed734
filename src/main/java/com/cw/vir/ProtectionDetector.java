/*
 * Scans the .apk files stored for one package under the app's virtual/data/app directory for a
 * native library whose entry name contains a fragment from a fixed marker list, returning that
 * marker's localized label. detect filters the package directory to .apk files, opens each as a
 * zip, skips entries not ending in .so, and tests the markers in array order, so the first match
 * found ends the whole scan. A missing directory, an unreadable apk or no match at all yields null
 * or moves on.
 */
package com.cw.vir;

import android.content.Context;

import java.io.File;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 检测虚拟空间内已提取 APK 中是否带有常见加固壳的 native 库。
 *
 * 加固壳通常在 APK 内携带特征 .so 文件（libtprt / libijiami / libjiagu 等）。
 * 这里只看文件名做启发式识别。
 */
public final class ProtectionDetector {

    /** 已知加固壳 native 库文件名片段，命中任意一个即认为带壳。小写比较。 */
    private static final Marker[] SHELL_MARKERS = {
            new Marker("libdexhelper", R.string.protection_libdexhelper),
            new Marker("libsecshell", R.string.protection_libsecshell),
            new Marker("libsecexe", R.string.protection_libsecexe),
            new Marker("libsecmain", R.string.protection_libsecmain),
            new Marker("libriskstub", R.string.protection_libriskstub),
            new Marker("libjiagu", R.string.protection_libjiagu),
            new Marker("libprotectclass", R.string.protection_libprotectclass),
            new Marker("libexecmain", R.string.protection_libexecmain),
            new Marker("libijiami", R.string.protection_libijiami),
            new Marker("libshella", R.string.protection_libshella),
            new Marker("libshellx", R.string.protection_libshellx),
            new Marker("libtprt", R.string.protection_libtprt),
            new Marker("libnqshield", R.string.protection_libnqshield),
            new Marker("libbaiduprotect", R.string.protection_libbaiduprotect),
            new Marker("libchaosvmp", R.string.protection_libchaosvmp),
            new Marker("libddog", R.string.protection_libddog),
            new Marker("libfdog", R.string.protection_libfdog),
            new Marker("libpairipcore", R.string.protection_libpairipcore),
            new Marker("libdexprotector", R.string.protection_libdexprotector),
            new Marker("libappsealing", R.string.protection_libappsealing),
            new Marker("libvirbox", R.string.protection_libvirbox),
            new Marker("libmobisec", R.string.protection_libmobisec),
            new Marker("libnesec", R.string.protection_libnesec),
            new Marker("libegis", R.string.protection_libegis),
    };

    /**
     * Pairs a lowercase name fragment with the string resource shown when that fragment is found.
     */
    private static final class Marker {
        final String name;
        final int label;
        Marker(String name, int label) {
            this.name = name;
            this.label = label;
        }
    }

    private ProtectionDetector() {
    }

    /**
     * 扫描指定包在虚拟空间内各 .apk 文件中的 native 库，命中已知加固壳特征返回其名称；否则 null。
     */
    public static String detect(Context ctx, String pkg) {
        if (pkg == null) return null;
        // Resolves to <parent of files dir>/virtual/data/app/<pkg>; the apk filter lowercases file
        // names, so "base.APK" is picked up too.
        File dataRoot = new File(ctx.getFilesDir().getParentFile(), "virtual/data");
        File[] apks = new File(new File(dataRoot, "app"), pkg)
                .listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".apk"));
        // listFiles returns null when the path is missing or not a directory, which is reported as
        // no protection found.
        if (apks == null) return null;
        for (File apk : apks) {
            ZipFile zip = null;
            try {
                zip = new ZipFile(apk);
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    // Lowercasing lets "lib/arm64-v8a/LIBJIAGU.so" match "libjiagu"; the substring
                    // test runs on the full entry path, not just the file name.
                    String nameLower = e.getName().toLowerCase(Locale.ROOT);
                    if (!nameLower.endsWith(".so")) continue;
                    for (Marker m : SHELL_MARKERS) {
                        // When one entry contains several fragments, the earliest marker in
                        // SHELL_MARKERS wins; listFiles gives no guaranteed order, so with several
                        // apks the apk scanned first decides.
                        if (nameLower.contains(m.name)) return ctx.getString(m.label);
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                // Runs on the early return too, so the zip is closed even when a marker matches;
                // close errors are swallowed, and an apk that fails to open or read is skipped.
                if (zip != null) { try { zip.close(); } catch (Throwable ignore) {} }
            }
        }
        return null;
    }
}
