/*
 * Attaches a floating debug panel and view-inspector launcher over the content frame of a resumed
 * guest activity. onResume first detaches any earlier overlay and checks that the activity belongs
 * to the current guest package. It then loads or creates a saved view layout for the activity, and
 * builds a new instance only when the inspector setting or the package's debug mode is on. Static
 * fields hold the single live overlay, a shared drag position and whether the inspector was open,
 * so a later resume can reopen the inspector. onLeave and onDestroy detach the overlay and close
 * cached layouts. Panel buttons record observations, show the report and turn debug mode off
 * through VPackageManager.
 */
package com.elrozo.virtual.client.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.RemoteException;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrozo.virtual.R;
import com.elrozo.virtual.client.VClientImpl;
import com.elrozo.virtual.client.ipc.VPackageManager;
import com.elrozo.virtual.helper.utils.VLog;
import com.elrozo.virtual.os.VEnvironment;
import com.elrozo.virtual.os.VUserHandle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

public final class GuestDebugOverlay {

    private static final String TAG = "GuestDebugOverlay";
    /**
     * One Position object is passed to every GuestFloatingWindow this class creates, so all of
     * them share the same instance.
     */
    private static final GuestFloatingWindow.Position POSITION = new GuestFloatingWindow.Position();
    /**
     * Keyed by identity, so each Activity instance gets its own layout whatever equals says;
     * entries are added in onResume and removed and closed in onDestroy.
     */
    private static final Map<Activity, ViewInspectorLayout> LAYOUTS =
        new IdentityHashMap<>();
    /**
     * The only attached overlay; the inspector's close callback compares against it to ignore
     * closes from an overlay that was already replaced.
     */
    private static GuestDebugOverlay current;
    /**
     * Reset to false on every onResume, so it only tracks the live panel.
     */
    private static boolean expanded;
    /**
     * Kept across resumes while the inspector setting stays on, so the next attached activity
     * reopens the inspector.
     */
    private static boolean inspectorExpanded;

    private final Activity activity;
    private final Context themedContext;
    private final String packageName;
    private final int userId;
    private final FrameLayout root;
    private final boolean debugEnabled;
    private final LinearLayout panel;
    private final Button launcher;
    private final TextView reportPreview;
    private final ViewInspectorLayout layout;
    private final GuestFloatingWindow window;
    /**
     * Set while an inspector is open; its close callback sets it back to null.
     */
    private ViewInspectorOverlay inspector;

    /**
     * Builds every view up front but attaches none; onResume then calls showExpanded or
     * showInspector to put the panel, launcher or inspector into the floating window.
     */
    private GuestDebugOverlay(Activity activity, String packageName, int userId, FrameLayout root,
                              boolean debugEnabled, boolean inspectorVisible, ViewInspectorLayout layout) {
        this.activity = activity;
        themedContext = new ContextThemeWrapper(activity, android.R.style.Theme_Material_Light_NoActionBar);
        this.packageName = packageName;
        this.userId = userId;
        this.root = root;
        this.debugEnabled = debugEnabled;
        this.layout = layout;
        panel = new LinearLayout(themedContext);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(8), dp(6), dp(8), dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(244, 247, 250));
        background.setCornerRadius(dp(10));
        panel.setBackground(background);
        panel.setElevation(dp(8));

        TextView title = new TextView(themedContext);
        // The heading shows userId + 1, so user 0 appears as 1, followed by the activity class
        // name.
        title.setText(EngineStrings.get(R.string.debug_heading,
            userId + 1, activity.getClass().getName()));
        title.setContentDescription(
            EngineStrings.get(R.string.debug_heading_a11y, title.getText()));
        title.setTextColor(Color.BLACK);
        panel.addView(title);

        // row() adds each row to the panel when it is created, so the call order fixes the
        // on-screen order: actions, report preview, then commands.
        LinearLayout actions = row();
        addButton(actions, EngineStrings.get(R.string.debug_observation_dialog),
            () -> record(DebugObservation.UNEXPECTED_DIALOG, ""));
        addButton(actions, EngineStrings.get(R.string.debug_observation_navigation),
            () -> record(DebugObservation.UNEXPECTED_NAVIGATION, ""));
        addButton(actions, EngineStrings.get(R.string.debug_more), this::chooseObservation);
        if (inspectorVisible) {
            addButton(actions, EngineStrings.get(R.string.inspector_launcher), this::showInspector);
        }

