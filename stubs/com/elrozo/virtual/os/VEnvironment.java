// Stand-in for the container engine's VEnvironment: where the container keeps its files, all under
// the host's data directory:
//   virtual/data/app/<package>/            stored APKs, lib/, users/<id> install markers
//   virtual/data/user/<id>/<package>/      an instance's data
//   virtual/data/system/users/<id>         virtual users
//   files/virtual/<id>/<package>/          an instance's storage (external_obb)
package com.elrozo.virtual.os;

import android.os.RemoteException;

import com.elrozo.virtual.client.core.VirtualCore;

import java.io.File;

public final class VEnvironment {
    private VEnvironment() {
    }

    private static File getHostDataDirectory() {
        return new File(VirtualCore.get().getContext().getApplicationInfo().dataDir);
    }

    private static File getDataDirectory() {
        return new File(new File(getHostDataDirectory(), "virtual"), "data");
    }

    public static File getDataAppDirectory() {
        return new File(getDataDirectory(), "app");
    }

    public static File getDataAppPackageDirectory(String packageName) {
        return new File(getDataAppDirectory(), packageName);
    }

    public static File getSystemUsersDirectory() {
        return new File(new File(getDataDirectory(), "system"), "users");
    }

    public static File getUserSystemDirectory() {
        return new File(getDataDirectory(), "user");
    }

    /** Declares RemoteException because GuestDebugOverlay.onResume catches it around this call. */
    public static File getUserSystemDirectory(int userId) throws RemoteException {
        return new File(getUserSystemDirectory(), Integer.toString(userId));
    }

    public static File getDataUserPackageDirectory(int userId, String packageName) {
        return new File(new File(getUserSystemDirectory(), Integer.toString(userId)), packageName);
    }

    public static File getInternalVirtualStorageDir(int userId, String packageName) {
        File storage = new File(new File(getHostDataDirectory(), "files"), "virtual");
        return new File(new File(storage, Integer.toString(userId)), packageName);
    }
}
