/*
 * Installs user-picked APKs into three fixed slots, where each slot index selects an expected
 * package name, an import file name and a display-name resource from parallel arrays. importSlot
 * copies the Uri's content into a temp file in the cache dir, reads the archive's package name
 * through PackageManager, rejects a mismatch, hands the file to ImportHelper, then checks the
 * package name the result reports; the finally block deletes the temp file on success or failure.
 * isImported asks VirtualCore whether a slot's package is installed, and allImported,
 * missingSummary and describe build their status answers and text on it.
 */
package com.cw.vir;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.remote.InstallResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 将用户选择的 APK 写入对应的虚拟安装槽位。
 *
 * 先复制到缓存文件并校验包名，再交给 ImportHelper 安装到虚拟空间。
 */
final class MicroGInstaller {

    /** 三个槽位的排列顺序：[GMS 框架, Play 商店, GSF 框架]。 */
    static final int SLOT_GMS = 0;
    static final int SLOT_VENDING = 1;
    static final int SLOT_GSF = 2;
    /**
     * Every loop and range check is bounded by this count, and each array below is indexed by
     * slot, so a new slot needs an entry at the same position in all three arrays.
     */
    static final int SLOT_COUNT = 3;

    /** 每个槽位期望的包名，包名不匹配时拒绝导入。 */
    static final String[] EXPECTED_PACKAGE = {
            "com.google.android.gms",
            "com.android.vending",
            "com.google.android.gsf",
    };

    /** 槽位对应的导入文件名，传给 ImportHelper。 */
    static final String[] APK_NAME = {
            "gms-core.apk",
            "vending-core.apk",
            "gsf-core.apk",
    };

    /** 每个槽位的用户可读名称。 */
    private static final int[] FILE_NAMES = {
            R.string.microg_filename_gms,
            R.string.microg_filename_vending,
            R.string.microg_filename_gsf,
    };

    private MicroGInstaller() {
    }

    /**
     * An out-of-range slot or any Throwable from the VirtualCore query yields false, so a failed
     * lookup reads as not imported rather than as an error.
     */
    static boolean isImported(Context context, int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            return false;
        }
        try {
            return VirtualCore.get().isAppInstalled(EXPECTED_PACKAGE[slot]);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Stops at the first slot that is not imported; true only when all three slots report
     * installed.
     */
    static boolean allImported(Context context) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (!isImported(context, i)) {
                return false;
            }
        }
        return true;
    }

    /** 返回仍未导入的槽位摘要，每行一项。 */
    static String missingSummary(Context context) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (isImported(context, i)) continue;
            // The newline goes only between entries, so the text has no trailing newline and is
            // empty when every slot is imported.
            if (sb.length() > 0) sb.append('\n');
            sb.append("• ")
                    .append(context.getString(R.string.microg_component_package_format,
                            context.getString(FILE_NAMES[i]), EXPECTED_PACKAGE[i]));
        }
        return sb.toString();
    }

    /** 返回所有槽位当前状态的多行文本。 */
    static String describe(Context context) {
        // Every slot line ends in a newline, so the ready or help text starts on its own line;
        // allImported queries each slot again instead of reusing the marks written here.
        StringBuilder sb = new StringBuilder(context.getString(R.string.microg_list_header));
        for (int i = 0; i < SLOT_COUNT; i++) {
            sb.append(isImported(context, i) ? "✓ " : "✗ ")
                    .append(context.getString(R.string.microg_component_package_format,
                            context.getString(FILE_NAMES[i]), EXPECTED_PACKAGE[i]))
                    .append('\n');
        }
        if (allImported(context)) {
            sb.append(context.getString(R.string.microg_slots_ready));
        } else {
            sb.append(context.getString(R.string.microg_slots_help));
        }
        return sb.toString();
    }

    /**
     * 校验 uri 指向的 APK 包名与 slot 期望一致后，调用 ImportHelper 安装到虚拟空间。
     *
     * 失败时抛异常。
     */
    static InstallResult importSlot(Context context, Uri uri, int slot) throws Exception {
        // Slot and uri are checked before the temp file exists, so these two failures leave
        // nothing to delete.
        if (slot < 0 || slot >= SLOT_COUNT) {
            throw new IOException(context.getString(R.string.microg_slot_unknown, slot));
        }
        if (uri == null) {
            throw new IOException(context.getString(R.string.microg_no_apk));
        }
        final String expectedPackage = EXPECTED_PACKAGE[slot];
        // createTempFile adds a unique part between prefix and suffix, so two imports for the same
        // slot get separate files.
        File tmp = File.createTempFile("briledor-microg-" + slot + "-", ".apk", context.getCacheDir());
        // The finally below deletes tmp however this block ends, and the result of delete is
        // ignored.
        try {
            // Both streams close before the size check, so tmp.length() counts every byte written;
            // a null stream from the resolver becomes an unreadable-file error.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new IOException(context.getString(R.string.import_file_unreadable));
                }
                try (OutputStream out = new FileOutputStream(tmp)) {
                    // Reads in 64 * 1024 = 65,536-byte chunks and writes only count bytes of each,
                    // so a short last read adds no stale buffer data.
                    byte[] buf = new byte[64 * 1024];
                    int count;
                    while ((count = in.read(buf)) != -1) {
                        out.write(buf, 0, count);
                    }
                }
            }
            // An empty copy fails here, with its own message, before package parsing is tried.
            if (tmp.length() <= 0L) {
                throw new IOException(context.getString(R.string.import_file_empty));
            }
            // packageNameOf never returns null or empty, so a mismatch message always carries a
            // real package name next to the expected one.
            String actualPackage = packageNameOf(context, tmp);
            if (!expectedPackage.equals(actualPackage)) {
                throw new IOException(context.getString(R.string.microg_package_mismatch,
                        actualPackage, expectedPackage));
            }
            InstallResult result = ImportHelper.importFile(context, tmp, APK_NAME[slot]);
            // A null result and a failed result both become IOException: the first with the
            // engine-no-response text, the second with result.error.
            if (result == null || !result.isSuccess) {
                throw new IOException(result == null
                        ? context.getString(R.string.error_engine_no_response)
                        : result.error);
            }
            // 安装完成后再次确认包名一致。
            if (result.packageName != null && !expectedPackage.equals(result.packageName)) {
                // A null packageName in the result passes; only a non-null name that differs from
                // the slot's package is rejected.
                throw new IOException(context.getString(R.string.microg_unexpected_package,
                        result.packageName));
            }
            return result;
        } finally {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
        }
    }

    /**
     * Parses the archive with flags 0 to get its package name; a null info or a null or empty name
     * becomes IOException, an IOException passes through unchanged, and any other Throwable is
     * wrapped with the error in the message.
     */
    private static String packageNameOf(Context context, File apk) throws IOException {
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (info == null || info.packageName == null || info.packageName.length() == 0) {
                throw new IOException(context.getString(R.string.microg_parse_package_failed));
            }
            return info.packageName;
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(context.getString(R.string.microg_parse_failed, e));
        }
    }
}
