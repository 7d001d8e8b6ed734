// Stand-in for the container engine's GmsSupport: the microG switch, kept as a marker file in the
// host's files directory.
package com.elrozo.virtual;

import com.elrozo.virtual.client.core.VirtualCore;

import java.io.File;
import java.io.IOException;

public final class GmsSupport {
    private GmsSupport() {
    }

    public static boolean isGmsEnabled() {
        return flag().isFile();
    }

    /** Callers read the flag back to see whether the change took effect. */
    public static void setGmsEnabled(boolean enabled) {
        File flag = flag();
        if (enabled) {
            try {
                flag.createNewFile();
            } catch (IOException ignored) {
            }
        } else {
            flag.delete();
        }
    }

    private static File flag() {
        return VirtualCore.get().getContext().getFileStreamPath(".gms_enabled");
    }
}
