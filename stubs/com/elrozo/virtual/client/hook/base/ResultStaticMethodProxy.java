// Stand-in for the engine's ResultStaticMethodProxy: answers its method with a fixed value.
package com.elrozo.virtual.client.hook.base;

import java.lang.reflect.Method;

public class ResultStaticMethodProxy extends StaticMethodProxy {
    private final Object result;

    public ResultStaticMethodProxy(String name, Object result) {
        super(name);
        this.result = result;
    }

    @Override
    public Object call(Object who, Method method, Object... args) {
        return result;
    }
}
