// Stand-in for Xposed's XC_MethodHook: a callback run before a hooked method. Hooks are only
// recorded here (see XposedBridge); nothing is installed into the runtime.
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    public static final class MethodHookParam {
        public Member method;
        public Object[] args;
    }
}
