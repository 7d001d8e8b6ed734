// Stand-in for Xposed's XC_MethodHook: a callback run before a hooked method. Nothing is hooked
// here (see XposedHelpers).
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
