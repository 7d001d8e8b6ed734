package com.cw.vir.shadows;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix for Robolectric: android.system.Os.rename ends in a native call that does nothing on the
 * JVM, so the file stays where it was. Renames it here. Os.remove does nothing too: removes it here.
 */
@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
public class ShadowBlockGuardOs {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        if (!new File(oldPath).renameTo(new File(newPath))) {
            throw new ErrnoException("rename", OsConstants.ENOENT);
        }
    }

    @Implementation
    protected void remove(String path) throws ErrnoException {
        File file = new File(path);
        if (!file.delete()) {
            throw new ErrnoException("remove", file.exists() ? OsConstants.ENOTEMPTY : OsConstants.ENOENT);
        }
    }
}
