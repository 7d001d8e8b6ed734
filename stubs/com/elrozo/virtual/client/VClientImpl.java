// Stand-in for the container engine's VClientImpl: which guest package (and virtual user) this
// process runs. The stand-in starts no guest process, so the package is null until the engine or a
// test binds one with setCurrent.
package com.elrozo.virtual.client;

public final class VClientImpl {
    private static final VClientImpl INSTANCE = new VClientImpl();

    private volatile String currentPackage;
    private volatile int userId;

    private VClientImpl() {
    }

    public static VClientImpl get() {
        return INSTANCE;
    }

    public String getCurrentPackage() {
        return currentPackage;
    }

    public int getUserId() {
        return userId;
    }

    /** A null package unbinds, leaving a host process again. */
    public void setCurrent(String packageName, int userId) {
        this.currentPackage = packageName;
        this.userId = userId;
    }
}
