/*
 * Reflective handle on the framework keystore2 service interface and its Stub. TYPE holds the
 * class loaded by name through RefClass.load, and asInterface takes an IBinder to obtain the
 * service interface.
 */
package mirror.android.system.keystore2;

import android.os.IBinder;
import android.os.IInterface;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefStaticMethod;

public class IKeystoreService {
    public static Class<?> TYPE = RefClass.load(IKeystoreService.class, "android.system.keystore2.IKeystoreService");

    public static class Stub {
        public static Class<?> TYPE = RefClass.load(Stub.class, "android.system.keystore2.IKeystoreService$Stub");

        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;

    }
}