        reportPreview = new TextView(themedContext);
        reportPreview.setTextColor(Color.BLACK);
        reportPreview.setTextSize(12);
        reportPreview.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(themedContext);
        scroll.addView(reportPreview);
        // Preview height is a quarter of the screen height in dp, clamped to 48 to 132; for
        // example 800 gives 200, capped at 132, and 160 gives 40, raised to 48.
        int screenHeight = activity.getResources().getConfiguration().screenHeightDp;
        panel.addView(scroll, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(Math.min(132, Math.max(48, screenHeight / 4)))));

        LinearLayout commands = row();
        addButton(commands, EngineStrings.get(R.string.debug_note),
            () -> enterNote(DebugObservation.OTHER));
        addButton(commands, EngineStrings.get(R.string.debug_report),
            () -> DebugReportDialog.show(activity, packageName, userId, this::refresh));
        addButton(commands, EngineStrings.get(R.string.debug_collapse), () -> showExpanded(false));
        addButton(commands, EngineStrings.get(R.string.debug_stop), this::stop);

        // With debug mode on, the collapsed launcher opens the panel; with only the inspector on,
        // it opens the inspector directly.
        if (debugEnabled) {
            launcher = new Button(themedContext);
            launcher.setText(EngineStrings.get(R.string.debug_launcher));
            launcher.setElevation(dp(8));
            launcher.setOnClickListener(v -> showExpanded(true));
        } else {
            launcher = ViewInspectorStyle.button(themedContext,
                EngineStrings.get(R.string.inspector_launcher), this::showInspector);
            launcher.setMinimumWidth(dp(64));
            ViewInspectorStyle.fill(launcher);
        }
        window = new GuestFloatingWindow(activity, root, POSITION);
        window.makeDraggable(launcher, true);
        window.makeDraggable(title, false);
    }

    /**
     * Runs for each resumed activity and always detaches the previous overlay first, so at most
     * one overlay is attached at a time.
     */
    public static void onResume(Activity activity) {
        try {
            detachCurrent();
            String packageName = VClientImpl.get().getCurrentPackage();
            int userId = VUserHandle.myUserId();
            // An activity outside the current guest package, or one that is finishing, gets no
            // overlay.
            if (packageName == null || !packageName.equals(activity.getPackageName())
                || activity.isFinishing()) {
                expanded = false;
                return;
            }
            boolean inspectorVisible = ViewInspectorSettings.isEnabled();
            boolean debugEnabled = VPackageManager.get().isDebugOverlayEnabled(packageName, userId);
            expanded = false;
            // Turning the inspector setting off drops the remembered inspector mode, so the next
            // attach shows the panel or launcher instead.
            if (!inspectorVisible) {
                inspectorExpanded = false;
            }
            ViewGroup content = activity.getWindow().getDecorView()
                .findViewById(android.R.id.content);
            // The overlay is placed in the content FrameLayout; any other content view gets no
            // overlay.
            if (!(content instanceof FrameLayout)) {
                return;
            }
            ViewInspectorLayout layout = LAYOUTS.get(activity);
            if (layout == null) {
                // The file sits in the user's system directory under the package name and is named
                // by a name-based UUID of the activity class name, so all instances of one
                // activity class share a file and its name is the same on every run.
                File systemRoot = new File(VEnvironment.getUserSystemDirectory(userId), packageName);
                String screenKey = UUID.nameUUIDFromBytes(
                    activity.getClass().getName().getBytes(StandardCharsets.UTF_8)).toString();
                ViewInspectorLayoutFile file = new ViewInspectorLayoutFile(
                    new File(systemRoot, ".inspector-layout-" + screenKey + ".json"));
                if (inspectorVisible || file.exists()) {
                    // A layout saved earlier is applied even while the inspector is off.
                    layout = new ViewInspectorLayout(content, file);
                    LAYOUTS.put(activity, layout);
                }
            }
            // A null layout, with the inspector off and no saved file, skips applying and is
            // passed to the constructor as null.
            if (layout != null) {
                layout.applySaved();
            }
            if (!inspectorVisible && !debugEnabled) {
                // Without the inspector or debug mode enabled no panel is attached.
                return;
            }
            current = new GuestDebugOverlay(activity, packageName, userId, (FrameLayout) content,
                debugEnabled, inspectorVisible, layout);
            if (inspectorExpanded) {
                current.showInspector();
            } else {
                current.showExpanded(expanded);
            }
        } catch (RemoteException | RuntimeException | LinkageError e) {
            VLog.w(TAG, "Could not attach debug panel", e);
            detachCurrent();
        }
    }

    /**
     * Detaches only the overlay that belongs to this activity, so a late leave from a replaced
     * activity does not remove a newer overlay.
     */
    public static void onLeave(Activity activity) {
        if (current != null && current.activity == activity) {
            detachCurrent();
        }
    }

    /**
     * Besides detaching, removes and closes the cached layout, dropping the map's reference to the
     * Activity.
     */
    public static void onDestroy(Activity activity) {
        onLeave(activity);
        ViewInspectorLayout layout = LAYOUTS.remove(activity);
        if (layout != null) {
            layout.close();
        }
    }

    /**
     * current is cleared before closing, so the inspector's close callback sees a different
     * current and does not show the panel again; the window is closed in finally even if closing
     * the inspector throws.
     */
    private static void detachCurrent() {
        GuestDebugOverlay old = current;
        current = null;
        if (old != null) {
            try {
                if (old.inspector != null) {
                    old.inspector.close();
                }
            } catch (RuntimeException e) {
                VLog.w(TAG, "Could not detach debug panel", e);
            } finally {
                try {
                    old.window.close();
                } catch (RuntimeException e) {
                    VLog.w(TAG, "Could not close floating window", e);
                }
            }
        }
    }

    /**
     * Swaps the window content between the 360 dp panel and the wrap-content launcher; the window
     * follows other windows only while collapsed, and expanding refreshes the preview.
     */
    private void showExpanded(boolean value) {
        expanded = value;
        window.setFollowWindows(!value);
        window.show(value ? panel : launcher,
            value ? dp(360) : ViewGroup.LayoutParams.WRAP_CONTENT);
        if (value) {
            refresh();
        }
    }

    private void showInspector() {
        inspectorExpanded = true;
        window.setFollowWindows(true);
        // The close callback clears the field and, only if this overlay is still current, shows
        // the panel or launcher according to debugEnabled.
        inspector = new ViewInspectorOverlay(themedContext, root, window, layout, () -> {
            inspector = null;
            if (current == this) {
                inspectorExpanded = false;
                showExpanded(debugEnabled);
            }
        });
        try {
            inspector.show();
        } catch (RuntimeException e) {
            VLog.w(TAG, "Could not show view inspector", e);
            inspector.close();
        }
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(themedContext);
        panel.addView(row);
        return row;
    }

    private void addButton(LinearLayout row, String text, Runnable action) {
        Button button = new Button(themedContext);
        button.setText(text);
        button.setTextSize(12);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(2), 0, dp(2), 0);
        button.setOnClickListener(v -> action.run());
        // Zero width with weight 1 splits the row evenly among its buttons; zeroed minimum widths
        // keep long labels from breaking that split.
        row.addView(button, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private void chooseObservation() {
        // Only the four observations without their own panel button are offered here.
        DebugObservation[] values = {
            DebugObservation.PERMISSION_PROMPT,
            DebugObservation.UNEXPECTED_DOWNLOAD,
            DebugObservation.UNEXPECTED_EXIT,
            DebugObservation.OTHER,
        };
        String[] labels = new String[values.length];
        for (int index = 0; index < values.length; ++index) {
            labels[index] = values[index].label();
        }
        new AlertDialog.Builder(themedContext)
            .setTitle(EngineStrings.get(R.string.debug_mark))
            .setItems(labels, (dialog, which) -> enterNote(values[which]))
            .setNegativeButton(EngineStrings.get(R.string.common_cancel), null)
            .show();
    }

    private void enterNote(DebugObservation observation) {
        EditText input = new EditText(themedContext);
        input.setHint(EngineStrings.get(R.string.debug_note_hint));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Notes are capped at 240 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(240)});
        new AlertDialog.Builder(themedContext)
            .setTitle(observation.label())
            .setView(input)
            .setNegativeButton(EngineStrings.get(R.string.common_cancel), null)
            .setPositiveButton(EngineStrings.get(R.string.debug_record),
                (dialog, which) -> record(observation, input.getText().toString()))
            .show();
    }

    private void record(DebugObservation observation, String note) {
        try {
            // Sends the ordinal, activity class name and note; a true result refreshes the
            // preview, while false or an exception falls through to the failure Toast.
            if (VPackageManager.get().addDebugObservation(packageName, userId, observation.ordinal(),
                activity.getClass().getName(), note)) {
                refresh();
                return;
            }
        } catch (RemoteException | RuntimeException ignored) {
            // The Toast below reports the failure.
        }
        toast(EngineStrings.get(R.string.debug_record_failed));
    }

    private void refresh() {
        try {
            String report = VPackageManager.get().getDebugReport(packageName, userId);
            reportPreview.setText(report.isEmpty() ? EngineStrings.get(R.string.debug_report_hint) : report);
            // Scroll to the end so the latest entries are visible.
            if (!report.isEmpty() && reportPreview.getParent() instanceof ScrollView) {
                ScrollView scroll = (ScrollView) reportPreview.getParent();
                // Posting delays the scroll until after layout, when the new text's height is
                // known.
                scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
            }
        } catch (RemoteException | RuntimeException e) {
            reportPreview.setText(EngineStrings.get(R.string.debug_report_read_failed));
        }
    }

    private void stop() {
        try {
            // On success, rerunning onResume detaches this overlay and attaches a new one only if
            // the inspector setting is still on.
            if (VPackageManager.get().setDebugOverlayEnabled(packageName, userId, false)) {
                expanded = false;
                onResume(activity);
                toast(EngineStrings.get(R.string.debug_stop_done));
                return;
            }
        } catch (RemoteException | RuntimeException ignored) {
            // The Toast below reports the failure.
        }
        toast(EngineStrings.get(R.string.debug_stop_failed));
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // Converts dp to pixels with display density, rounded; for example 8 at density 2.75 gives
        // 22.
        return Math.round(value * themedContext.getResources().getDisplayMetrics().density);
    }
}
