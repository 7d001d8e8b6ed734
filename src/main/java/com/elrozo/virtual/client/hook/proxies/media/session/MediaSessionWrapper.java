/*
 * Wraps media session binder interfaces in dynamic proxies so that controller calls carry the host
 * package name in place of the guest one. wrapSession proxies a session, and its handler forwards
 * each call to the real object, except that the controller returned by getController is wrapped in
 * turn. The controller handler swaps any argument equal to the guest package name for the host
 * name before forwarding. If an interface class cannot be loaded, or the object is not an
 * IInterface, the raw object is returned unchanged.
 */
package com.elrozo.virtual.client.hook.proxies.media.session;

import android.os.IInterface;

import com.elrozo.virtual.client.hook.base.MethodProxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

final class MediaSessionWrapper {
    /**
     * Each class is looked up once by name when this class loads, and is null if absent, which
     * turns the matching wrap method into a pass-through.
     */
    private static final Class<?> SESSION_CLASS = load("android.media.session.ISession");
    private static final Class<?> CONTROLLER_CLASS = load("android.media.session.ISessionController");

    private MediaSessionWrapper() {
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    static Object wrapSession(Object raw) {
        Class<?> type = SESSION_CLASS;
        if (type == null || !(raw instanceof IInterface)) {
            return raw;
        }
        return Proxy.newProxyInstance(
                type.getClassLoader(),
                new Class<?>[]{type},
                new SessionHandler((IInterface) raw));
    }

    private static Object wrapController(Object raw) {
        Class<?> type = CONTROLLER_CLASS;
        if (type == null || !(raw instanceof IInterface)) {
            return raw;
        }
        return Proxy.newProxyInstance(
                type.getClassLoader(),
                new Class<?>[]{type},
                new ControllerHandler((IInterface) raw));
    }

    /**
     * Unwraps reflection's InvocationTargetException so that callers get the exception the real
     * binder method threw, not the reflection wrapper.
     */
    private static Object invokeDelegate(IInterface delegate, Method method, Object[] args)
            throws Throwable {
        try {
            return method.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Gives proxies identity semantics: equals is true only for the same proxy instance, hashCode
     * is the identity hash, and any other Object method gets a fixed label.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() != Object.class) {
            return null;
        }
        String name = method.getName();
        if ("equals".equals(name)) {
            return proxy == args[0];
        }
        if ("hashCode".equals(name)) {
            return System.identityHashCode(proxy);
        }
        return "MediaSessionWrapper";
    }

    private static final class SessionHandler implements InvocationHandler {
        private final IInterface delegate;

        SessionHandler(IInterface delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args);
            }
            // Returns the real binder, so the proxy is sent across processes as the original
            // object.
            if ("asBinder".equals(method.getName())) {
                return delegate.asBinder();
            }
            if ("getController".equals(method.getName())) {
                // The real controller is fetched first and then wrapped, so package substitution
                // applies to every call made on it.
                return wrapController(invokeDelegate(delegate, method, args));
            }
            return invokeDelegate(delegate, method, args);
        }
    }

    private static final class ControllerHandler implements InvocationHandler {
        private final IInterface delegate;

        ControllerHandler(IInterface delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args);
            }
            if ("asBinder".equals(method.getName())) {
                return delegate.asBinder();
            }
            // args is null for methods with no parameters. The array is edited in place, and only
            // elements equal to the guest name change: with guest "a.b" and host "h", ("a.b", 5)
            // becomes ("h", 5). Nothing changes when either name is null or the two are equal.
            if (args != null) {
                String appPkg = MethodProxy.getAppPkg();
                String hostPkg = MethodProxy.getHostPkg();
                if (appPkg != null && hostPkg != null && !appPkg.equals(hostPkg)) {
                    for (int i = 0; i < args.length; i++) {
                        if (appPkg.equals(args[i])) {
                            args[i] = hostPkg;
                        }
                    }
                }
            }
            return invokeDelegate(delegate, method, args);
        }
    }
}
