// Stand-in for Pine's PineXposed. Nothing is loaded: loadModule records the module APK and the
// entry classes its assets/xposed_init names, and onPackageLoad records the package it was called for.
package top.canyie.pine.xposed;

import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unlike Pine, which loads each module's entry classes and runs their hooks, this stub only
 * records module paths with their xposed_init entries, and the names of loaded packages.
 */
public final class PineXposed {
    private static final List<Module> modules = new ArrayList<>();
    private static final List<String> packageLoads = new ArrayList<>();

    private PineXposed() {
    }

    public static final class Module {
        public final String path;
        public final List<String> entries;

        Module(String path, List<String> entries) {
            this.path = path;
            this.entries = entries;
        }
    }

    /**
     * An APK that can't be read or has no assets/xposed_init throws, and nothing is recorded.
     */
    public static void loadModule(File module) {
        List<String> entries = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(module)) {
            ZipEntry entry = zipFile.getEntry("assets/xposed_init");
            if (entry == null) {
                throw new IllegalArgumentException("No assets/xposed_init in " + module);
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(zipFile.getInputStream(entry), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        entries.add(line);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        synchronized (PineXposed.class) {
            modules.add(new Module(module.getPath(), entries));
        }
    }

    /**
     * Pine passes the package to the loaded modules' hooks; here every argument except packageName
     * is ignored.
     */
    public static synchronized void onPackageLoad(String packageName, String processName, ApplicationInfo appInfo,
            boolean isFirstApp, ClassLoader classLoader) {
        packageLoads.add(packageName);
    }

    public static synchronized List<Module> getLoadedModules() {
        return new ArrayList<>(modules);
    }

    public static synchronized List<String> getPackageLoads() {
        return new ArrayList<>(packageLoads);
    }
}
