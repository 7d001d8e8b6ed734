// Stand-in for the engine's mirror of android.permission.IPermissionManager: only Stub.asInterface, which
// PermissionManagerStub passes to BinderInvocationProxy.
package mirror.android.permission;

import android.os.IBinder;
import android.os.IInterface;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefStaticMethod;

public class IPermissionManager {
    public static class Stub {
        public static Class<?> TYPE = RefClass.load(Stub.class, "android.permission.IPermissionManager$Stub");

        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
