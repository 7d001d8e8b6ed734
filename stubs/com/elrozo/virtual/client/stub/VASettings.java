// Stand-in for the container engine's VASettings: switches the host sets before startup. The
// stand-in runs no guest code, so nothing reads them.
package com.elrozo.virtual.client.stub;

public final class VASettings {
    public static boolean ENABLE_IO_REDIRECT = true;
    public static boolean ENABLE_INNER_SHORTCUT = true;

    private VASettings() {
    }
}
