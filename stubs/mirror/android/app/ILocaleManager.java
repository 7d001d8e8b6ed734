// Stand-in for the engine's mirror of android.app.ILocaleManager: only Stub.asInterface, which
// LocaleManagerStub passes to BinderInvocationProxy.
package mirror.android.app;

import android.os.IBinder;
import android.os.IInterface;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefStaticMethod;

public class ILocaleManager {
    public static class Stub {
        public static Class<?> TYPE = RefClass.load(Stub.class, "android.app.ILocaleManager$Stub");

        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
