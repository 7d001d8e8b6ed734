/*
 * Imports Android apps into the virtual environment from a package already installed on the host,
 * from an input stream, or from a file. Each path stages APKs in temporary cache directories as
 * base.apk plus numbered split_N.apk files and passes the directory, or a single APK path, to
 * VirtualCore.installPackage. After a successful install, OBB data is copied into the virtual
 * storage of every user the package is installed for. Archives are unzipped and their APKs grouped
 * by package name, and each group is installed on its own. Temporary files are removed in finally
 * blocks whether installation succeeds or throws.
 */
package com.cw.vir;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.helper.utils.FileUtils;
import com.elrozo.virtual.os.VEnvironment;
import com.elrozo.virtual.remote.InstallResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

final class ImportHelper {
    private static final String TAG = "BrileDorImport";
    /**
     * Passed unchanged to every installPackage call; installPackage is its only use.
     */
    private static final int INSTALL_FLAGS = 68;
    /**
     * 2 GiB cap. In extractZip it covers the decompressed bytes of all entries of one archive
     * together, and in copyStream the bytes of one stream. The check runs before the chunk that
     * crosses the cap is written.
     */
    private static final long MAX_EXTRACT_BYTES = 2L * 1024L * 1024L * 1024L;

    /**
     * A host package offered for import; system is true when FLAG_SYSTEM is set on its
     * ApplicationInfo.
     */
    static final class HostApp {
        final String packageName;
        final String label;
        final boolean system;

        HostApp(String packageName, String label, boolean system) {
            this.packageName = packageName;
            this.label = label;
            this.system = system;
        }
    }

    /**
     * For archives, result is the last successful install and failedCount counts package groups
     * that did not install, including skipped ones. For a single APK, result is the only install
     * result, which may be failed or null.
     */
    static final class ImportSummary {
        final InstallResult result;
        final int installedCount;
        final int failedCount;

        ImportSummary(InstallResult result, int installedCount, int failedCount) {
            this.result = result;
            this.installedCount = installedCount;
            this.failedCount = failedCount;
        }
    }

    private ImportHelper() {
    }

