// Stand-in for the engine's invocation stub: the handler behind a hooked binder interface. A call
// goes to the method proxy registered for its name, else to the fallback proxy, else to the real
// interface.
package com.elrozo.virtual.client.hook.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MethodInvocationStub {
    private final Map<String, MethodProxy> methodProxies = new HashMap<>();
    private final Object baseInterface;
    private MethodProxy fallbackMethodProxy;

    public MethodInvocationStub(Object baseInterface) {
        this.baseInterface = baseInterface;
    }

    public MethodProxy addMethodProxy(MethodProxy methodProxy) {
        methodProxies.put(methodProxy.getMethodName(), methodProxy);
        return methodProxy;
    }

    public void setFallbackMethodProxy(MethodProxy methodProxy) {
        fallbackMethodProxy = methodProxy;
    }

    /**
     * Calls by name; the Method passed on is the real interface's method of that name taking
     * args.length parameters, or null when there is none.
     */
    public Object call(String methodName, Object... args) throws Throwable {
        Method method = null;
        int count = args == null ? 0 : args.length;
        if (baseInterface != null) {
            for (Method candidate : baseInterface.getClass().getMethods()) {
                if (candidate.getName().equals(methodName) && candidate.getParameterTypes().length == count) {
                    method = candidate;
                    break;
                }
            }
        }
        return dispatch(methodName, method, args);
    }

    private Object dispatch(String methodName, Method method, Object[] args) throws Throwable {
        if (args == null) {
            args = new Object[0];
        }
        MethodProxy methodProxy = methodProxies.get(methodName);
        if (methodProxy == null) {
            methodProxy = fallbackMethodProxy;
        }
        if (methodProxy != null) {
            return methodProxy.call(baseInterface, method, args);
        }
        if (baseInterface == null || method == null) {
            return null;
        }
        try {
            return method.invoke(baseInterface, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
