// Stand-in for the container engine's VUserHandle: the virtual user of this process, the one
// VClientImpl is bound to (0 in the host).
package com.elrozo.virtual.os;

import com.elrozo.virtual.client.VClientImpl;

public final class VUserHandle {
    private VUserHandle() {
    }

    public static int myUserId() {
        return VClientImpl.get().getUserId();
    }
}
