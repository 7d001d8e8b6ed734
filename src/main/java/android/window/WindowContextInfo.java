/*
 * Declares an empty final class whose only constructor is Java's implicit public no-argument one.
 */
package android.window;

public final class WindowContextInfo {
}
