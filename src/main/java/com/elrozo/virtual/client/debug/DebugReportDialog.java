/*
 * Shows the stored debug report for one package and user in an alert dialog, read from the package
 * manager service when show() is called. A non-empty report adds buttons to copy it to the
 * clipboard or to clear it on the service side after a second confirmation dialog. onCleared runs
 * only when the service reports the clear succeeded. Read, copy and clear failures each end in a
 * short Toast instead of being thrown to the caller.
 */
package com.elrozo.virtual.client.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.RemoteException;
import android.widget.Toast;

import com.elrozo.virtual.R;
import com.elrozo.virtual.client.ipc.VPackageManager;

public final class DebugReportDialog {

    private DebugReportDialog() {
    }

    public static void show(Activity activity, String packageName, int userId, Runnable onCleared) {
        String report;
        try {
            // The report is read once, and the dialog and its copy button use this snapshot, so
            // entries added while the dialog is open are not shown.
            report = VPackageManager.get().getDebugReport(packageName, userId);
        } catch (RemoteException | RuntimeException e) {
            Toast.makeText(activity, EngineStrings.get(R.string.debug_report_read_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(EngineStrings.get(R.string.debug_report_title))
            .setMessage(report.isEmpty() ? EngineStrings.get(R.string.debug_report_empty) : report)
            .setNegativeButton(EngineStrings.get(R.string.common_close), null);
        // Copy and clear are offered only for a non-empty report; an empty one shows the
        // placeholder text with just the close button.
        if (!report.isEmpty()) {
            builder.setPositiveButton(EngineStrings.get(R.string.debug_report_copy),
                (dialog, which) -> copy(activity, report));
            builder.setNeutralButton(EngineStrings.get(R.string.debug_report_clear),
                (dialog, which) -> confirmClear(activity, packageName, userId, onCleared));
        }
        builder.show();
    }

    private static void copy(Activity activity, String report) {
        try {
            ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
            if (clipboard == null) {
                // A missing clipboard service goes down the same path as a failing setPrimaryClip
                // call, so both show the clipboard error Toast.
                throw new RuntimeException("Clipboard unavailable");
            }
            clipboard.setPrimaryClip(
                ClipData.newPlainText(EngineStrings.get(R.string.debug_report_title), report));
            Toast.makeText(activity, EngineStrings.get(R.string.debug_report_copied), Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            Toast.makeText(activity, EngineStrings.get(R.string.debug_clipboard_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private static void confirmClear(Activity activity, String packageName, int userId, Runnable onCleared) {
        new AlertDialog.Builder(activity)
            .setTitle(EngineStrings.get(R.string.debug_report_clear_confirm))
            .setNegativeButton(EngineStrings.get(R.string.common_cancel), null)
            .setPositiveButton(EngineStrings.get(R.string.debug_report_clear), (dialog, which) -> {
                try {
                    // Returning after onCleared skips the failure Toast below; a false result or
                    // an exception both reach it.
                    if (VPackageManager.get().clearDebugReport(packageName, userId)) {
                        onCleared.run();
                        return;
                    }
                } catch (RemoteException | RuntimeException ignored) {
                    // The Toast below reports the failure.
                }
                Toast.makeText(activity, EngineStrings.get(R.string.debug_report_clear_failed), Toast.LENGTH_SHORT)
                    .show();
            })
            .show();
    }
}
