// Stand-in for the engine's BinderInvocationProxy: the hook of one system service binder. The
// real interface comes from the service manager; subclasses add their method proxies in
// onBindMethods, and call(name, args) answers as the hooked interface would.
package com.elrozo.virtual.client.hook.base;

import android.os.IInterface;
import android.os.ServiceManager;

import mirror.RefStaticMethod;

public abstract class BinderInvocationProxy {
    private final MethodInvocationStub invocationStub;

    /**
     * asInterface is null when the interface does not exist on this SDK; the stub then has no real
     * interface behind it.
     */
    public BinderInvocationProxy(RefStaticMethod<IInterface> asInterface, String serviceName) {
        IInterface base = asInterface == null ? null : asInterface.call(ServiceManager.getService(serviceName));
        invocationStub = new MethodInvocationStub(base);
        onBindMethods();
    }

    protected void onBindMethods() {
    }

    public MethodInvocationStub getInvocationStub() {
        return invocationStub;
    }

    public MethodProxy addMethodProxy(MethodProxy methodProxy) {
        return invocationStub.addMethodProxy(methodProxy);
    }

    public Object call(String methodName, Object... args) throws Throwable {
        return invocationStub.call(methodName, args);
    }
}
