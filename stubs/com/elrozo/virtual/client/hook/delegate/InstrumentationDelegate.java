// Stand-in for the engine's InstrumentationDelegate: an Instrumentation that passes calls on to the
// one it wraps (only newApplication, the call its subclasses make).
package com.elrozo.virtual.client.hook.delegate;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;

public class InstrumentationDelegate extends Instrumentation {
    private final Instrumentation base;

    public InstrumentationDelegate(Instrumentation base) {
        this.base = base;
    }

    @Override
    public Application newApplication(ClassLoader cl, String className, Context context)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return base.newApplication(cl, className, context);
    }
}
