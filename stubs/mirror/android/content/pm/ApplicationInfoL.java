// Stand-in for the engine's mirror of android.content.pm.ApplicationInfo: the two scan directory
// fields GuestCodePaths writes (null where the field does not exist).
package mirror.android.content.pm;

import mirror.RefClass;
import mirror.RefObject;

public class ApplicationInfoL {
    public static Class<?> TYPE = RefClass.load(ApplicationInfoL.class, "android.content.pm.ApplicationInfo");

    public static RefObject<String> scanSourceDir;
    public static RefObject<String> scanPublicSourceDir;
}
