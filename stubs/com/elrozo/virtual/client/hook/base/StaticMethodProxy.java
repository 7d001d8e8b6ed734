// Stand-in for the engine's StaticMethodProxy: a MethodProxy for a fixed method name.
package com.elrozo.virtual.client.hook.base;

public abstract class StaticMethodProxy extends MethodProxy {
    private final String name;

    public StaticMethodProxy(String name) {
        this.name = name;
    }

    @Override
    public String getMethodName() {
        return name;
    }
}
