// Stand-in for the container engine's InstallResult: the outcome of VirtualCore.installPackage.
package com.elrozo.virtual.remote;

public class InstallResult {
    public boolean isSuccess;
    public boolean isUpdate;
    public String packageName;
    public String error;
}
