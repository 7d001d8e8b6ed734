// Stand-in for the container engine's PrivilegeAppOptimizer. The real one tells privileged guest
// apps that boot finished; the stand-in starts no guest process, so there is nobody to tell.
package com.elrozo.virtual.server.pm;

public final class PrivilegeAppOptimizer {
    private PrivilegeAppOptimizer() {
    }

    public static void notifyBootFinish() {
    }
}
