/*
 * Keeps a registry of imported Xposed module APKs in the host's no-backup directory: modules.json
 * lists the modules, and each APK is stored under a random UUID file name. list may be called from
 * any process. Every mutating method is synchronized and, through writableDirectory, runs only in
 * the main process. An import checks the APK's entry points and signers, installs it as a virtual
 * app, and then rewrites modules.json by writing a temp file and renaming it over the old one.
 * setLoadingEnabled, configure and remove return the package names whose processes are affected
 * (each module plus its scope), so callers can restart them.
 */
package com.elrozo.virtual.client.xposed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.elrozo.virtual.R;
import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.client.debug.EngineStrings;
import com.elrozo.virtual.remote.InstallResult;
import com.elrozo.virtual.remote.InstalledAppInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XposedModules {
    private static final String TAG = "GuestXposed";
    private static final String LEGACY_ENTRY = "assets/xposed_init";
    private static final String MODERN_ENTRY = "META-INF/xposed/java_init.list";
    /**
     * Size caps: 512 MiB for an imported APK, 1 MiB for modules.json, 64 KiB for the xposed_init
     * entry list.
     */
    private static final int MAX_APK_BYTES = 512 * 1024 * 1024;
    private static final int MAX_CONFIG_BYTES = 1024 * 1024;
    private static final int MAX_ENTRY_BYTES = 64 * 1024;
    /**
     * From Android P on, signing certificates are requested so that signingInfo is filled; older
     * releases use the legacy signatures array.
     */
    private static final int SIGNATURE_FLAGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;

    private XposedModules() {
    }

    public static boolean isRuntimeSupported() {
        // Module loading is supported only up to API level 36.
        return Build.VERSION.SDK_INT <= 36;
    }

    /**
     * Flips the .disable_xposed marker file: enabling deletes it and disabling creates it. If the
     * core already reports the requested state, it returns an empty set and touches nothing;
     * otherwise it returns the targets of every enabled module, collected before the file changes.
     */
    public static synchronized Set<String> setLoadingEnabled(boolean enabled) throws Exception {
        writableDirectory();
        VirtualCore core = VirtualCore.get();
        if (core.isXposedEnabled() == enabled) {
            return Collections.emptySet();
        }
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        if (isRuntimeSupported()) {
            for (Module module : list()) {
                if (module.enabled) {
                    addTargets(targets, module);
                }
            }
        }
        File disableFile = core.getContext().getFileStreamPath(".disable_xposed");
        if (enabled) {
            // A failed delete is fine when the file is already gone, and a failed create is fine
            // when the file already exists; any other outcome throws.
            if (!disableFile.delete() && disableFile.exists()) {
                throw new IOException(EngineStrings.get(R.string.xposed_enable_failed));
            }
        } else if (!disableFile.createNewFile() && !disableFile.isFile()) {
            throw new IOException(EngineStrings.get(R.string.xposed_disable_failed));
        }
        return targets;
    }

    /**
     * Parses modules.json, reading at most 1 MiB. A missing file yields an empty list, but a
     * FileNotFoundException for a file that does exist is rethrown.
     */
    public static List<Module> list() throws IOException, JSONException {
        File file = new File(directory(), "modules.json");
        try (InputStream inputStream = new FileInputStream(file)) {
            JSONArray array = new JSONArray(readText(inputStream, MAX_CONFIG_BYTES));
            ArrayList<Module> modules = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                modules.add(new Module(array.getJSONObject(i)));
            }
            return modules;
        } catch (FileNotFoundException e) {
            if (file.exists()) {
                throw e;
            }
            return new ArrayList<>();
        }
    }

    /**
     * Imports a module APK. It copies the stream to a temp file, validates it, checks the signers
     * against any previous registration, renames the file to a fresh UUID name, installs it as a
     * virtual app and then updates the registry. The previous APK is deleted only after the new
     * registry has been written.
     */
    public static synchronized Module importApk(InputStream sourceStream) throws Exception {
        File directory = writableDirectory();
        File temporaryFile = File.createTempFile("import-", ".apk", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporaryFile)) {
                // The open stream can still write, but the stored file ends up read-only, which
                // GuestXposed requires before it loads a module.
                if (!temporaryFile.setReadOnly()) {
                    throw new IOException(EngineStrings.get(R.string.xposed_readonly_failed));
                }
                copyLimited(sourceStream, output, MAX_APK_BYTES);
                output.getFD().sync();
            }
            validateEntry(temporaryFile);
            Context context = VirtualCore.get().getContext();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(temporaryFile.getPath(), SIGNATURE_FLAGS);
            // The name needs at least two dot-separated segments, each starting with a letter:
            // "com.example" passes and "example" fails. The host's own package is rejected as
            // well.
            if (packageInfo == null || packageInfo.applicationInfo == null
                    || packageInfo.packageName == null
                    || !packageInfo.packageName.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+")
                    || context.getPackageName().equals(packageInfo.packageName)) {
                throw new IOException(EngineStrings.get(R.string.xposed_module_info_invalid));
            }
            String signers = signingIdentity(packageInfo);
            List<Module> modules = list();
            int existingIndex = find(modules, packageInfo.packageName);
            Module previous = existingIndex < 0 ? null : modules.get(existingIndex);
            // An update must have exactly the same signer set as the registered module.
            if (previous != null && !previous.signers.equals(signers)) {
                throw new IOException(EngineStrings.get(R.string.xposed_update_signer_mismatch));
            }
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // Pointing the source paths at the archive lets loadLabel read the label from it.
            applicationInfo.sourceDir = temporaryFile.getPath();
            applicationInfo.publicSourceDir = temporaryFile.getPath();
            // Enabled state and scope carry over from the previous registration; a new module
            // starts disabled with an empty scope.
            Module module = new Module(
                    packageInfo.packageName,
                    applicationInfo.loadLabel(packageManager).toString(),
                    packageInfo.versionName == null ? "" : packageInfo.versionName,
                    previous != null && previous.enabled,
                    previous == null ? Collections.<String>emptySet() : previous.scope,
                    UUID.randomUUID() + ".apk",
                    signers,
                    true);
            File storedFile = new File(directory, module.apkName);
            // A same-directory rename, so the stored file appears complete or not at all.
            Os.rename(temporaryFile.getPath(), storedFile.getPath());
            try {
                installApp(module, true);
                if (previous == null) {
                    modules.add(module);
                } else {
                    modules.set(existingIndex, module);
                }
                write(modules);
            } catch (Exception e) {
                delete(storedFile);
                throw e;
            }
            if (previous != null) {
                delete(apk(previous));
            }
            return module;
        } finally {
            // After a successful rename the temp path no longer exists, so this only cleans up
            // after an early failure.
            delete(temporaryFile);
        }
    }

    /**
     * Installs as virtual apps the modules not yet marked installedAsApp, and collects a message
     * for each failure instead of throwing. The registry is rewritten only if at least one module
     * changed, and the affected apps of the newly installed enabled modules are then killed when
     * loading is active.
     */
    public static synchronized List<String> migrateApps() throws Exception {
        List<Module> modules = list();
        ArrayList<String> failures = new ArrayList<>();
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        boolean changed = false;
        for (int i = 0; i < modules.size(); i++) {
            Module module = modules.get(i);
            if (module.installedAsApp) {
                continue;
            }
            try {
                installApp(module, false);
                modules.set(i, new Module(
                        module.packageName, module.label, module.version, module.enabled,
                        module.scope, module.apkName, module.signers, true));
                changed = true;
                if (module.enabled) {
                    addTargets(targets, module);
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not register module app " + module.packageName, e);
                failures.add(EngineStrings.get(R.string.xposed_migration_failed, module.label, e.getMessage()));
            }
        }
        if (changed) {
            write(modules);
            VirtualCore core = VirtualCore.get();
            if (core.isXposedEnabled() && isRuntimeSupported()) {
                for (String target : targets) {
                    core.killApp(target, -1);
                }
            }
        }
        return failures;
    }

    public static synchronized void ensureAppInstalled(Module module) throws Exception {
        installApp(module, false);
    }

    /**
     * Requires the stored APK. If the package is already installed in the virtual environment, the
     * installed APK must have the same package name and signer set; without replace, an existing
     * install is then kept. On failure the installer's error text is preferred over the generic
     * message.
     */
    private static void installApp(Module module, boolean replace) throws Exception {
        writableDirectory();
        VirtualCore core = VirtualCore.get();
        File moduleFile = apk(module);
        if (!moduleFile.isFile()) {
            throw new IOException(EngineStrings.get(R.string.xposed_module_file_missing));
        }
        InstalledAppInfo installed = core.getInstalledAppInfo(module.packageName, 0);
        if (installed != null) {
            PackageInfo info = core.getPackageManager().getPackageArchiveInfo(installed.apkPath, SIGNATURE_FLAGS);
            if (info == null || !module.packageName.equals(info.packageName)
                    || !module.signers.equals(signingIdentity(info))) {
                throw new IOException(EngineStrings.get(R.string.xposed_installed_signer_mismatch));
            }
            if (!replace) {
                return;
            }
        }
        InstallResult result = core.installPackage(moduleFile.getPath(), 68);
        if (result == null || !result.isSuccess) {
            throw new IOException(result != null && result.error != null
                    ? result.error : EngineStrings.get(R.string.xposed_module_install_failed));
        }
    }

    /**
     * Returns an empty set when neither the enabled flag nor the scope changes. Enabling installs
     * the module app first, and installedAsApp never goes back to false. Example: an enabled
     * module pkg whose scope goes from {a,b} to {b,c} yields the targets a, b, pkg, c, so an app
     * dropped from the scope is restarted too.
     */
    public static synchronized Set<String> configure(
            String packageName, boolean enabled, Set<String> scope) throws Exception {
        writableDirectory();
        List<Module> modules = list();
        int index = find(modules, packageName);
        if (index < 0) {
            throw new IOException(EngineStrings.get(R.string.xposed_registered_module_missing));
        }
        Module previous = modules.get(index);
        if (previous.enabled == enabled && previous.scope.equals(scope)) {
            return Collections.emptySet();
        }
        if (enabled) {
            installApp(previous, false);
        }
        Module next = new Module(previous.packageName, previous.label, previous.version, enabled, scope,
                previous.apkName, previous.signers, previous.installedAsApp || enabled);
        modules.set(index, next);
        write(modules);
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        if (previous.enabled) {
            addTargets(targets, previous);
        }
        if (next.enabled) {
            addTargets(targets, next);
        }
        return targets;
    }

    /**
     * The registry is written before the APK is deleted. Unknown packages and disabled modules
     * return an empty set.
     */
    public static synchronized Set<String> remove(String packageName) throws Exception {
        writableDirectory();
        List<Module> modules = list();
        int index = find(modules, packageName);
        if (index < 0) {
            return Collections.emptySet();
        }
        Module removed = modules.remove(index);
        write(modules);
        delete(apk(removed));
        if (!removed.enabled) {
            return Collections.emptySet();
        }
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        addTargets(targets, removed);
        return targets;
    }

    private static void addTargets(Set<String> targets, Module module) {
        // Both the scope and the module's own package are targets, since the module can load into
        // itself.
        targets.addAll(module.scope);
        targets.add(module.packageName);
    }

    static File apk(Module module) {
        return new File(directory(), module.apkName);
    }

    private static File directory() {
        // Kept in the no-backup files directory, so module APKs and the registry stay out of
        // backups.
        return new File(VirtualCore.get().getContext().getNoBackupFilesDir(), "xposed-modules");
    }

    private static File writableDirectory() throws IOException {
        if (!VirtualCore.get().isMainProcess()) {
            throw new IOException(EngineStrings.get(R.string.xposed_host_only));
        }
        File directory = directory();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(EngineStrings.get(R.string.xposed_create_directory_failed));
        }
        return directory;
    }

    /**
     * The content is capped at 1 MiB, the same limit list reads with, so a written registry can
     * always be read back. It is synced and renamed over modules.json, so readers see either the
     * old file or the new one whole.
     */
    private static void write(List<Module> modules) throws IOException, JSONException, ErrnoException {
        File directory = directory();
        JSONArray array = new JSONArray();
        for (Module module : modules) {
            array.put(module.encode());
        }
        byte[] content = array.toString().getBytes(StandardCharsets.UTF_8);
        if (content.length > MAX_CONFIG_BYTES) {
            throw new IOException(EngineStrings.get(R.string.xposed_capacity_exceeded));
        }
        File temporaryFile = File.createTempFile("modules-", ".json", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporaryFile)) {
                output.write(content);
                output.getFD().sync();
            }
            Os.rename(temporaryFile.getPath(), new File(directory, "modules.json").getPath());
        } finally {
            delete(temporaryFile);
        }
    }

    /**
     * Requires assets/xposed_init; an APK with only the modern java_init.list gets its own error.
     * classes.dex must also be present, and the entry list must name at least one class. Example:
     * "# note\n\ncom.x.Init" passes, but a file holding only comments or blank lines does not.
     */
    private static void validateEntry(File moduleFile) throws IOException {
        try (ZipFile zipFile = new ZipFile(moduleFile)) {
            ZipEntry entry = zipFile.getEntry(LEGACY_ENTRY);
            if (entry == null) {
                if (zipFile.getEntry(MODERN_ENTRY) != null) {
                    throw new IOException(EngineStrings.get(R.string.xposed_modern_entry_only));
                }
                throw new IOException(EngineStrings.get(R.string.xposed_no_legacy_entry));
            }
            if (zipFile.getEntry("classes.dex") == null) {
                throw new IOException(EngineStrings.get(R.string.xposed_dex_missing));
            }
            try (InputStream inputStream = zipFile.getInputStream(entry)) {
                String text = readText(inputStream, MAX_ENTRY_BYTES);
                for (String line : text.split("[\\r\\n]+")) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        return;
                    }
                }
                throw new IOException(EngineStrings.get(R.string.xposed_entry_class_missing));
            }
        }
    }

    private static String signingIdentity(PackageInfo packageInfo)
            throws IOException, NoSuchAlgorithmException {
        // On P and later the current APK signers are used; otherwise the legacy signatures.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null
                ? packageInfo.signingInfo.getApkContentsSigners()
                : packageInfo.signatures;
        if (signatures == null || signatures.length == 0) {
            throw new IOException(EngineStrings.get(R.string.xposed_signer_missing));
        }
        // Each certificate is hashed with SHA-256 and Base64-encoded. The TreeSet sorts the
        // digests and drops duplicates, so the joined string does not depend on certificate order.
        TreeSet<String> digests = new TreeSet<>();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signature : signatures) {
            digests.add(Base64.encodeToString(digest.digest(signature.toByteArray()), Base64.NO_WRAP));
        }
        return TextUtils.join(",", digests);
    }

    private static int find(List<Module> modules, String packageName) {
        // Linear scan returning the first match, or -1 when there is none.
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).packageName.equals(packageName)) {
                return i;
            }
        }
        return -1;
    }

    private static String readText(InputStream inputStream, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyLimited(inputStream, output, maxBytes);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Counts the total bytes and throws before writing the chunk that crosses the limit, so
     * exactly maxBytes is still accepted. Example: with a 64 KiB limit and 16 KiB reads, four
     * reads pass and any further byte fails.
     */
    private static void copyLimited(InputStream inputStream, OutputStream outputStream, int maxBytes) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int copied = 0;
        for (int read; (read = inputStream.read(buffer)) != -1; ) {
            copied += read;
            if (copied > maxBytes) {
                throw new IOException(EngineStrings.get(R.string.xposed_file_limit));
            }
            outputStream.write(buffer, 0, read);
        }
    }

    private static void delete(File file) {
        // A file that is already missing is silently fine; only a file that remains is logged.
        if (!file.delete() && file.exists()) {
            Log.w(TAG, "Could not remove " + file.getName());
        }
    }

    /**
     * Immutable registry entry. apkName, signers and installedAsApp are visible only inside this
     * class.
     */
    public static final class Module {
        public final String packageName;
        public final String label;
        public final String version;
        public final boolean enabled;
        public final Set<String> scope;
        private final String apkName;
        private final String signers;
        private final boolean installedAsApp;

        private Module(String packageName, String label, String version, boolean enabled, Set<String> scope,
                       String apkName, String signers, boolean installedAsApp) {
            this.packageName = packageName;
            this.label = label;
            this.version = version;
            this.enabled = enabled;
            // The scope is copied into an ordered, unmodifiable set, so later changes to the
            // caller's set do not affect it.
            this.scope = Collections.unmodifiableSet(new LinkedHashSet<>(scope));
            this.apkName = apkName;
            this.signers = signers;
            this.installedAsApp = installedAsApp;
        }

        private Module(JSONObject json) throws JSONException {
            this(json.getString("package"), json.getString("label"), json.getString("version"),
                    json.getBoolean("enabled"), readScope(json.getJSONArray("scope")),
                    json.getString("apk"), json.getString("signers"), json.optBoolean("installedAsApp"));
            // Only names of the UUID form that importApk creates are accepted, so a stored name
            // cannot contain a path separator.
            if (!apkName.matches("[0-9a-f-]{36}\\.apk")) {
                throw new JSONException("Invalid module path");
            }
        }

        private JSONObject encode() throws JSONException {
            return new JSONObject()
                    .put("package", packageName)
                    .put("label", label)
                    .put("version", version)
                    .put("enabled", enabled)
                    .put("scope", new JSONArray(scope))
                    .put("apk", apkName)
                    .put("signers", signers)
                    .put("installedAsApp", installedAsApp);
        }

        /**
         * Duplicates in the JSON array collapse, and the first-seen order is kept.
         */
        private static Set<String> readScope(JSONArray scope) throws JSONException {
            LinkedHashSet<String> packages = new LinkedHashSet<>();
            for (int i = 0; i < scope.length(); i++) {
                packages.add(scope.getString(i));
            }
            return packages;
        }
    }
}
