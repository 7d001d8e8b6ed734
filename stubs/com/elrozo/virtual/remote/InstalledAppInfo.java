// Stand-in for the container engine's InstalledAppInfo: where an installed package's APKs and
// native libraries are kept.
package com.elrozo.virtual.remote;

public class InstalledAppInfo {
    public final String packageName;
    public final String apkPath;
    public final String libPath;
    public final String[] splitCodePaths;

    public InstalledAppInfo(String packageName, String apkPath, String libPath, String[] splitCodePaths) {
        this.packageName = packageName;
        this.apkPath = apkPath;
        this.libPath = libPath;
        this.splitCodePaths = splitCodePaths;
    }
}
