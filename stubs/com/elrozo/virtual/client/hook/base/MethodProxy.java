// Stand-in for the engine's MethodProxy: the answer to one method of a hooked binder interface,
// picked by getMethodName().
package com.elrozo.virtual.client.hook.base;

import com.elrozo.virtual.client.VClientImpl;
import com.elrozo.virtual.client.core.VirtualCore;

import java.lang.reflect.Method;

public abstract class MethodProxy {

    public static String getHostPkg() {
        return VirtualCore.get().getHostPkg();
    }

    public static String getAppPkg() {
        return VClientImpl.get().getCurrentPackage();
    }

    public abstract String getMethodName();

    /**
     * who is the real interface the call would have gone to (null when the service is absent);
     * method is null when the caller named a method the interface does not have. args is never
     * null.
     */
    public abstract Object call(Object who, Method method, Object... args) throws Throwable;
}
