// Stand-in for the engine's mirror of android.app.IWallpaperManager: only Stub.asInterface, which
// WallpaperManagerStub passes to BinderInvocationProxy.
package mirror.android.app;

import android.os.IBinder;
import android.os.IInterface;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefStaticMethod;

public class IWallpaperManager {
    public static class Stub {
        public static Class<?> TYPE = RefClass.load(Stub.class, "android.app.IWallpaperManager$Stub");

        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
