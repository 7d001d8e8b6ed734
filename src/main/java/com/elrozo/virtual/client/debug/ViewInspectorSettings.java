/*
 * Records whether the view inspector is enabled as the existence of a flag file in the host
 * context's private files directory. isEnabled only checks for the file, while setEnabled creates
 * or deletes it and refuses to run outside the main process.
 */
package com.elrozo.virtual.client.debug;

import com.elrozo.virtual.R;
import com.elrozo.virtual.client.core.VirtualCore;

import java.io.File;
import java.io.IOException;

public final class ViewInspectorSettings {

    private ViewInspectorSettings() {
    }

    public static boolean isEnabled() {
        return flagFile().isFile();
    }

    public static void setEnabled(boolean enabled) throws IOException {
        if (!VirtualCore.get().isMainProcess()) {
            throw new IllegalStateException(EngineStrings.get(R.string.inspector_host_only));
        }
        File flag = flagFile();
        if (enabled) {
            // createNewFile returns false when the file already exists, so it is a failure only if
            // no file is there afterwards.
            if (!flag.createNewFile() && !flag.isFile()) {
                throw new IOException(EngineStrings.get(R.string.inspector_enable_failed));
            }
        } else if (!flag.delete() && flag.exists()) {
            throw new IOException(EngineStrings.get(R.string.inspector_disable_failed));
        }
    }

    private static File flagFile() {
        return VirtualCore.get().getContext().getFileStreamPath("view-inspector.enabled");
    }
}
