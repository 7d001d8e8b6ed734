/*
 * Abstract InstrumentationDelegate base that wraps a given Instrumentation and forwards
 * application creation to it unchanged, so subclasses share one constructor.
 */
package top.drararen.blackbox.fake.delegate;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;

import com.elrozo.virtual.client.hook.delegate.InstrumentationDelegate;

public abstract class BaseInstrumentationDelegate extends InstrumentationDelegate {

    protected BaseInstrumentationDelegate(Instrumentation base) {
        super(base);
    }

    /**
     * Forwards straight to the superclass and gives subclasses a single place to override.
     */
    @Override
    public Application newApplication(ClassLoader cl, String className, Context context) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return super.newApplication(cl, className, context);
    }
}
