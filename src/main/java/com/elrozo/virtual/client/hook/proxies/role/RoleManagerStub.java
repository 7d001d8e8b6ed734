/*
 * Answers role-manager binder calls locally so that no role is ever reported as held: both holding
 * checks return false and both holder queries return an empty list. Only these four method names
 * get replacements in this method.
 */
package com.elrozo.virtual.client.hook.proxies.role;

import com.elrozo.virtual.client.hook.base.BinderInvocationProxy;
import com.elrozo.virtual.client.hook.base.StaticMethodProxy;

import java.lang.reflect.Method;
import java.util.ArrayList;

import mirror.android.app.role.IRoleManager;

public class RoleManagerStub extends BinderInvocationProxy {
    public RoleManagerStub() {
        super(IRoleManager.Stub.asInterface, "role");
    }

    @Override
    protected void onBindMethods() {
        super.onBindMethods();
        addMethodProxy(new StaticMethodProxy("isRoleHeldAsUser") {
            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                // The user argument is ignored, so the answer is the same for every user.
                return false;
            }
        });
        addMethodProxy(new StaticMethodProxy("isRoleHeld") {
            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                // Same answer as the per-user variant, whatever role name is passed.
                return false;
            }
        });
        addMethodProxy(new StaticMethodProxy("getRoleHoldersAsUser") {
            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                // A new list on each call, so a caller that adds to it does not change later
                // results.
                return new ArrayList<String>();
            }
        });
        addMethodProxy(new StaticMethodProxy("getRoleHolders") {
            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                // Same empty result as the per-user query, for any role.
                return new ArrayList<String>();
            }
        });
    }
}
