/*
 * Answers three calls of the binder service registered as "locale" with local results from the
 * call methods below: per-app locale reads give an empty list, per-app locale writes are dropped,
 * and the system locale query returns the process default locale list.
 */
package com.elrozo.virtual.client.hook.proxies.locale;

import android.os.LocaleList;

import com.elrozo.virtual.client.hook.base.BinderInvocationProxy;
import com.elrozo.virtual.client.hook.base.StaticMethodProxy;

import java.lang.reflect.Method;
import java.util.Locale;

import mirror.android.app.ILocaleManager;

public class LocaleManagerStub extends BinderInvocationProxy {
    public LocaleManagerStub() {
        super(ILocaleManager.Stub.asInterface, "locale");
    }

    @Override
    protected void onBindMethods() {
        super.onBindMethods();
        addMethodProxy(new StaticMethodProxy("getApplicationLocales") {
            @Override
            public Object call(Object who, Method method, Object... args)
                    throws Throwable {
                // An empty list rather than null, whatever package or user the arguments name, so
                // callers can read its size without a null check.
                return new LocaleList(new Locale[0]);
            }
        });
        addMethodProxy(new StaticMethodProxy("setApplicationLocales") {
            @Override
            public Object call(Object who, Method method, Object... args)
                    throws Throwable {
                // The requested locales are neither stored nor passed on, and null stands for the
                // call's empty result.
                return null;
            }
        });
        addMethodProxy(new StaticMethodProxy("getSystemLocales") {
            @Override
            public Object call(Object who, Method method, Object... args)
                    throws Throwable {
                LocaleList locales = LocaleList.getDefault();
                // Falls back to an empty list rather than returning null when no default list is
                // available.
                if (locales != null) {
                    return locales;
                }
                return new LocaleList(new Locale[0]);
            }
        });
    }
}