    /**
     * Skips this app's own package and entries with no sourceDir. The label falls back to the
     * package name when the label lookup throws. Non-system apps sort before system apps, then by
     * label ignoring case, so user app "beta" comes before system app "Alpha".
     */
    static List<HostApp> listInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        String selfPackage = context.getPackageName();
        List<HostApp> apps = new ArrayList<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            if (info == null || info.applicationInfo == null || info.packageName == null) {
                continue;
            }
            if (selfPackage.equals(info.packageName) || info.applicationInfo.sourceDir == null) {
                continue;
            }
            boolean system = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            String label;
            try {
                label = String.valueOf(pm.getApplicationLabel(info.applicationInfo));
            } catch (Throwable t) {
                label = info.packageName;
            }
            apps.add(new HostApp(info.packageName, label, system));
        }
        Collections.sort(apps, (left, right) -> {
            if (left.system != right.system) {
                return left.system ? 1 : -1;
            }
            return left.label.compareToIgnoreCase(right.label);
        });
        return apps;
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is not installed on the
     * host. OBB data is copied from host storage only after a successful install.
     */
    static InstallResult importInstalledApp(Context context, String packageName) throws Exception {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
        if (info.sourceDir == null) {
            throw new IOException(AppStrings.get(R.string.import_host_no_apk, packageName));
        }
        File tempDir = createTempDir(context, "hostapp");
        try {
            File apkDir = new File(tempDir, safeName(packageName));
            // tempDir is freshly created and empty, so a false result means the directory could
            // not be made.
            if (!apkDir.mkdirs()) {
                throw new IOException(AppStrings.get(R.string.import_create_temp_failed));
            }
            copyFile(new File(info.sourceDir), new File(apkDir, "base.apk"));
            String[] splits = info.splitSourceDirs;
            if (splits != null) {
                // index advances only when a split file is actually copied, so numbering stays
                // contiguous: splits [a, missing, b] become split_0 and split_1.
                int index = 0;
                for (String split : splits) {
                    if (split == null) {
                        continue;
                    }
                    File splitFile = new File(split);
                    if (splitFile.isFile()) {
                        copyFile(splitFile, new File(apkDir, "split_" + index + ".apk"));
                        index += 1;
                    }
                }
            }
            InstallResult result = installPackage(apkDir.getAbsolutePath());
            if (result != null && result.isSuccess) {
                copyObbFromHost(pm, packageName);
            }
            return result;
        } finally {
            deleteRecursive(tempDir);
        }
    }

    /**
     * The stream is saved to a file first because ZipFile in isApk and the later extraction both
     * need a file on disk. copyStream closes the given stream through its try-with-resources
     * wrapper.
     */
    static ImportSummary importStream(Context context, InputStream stream, String displayName)
            throws Exception {
        File source = File.createTempFile("briledor-import-", ".bin", context.getCacheDir());
        try {
            copyStream(stream, source);
            return importFileWithSummary(context, source);
        } finally {
            source.delete();
        }
    }

    static InstallResult importFile(Context context, File source, String displayName)
            throws Exception {
        return importFileWithSummary(context, source).result;
    }

    /**
     * A ZIP with AndroidManifest.xml at its root is installed directly, with counts 1/0 on success
     * and 0/1 otherwise, and no OBB copy. Any other input is treated as an archive of APKs.
     */
    private static ImportSummary importFileWithSummary(Context context, File source)
            throws Exception {
        if (isApk(source)) {
            InstallResult result = installPackage(source.getAbsolutePath());
            int installed = result != null && result.isSuccess ? 1 : 0;
            return new ImportSummary(result, installed, installed == 0 ? 1 : 0);
        }

        // extractDir is created before the try block, and preparedDir inside it, so extractDir is
        // still removed if preparedDir creation throws; deleteRecursive accepts the null left
        // behind.
        File extractDir = createTempDir(context, "archive");
        File preparedDir = null;
        try {
            preparedDir = createTempDir(context, "split");
            extractZip(source, extractDir);

            List<File> apks = new ArrayList<>();
            collectApks(extractDir, apks);
            if (apks.isEmpty()) {
                throw new IOException(AppStrings.get(R.string.import_archive_no_apks));
            }
            // Files named base.apk come first, then the rest by absolute path. This order fixes
            // the group order in the LinkedHashMap, and so the install order, as well as the split
            // numbering within a group and which base wins ties in orphan pairing.
            Collections.sort(apks, (left, right) -> {
                int baseCompare = Boolean.compare(right.getName().equalsIgnoreCase("base.apk"),
                        left.getName().equalsIgnoreCase("base.apk"));
                if (baseCompare != 0) {
                    return baseCompare;
                }
                return left.getAbsolutePath().compareTo(right.getAbsolutePath());
            });

            PackageManager pm = context.getPackageManager();
            Map<String, List<File>> groups = new LinkedHashMap<>();
            List<File> orphanApks = new ArrayList<>();
            List<File> baseCandidates = new ArrayList<>();
            // APKs that PackageManager cannot parse become orphans. A parsed APK with no split
            // names is a base candidate.
            for (File apk : apks) {
                PackageInfo info = archiveInfo(pm, apk);
                if (info == null || info.packageName == null) {
                    orphanApks.add(apk);
                    continue;
                }
                List<File> group = groups.get(info.packageName);
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(info.packageName, group);
                }
                group.add(apk);
                if (info.splitNames == null || info.splitNames.length == 0) {
                    baseCandidates.add(apk);
                }
            }

            // Pair orphan APKs to the nearest base package by directory context.
            for (File orphan : orphanApks) {
                File bestBase = null;
                int bestScore = -1;
                for (File base : baseCandidates) {
                    // Compares parent paths character by character, not by path component, so
                    // "/t/app1" and "/t/app2" score 6. Because of the strict greater-than test, a
                    // tie keeps the earlier candidate in sorted order.
                    int score = commonPathLength(base.getParent(), orphan.getParent());
                    if (score > bestScore) {
                        bestScore = score;
                        bestBase = base;
                    }
                }
                if (bestBase == null) {
                    Log.w(TAG, "Skipping APK without identifiable base: " + orphan);
                    continue;
                }
                // The chosen base is parsed again to find its group, and the orphan is appended to
                // that group.
                PackageInfo info = archiveInfo(pm, bestBase);
                if (info != null && info.packageName != null) {
                    List<File> group = groups.get(info.packageName);
                    if (group != null) {
                        group.add(orphan);
                    }
                }
            }

            int installedCount = 0;
            InstallResult lastResult = null;
            IOException lastError = null;
            // A failed group does not stop the loop. Only the first error is kept, and later
            // packages are still attempted.
            for (Map.Entry<String, List<File>> entry : groups.entrySet()) {
                List<File> packageApks = entry.getValue();
                File baseApk = findBaseApk(pm, packageApks);
                if (baseApk == null) {
                    Log.w(TAG, "Skipping package without base APK: " + entry.getKey());
                    continue;
                }
                InstallResult installResult = null;
                try {
                    // One staging directory per package, named through safeName, under the shared
                    // preparedDir.
                    File apkDir = new File(preparedDir, safeName(entry.getKey()));
                    if (!apkDir.mkdirs()) {
                        throw new IOException(AppStrings.get(R.string.import_create_temp_failed));
                    }
                    copyFile(baseApk, new File(apkDir, "base.apk"));
                    int splitIndex = 0;
                    for (File apk : packageApks) {
                        if (apk.equals(baseApk)) {
                            continue;
                        }
                        copyFile(apk, new File(apkDir, "split_" + splitIndex + ".apk"));
                        splitIndex += 1;
                    }
                    installResult = installPackage(apkDir.getAbsolutePath());
                    if (installResult == null || !installResult.isSuccess) {
                        // The installer's error text is preferred; the generic string is used when
                        // the result or its error is null.
                        String error = installResult == null || installResult.error == null
                                ? AppStrings.get(R.string.import_install_package_failed,
                                entry.getKey())
                                : installResult.error;
                        Log.w(TAG, "Install failed for " + entry.getKey() + ": " + error);
                        if (lastError == null) {
                            lastError = new IOException(error);
                        }
                        continue;
                    }
                    installedCount += 1;
                    lastResult = installResult;
                    // OBBs are copied after installation.
                    copyObbFromArchive(extractDir, installResult.packageName);
                } catch (IOException e) {
                    Log.w(TAG, "Install failed for " + entry.getKey(), e);
                    if (lastError == null) {
                        lastError = e;
                    }
                }
            }
            // Throws only when nothing installed, using the first recorded error or a generic one.
            // Otherwise three groups with two installed give failedCount 1.
            if (installedCount == 0) {
                if (lastError == null) {
                    lastError = new IOException(AppStrings.get(R.string.import_archive_no_installable));
                }
                throw lastError;
            }
            return new ImportSummary(lastResult, installedCount, groups.size() - installedCount);
        } finally {
            deleteRecursive(extractDir);
            deleteRecursive(preparedDir);
        }
    }

    private static InstallResult installPackage(String location) {
        return VirtualCore.get().installPackage(location, INSTALL_FLAGS);
    }

    /**
     * Returns null when the archive cannot be parsed or parsing throws anything.
     */
    private static PackageInfo archiveInfo(PackageManager pm, File apk) {
        try {
            return pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns -1 when either path is null, which ranks below any real prefix match, including 0.
     */
    private static int commonPathLength(String left, String right) {
        if (left == null || right == null) {
            return -1;
        }
        int limit = Math.min(left.length(), right.length());
        int score = 0;
        while (score < limit && left.charAt(score) == right.charAt(score)) {
            score += 1;
        }
        return score;
    }

    /**
     * Tries three tiers in order: the first APK that parses with no split names, then a file named
     * base.apk, then the first APK in the list. It returns null only for an empty list.
     */
    private static File findBaseApk(PackageManager pm, List<File> apks) {
        File firstApk = null;
        for (File apk : apks) {
            if (firstApk == null) {
                firstApk = apk;
            }
            try {
                PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
                if (archiveInfo != null && (archiveInfo.splitNames == null
                        || archiveInfo.splitNames.length == 0)) {
                    return apk;
                }
            } catch (Throwable ignored) {
                // Continue with filename fallback.
            }
        }
        for (File apk : apks) {
            if ("base.apk".equalsIgnoreCase(apk.getName())) {
                return apk;
            }
        }
        return firstApk;
    }

    /**
     * Any failure to open the file as a ZIP counts as not an APK.
     */
    private static boolean isApk(File file) {
        try (ZipFile zipFile = new ZipFile(file)) {
            return zipFile.getEntry("AndroidManifest.xml") != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Backslashes are normalized to slashes. Entries with absolute names, names containing "../",
     * the name "..", or empty names are skipped. Names ending in a slash only create directories,
     * and the byte limit accumulates across all entries.
     */
    private static void extractZip(File source, File target) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0L;
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(source)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                if (name.startsWith("/") || name.contains("../") || name.equals("..") || name.isEmpty()) {
                    continue;
                }
                File out = new File(target, name);
                if (name.endsWith("/")) {
                    ensureDirectory(out);
                    continue;
                }
                File parent = out.getParentFile();
                ensureDirectory(parent);
                try (OutputStream output = new BufferedOutputStream(new FileOutputStream(out))) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        total += read;
                        if (total > MAX_EXTRACT_BYTES) {
                            throw new IOException(AppStrings.get(R.string.import_extract_limit));
                        }
                        output.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    /**
     * A non-directory at the path is deleted before mkdirs. The isDirectory check after a false
     * mkdirs accepts a directory that appeared in the meantime.
     */
    private static void ensureDirectory(File directory) throws IOException {
        if (directory == null || directory.isDirectory()) {
            return;
        }
        if (directory.exists() && !directory.delete()) {
            throw new IOException(AppStrings.get(R.string.import_mkdir_failed, directory));
        }
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException(AppStrings.get(R.string.import_mkdir_failed, directory));
        }
    }

    /**
     * Walks subdirectories recursively; a directory that listFiles cannot read (null) adds
     * nothing. The suffix check lowercases with Locale.ENGLISH so the result does not depend on
     * the device locale.
     */
    private static void collectApks(File directory, List<File> target) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectApks(child, target);
            } else if (child.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
                target.add(child);
            }
        }
    }

    /**
     * Checks three layouts in order and copies from only the first one that exists as a directory.
     */
    private static void copyObbFromArchive(File archiveDir, String packageName) {
        String[] candidates = {
                "Android/obb/" + packageName,
                "android/obb/" + packageName,
                "obb/" + packageName
        };
        for (String candidate : candidates) {
            File source = new File(archiveDir, candidate);
            if (source.isDirectory()) {
                copyObbDirectory(source, packageName);
                return;
            }
        }
    }

    /**
     * Reads from the fixed primary external storage path. Any Throwable is logged, so a missing
     * OBB never fails the import.
     */
    private static void copyObbFromHost(PackageManager pm, String packageName) {
        try {
            File primaryExternal = new File("/storage/emulated/0");
            File source = new File(primaryExternal, "Android/obb/" + packageName);
            if (source.isDirectory()) {
                copyObbDirectory(source, packageName);
            }
        } catch (Throwable t) {
            Log.w(TAG, "copyObbFromHost skipped: " + t);
        }
    }

    /**
     * Copies into each user that VirtualCore reports as having the package installed.
     */
    private static void copyObbDirectory(File source, String packageName) {
        for (int userId : VirtualCore.get().getPackageInstalledUsers(packageName)) {
            copyObbDirectory(source, packageName, userId);
        }
    }

    /**
     * sourceUserIds order sets priority. When no listed user has entries in its OBB directory,
     * nothing is copied.
     */
    static void copyObbToInstance(String packageName, int[] sourceUserIds, int targetUserId) {
        // Copy from the first source user that has a non-empty OBB directory.
        for (int sourceUserId : sourceUserIds) {
            File source = getObbDirectory(packageName, sourceUserId);
            String[] names = source.list();
            if (names != null && names.length > 0) {
                copyObbDirectory(source, packageName, targetUserId);
                return;
            }
        }
    }

    /**
     * OBB files for one user and package live in an external_obb folder under that user's internal
     * virtual storage directory.
     */
    private static File getObbDirectory(String packageName, int userId) {
        File internalObb = VEnvironment.getInternalVirtualStorageDir(userId, packageName);
        return new File(internalObb, "external_obb");
    }

    /**
     * Errors are logged rather than thrown, so OBB problems never undo a finished install.
     */
    private static void copyObbDirectory(File source, String packageName, int userId) {
        try {
            copyDirectory(source, getObbDirectory(packageName, userId));
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Could not copy OBB for " + packageName + " and user " + userId, e);
        }
    }

    /**
     * Symlinks are skipped on both sides, at the root and for each child. Target directories are
     * created only by copyFile's parent mkdirs, so source directories containing no files produce
     * nothing in the target.
     */
    private static void copyDirectory(File source, File target) throws IOException {
        if (FileUtils.isSymlink(source) || FileUtils.isSymlink(target)) {
            return;
        }
        File[] children = source.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            File targetChild = new File(target, child.getName());
            if (FileUtils.isSymlink(child) || FileUtils.isSymlink(targetChild)) {
                continue;
            }
            if (child.isDirectory()) {
                copyDirectory(child, targetChild);
            } else if (child.isFile()) {
                copyFile(child, targetChild);
            }
        }
    }

    /**
     * The mkdirs result is ignored; if the parent still does not exist, FileOutputStream throws.
     * An existing target is overwritten.
     */
    private static void copyFile(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream input = new BufferedInputStream(new FileInputStream(source));
             OutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * Returns the number of bytes written and throws once the running total passes
     * MAX_EXTRACT_BYTES; a null stream is reported as unreadable.
     */
    private static long copyStream(InputStream input, File target) throws IOException {
        if (input == null) {
            throw new IOException(AppStrings.get(R.string.import_file_unreadable));
        }
        long total = 0L;
        try (InputStream source = new BufferedInputStream(input);
             OutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = source.read(buffer)) != -1) {
                total += read;
                if (total > MAX_EXTRACT_BYTES) {
                    throw new IOException(AppStrings.get(R.string.import_file_limit));
                }
                output.write(buffer, 0, read);
            }
        }
        return total;
    }

    /**
     * createTempFile reserves a unique name in the cache directory, which is then turned into a
     * directory by deleting the file and calling mkdirs.
     */
    private static File createTempDir(Context context, String prefix) throws IOException {
        File dir = File.createTempFile("briledor-" + prefix + "-", "", context.getCacheDir());
        if (!dir.delete() || !dir.mkdirs()) {
            throw new IOException(AppStrings.get(R.string.import_temp_failed));
        }
        return dir;
    }

    /**
     * Keeps letters, digits, '.', '_' and '-' and replaces every other character with '_', so
     * "com.a/b" becomes "com.a_b". Character.isLetterOrDigit also keeps non-ASCII letters, and an
     * empty input becomes "package".
     */
    private static String safeName(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-') {
                builder.append(c);
            } else {
                builder.append('_');
            }
        }
        return builder.length() == 0 ? "package" : builder.toString();
    }

    /**
     * Deletes children before their parent. Failed deletes are ignored, and null or missing paths
     * do nothing.
     */
    private static void deleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
