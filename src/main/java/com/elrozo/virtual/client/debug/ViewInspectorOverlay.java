/*
 * Builds a floating inspector panel, shown through GuestFloatingWindow, and a transparent picker
 * view that covers the guest root while the user chooses a view. A tap on the picker is mapped to
 * global coordinates and hit-tested through the root's view tree to set the selection. refresh()
 * then rebuilds the property list through ViewInspectorProperties, updates tab and button states,
 * and redraws an outline drawable on the root's overlay. A pre-draw listener on the current root
 * keeps that outline in step with layout, and a target-changed listener moves all of this to a new
 * root. show() must run first, since refresh, close and targetChanged do nothing until the showing
 * flag is set.
 */
package com.elrozo.virtual.client.debug;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrozo.virtual.R;
import com.elrozo.virtual.helper.utils.VLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Floating panel that picks, outlines and edits views inside the guest window's root.
 */
final class ViewInspectorOverlay {

    /**
     * Width in dp; it is converted with dp() each time the panel is handed to the window.
     */
    private static final int PANEL_WIDTH = 356;

    private final GuestFloatingWindow window;
    private final ViewInspectorLayout layout;
    private final Runnable onClose;
    private final float density;
    private final FrameLayout panel;
    private final LinearLayout properties;
    private final ScrollView scroll;
    private final int propertyListHeight;
    private final ViewInspectorProperties editor;
    private final View targetPicker;
    private final Button cancelPicker;
    private final Button parentButton;
    private final Button undoButton;
    private final Button saveButton;
    private final Button restoreButton;
    /**
     * Both arrays are indexed by Section ordinal and filled by the constructor's tab loop; refresh
     * uses them to mark the current section.
     */
    private final Button[] tabs = new Button[ViewInspectorProperties.Section.values().length];
    private final View[] tabIndicators = new View[ViewInspectorProperties.Section.values().length];
    /**
     * The outline's bounds also serve as a flag: empty bounds mean it is not on the root's
     * overlay, and clearOutline relies on this.
     */
    private final GradientDrawable outline = new GradientDrawable();
    private final Rect outlineBounds = new Rect();
    private final Rect rootBounds = new Rect();
    private final Point rootOrigin = new Point();
    /**
     * Registered only on the current root's observer; updateOutline always returns true, so
     * drawing is never cancelled.
     */
    private final ViewTreeObserver.OnPreDrawListener redraw = this::updateOutline;

    /**
     * Not final, because targetChanged swaps in the window's new target root.
     */
    private FrameLayout root;
    private ViewTreeObserver observer;
    private View selected;
    private ViewInspectorProperties.Section section = ViewInspectorProperties.Section.BASIC;
    /**
     * Set by show and cleared by close. refresh, close and targetChanged test it so they do
     * nothing while the inspector is hidden.
     */
    private boolean showing;

    ViewInspectorOverlay(Context context, FrameLayout root, GuestFloatingWindow window,
                         ViewInspectorLayout layout, Runnable onClose) {
        this.root = root;
        this.window = window;
        this.layout = layout;
        this.onClose = onClose;
        density = context.getResources().getDisplayMetrics().density;
        panel = new FrameLayout(context);
        panel.setPadding(dp(8), dp(6), dp(8), dp(10));
        panel.setClipToPadding(false);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackground(ViewInspectorStyle.surface(context, Color.WHITE, 8));
        column.setClipToOutline(true);
        column.setElevation(dp(6));
        panel.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(ViewInspectorStyle.MINT);
        header.setMinimumHeight(dp(56));
        header.setPaddingRelative(dp(16), 0, dp(8), 0);
        TextView title = new TextView(context);
        title.setText(EngineStrings.get(R.string.inspector_title));
        title.setContentDescription(EngineStrings.get(R.string.inspector_panel_drag));
        title.setTextColor(ViewInspectorStyle.TEXT);
        title.setTextSize(20);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setMinimumHeight(dp(56));
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button closeButton = ViewInspectorStyle.button(context,
                EngineStrings.get(R.string.common_close), this::close);
        closeButton.setMinimumWidth(dp(48));
        header.addView(closeButton);
        column.addView(header);
        window.makeDraggable(title, false);

        LinearLayout actions = new LinearLayout(context);
        actions.setPaddingRelative(dp(12), dp(10), dp(8), dp(10));
        actions.setClipToPadding(false);
        Button pick = ViewInspectorStyle.button(context,
                EngineStrings.get(R.string.inspector_pick), this::pick);
        ViewInspectorStyle.fill(pick);
        // The pick button has weight 1.35 against three buttons of weight 1, so it takes
        // 1.35/4.35, about 31%, of the row's width.
        LinearLayout.LayoutParams pickParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                1.35f);
        pickParams.setMarginEnd(dp(4));
        actions.addView(pick, pickParams);
        parentButton = ViewInspectorStyle.button(context,
                EngineStrings.get(R.string.inspector_pick_parent), this::selectParent);
        undoButton = ViewInspectorStyle.button(context,
                EngineStrings.get(R.string.inspector_undo), this::undo);
        Button[] actionButtons = {
                parentButton,
                undoButton,
                ViewInspectorStyle.button(context,
                        EngineStrings.get(R.string.inspector_refresh), this::refresh)};
        for (Button button : actionButtons) {
            actions.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        column.addView(actions);

        LinearLayout tabRow = new LinearLayout(context);
        // The lambda captures the loop variable, which shadows the field, so each tab switches to
        // its own section. The 2dp indicator at the bottom of each tab is shown or hidden by
        // refresh.
        for (ViewInspectorProperties.Section section : ViewInspectorProperties.Section.values()) {
            Button tab = ViewInspectorStyle.button(context, section.label(),
                    () -> changeSection(section));
            tab.setBackground(ViewInspectorStyle.tabBackground(context));
            FrameLayout tabFrame = new FrameLayout(context);
            tabFrame.addView(tab, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View indicator = new View(context);
            indicator.setBackgroundColor(ViewInspectorStyle.ACCENT);
            indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            tabFrame.addView(indicator, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(2), Gravity.BOTTOM));
            tabs[section.ordinal()] = tab;
            tabIndicators[section.ordinal()] = indicator;
            tabRow.addView(tabFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        column.addView(tabRow);

        View divider = new View(context);
        divider.setBackgroundColor(ViewInspectorStyle.DIVIDER);
        column.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));

        LinearLayout draftActions = new LinearLayout(context);
        draftActions.setBackgroundColor(ViewInspectorStyle.MINT);
        draftActions.setPaddingRelative(dp(12), 0, dp(12), 0);
        // The buttons are assigned inside the array so the fields keep references for refresh to
        // enable and disable them.
        Button[] draftButtons = {
                saveButton = ViewInspectorStyle.button(context,
                        EngineStrings.get(R.string.inspector_save), this::saveChanges),
                restoreButton = ViewInspectorStyle.button(context,
                        EngineStrings.get(R.string.inspector_restore), this::confirmRestore)
        };
        for (Button button : draftButtons) {
            draftActions.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        column.addView(draftActions);

        scroll = new ScrollView(context);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, 0, 0, dp(8));
        properties = new LinearLayout(context);
        properties.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(properties);
        // The list takes two fifths of the screen height in dp, clamped to 72..340, then converted
        // to pixels. For example, 800 gives 320, 1000 gives 400 and is clamped to 340, and 150
        // gives 60 and is raised to 72. refresh applies it only while a view is selected.
        propertyListHeight = dp(Math.min(340, Math.max(72,
                context.getResources().getConfiguration().screenHeightDp * 2 / 5)));
        column.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The editor reads the current selection through the supplier on each use and can call
        // refresh back after it changes something.
        editor = new ViewInspectorProperties(context, properties, layout, window,
                () -> selected, this::refresh);

        // While picking, this view is sized to the root and added to it. Its high elevation raises
        // its Z, so it draws over the guest views and receives their touches.
        targetPicker = new View(context);
        targetPicker.setElevation(dp(18));
        targetPicker.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        targetPicker.setOnTouchListener(new View.OnTouchListener() {
            // A gesture counts as a tap only if a single pointer never strays beyond the touch
            // slop. With a slop of 24px, a drag of 30px in either axis cancels the selection.
            private final int slop = ViewConfiguration.get(context).getScaledTouchSlop();
            private float downX;
            private float downY;
            private boolean movedTouchPointer;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        movedTouchPointer = false;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        movedTouchPointer = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The |= keeps the flag set once the finger has moved, even if it later
                        // returns near the start point.
                        movedTouchPointer |= Math.abs(event.getX() - downX) > slop
                                || Math.abs(event.getY() - downY) > slop;
                        break;
                    case MotionEvent.ACTION_UP:
                        // The position is checked again at UP because the last position can differ
                        // from the last MOVE event that was seen.
                        if (!movedTouchPointer
                                && Math.abs(event.getX() - downX) <= slop
                                && Math.abs(event.getY() - downY) <= slop) {
                            selectAt(event.getX(), event.getY());
                        }
                        break;
                }
                // Every event is consumed, so the guest views underneath get no touches while
                // picking.
                return true;
            }
        });
        cancelPicker = ViewInspectorStyle.button(context,
                EngineStrings.get(R.string.inspector_cancel_pick), this::endPicking);
        ViewInspectorStyle.fill(cancelPicker);
        cancelPicker.setMinimumWidth(dp(112));
        cancelPicker.setPaddingRelative(dp(18), dp(6), dp(18), dp(6));
        cancelPicker.setMaxLines(2);
        // During picking this button replaces the panel in the window and is also passed to
        // makeDraggable.
        window.makeDraggable(cancelPicker, true);

        outline.setColor(Color.TRANSPARENT);
        outline.setStroke(dp(2), ViewInspectorStyle.OUTLINE);
    }

    void show() {
        // This must be set before refresh, which returns early while showing is false.
        showing = true;
        window.setTargetChangedListener(this::targetChanged);
        // The root is fetched again because the target may have changed while the inspector was
        // hidden.
        root = window.targetRoot();
        observeRoot();
        refresh();
        window.show(panel, dp(PANEL_WIDTH));
    }

    void close() {
        // The guard makes repeated calls harmless, so onClose runs once per show.
        if (!showing) {
            return;
        }
        showing = false;
        // The target listener is detached first so a root swap cannot run during teardown. onClose
        // runs last, after all state is released.
        window.setTargetChangedListener(null);
        editor.dismiss();
        stopObservingRoot();
        clearOutline();
        root.removeView(targetPicker);
        selected = null;
        editor.trackSelection(null);
        onClose.run();
    }

    private void targetChanged() {
        FrameLayout replacement = window.targetRoot();
        // Nothing happens while hidden or when the window still reports the same root.
        if (!showing || replacement == root) {
            return;
        }
        stopObservingRoot();
        clearOutline();
        // Cleared first, so ending the pick draws no outline onto the old root.
        selected = null;
        // The picker is removed only if it sits on the old root. endPicking also puts the panel
        // back, and with no selection its updateOutline call only clears.
        if (targetPicker.getParent() == root) {
            endPicking();
        }
        root = replacement;
        observeRoot();
        scroll.scrollTo(0, 0);
        refresh();
    }

    private void observeRoot() {
        // The observer is stored so removal uses the same instance that the listener was added to.
        observer = root.getViewTreeObserver();
        observer.addOnPreDrawListener(redraw);
    }

    private void stopObservingRoot() {
        // A ViewTreeObserver that is no longer alive throws on use, so a dead one is just dropped.
        // The listener went with it anyway.
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(redraw);
        }
        observer = null;
    }

    private void pick() {
        // The call is ignored while already picking, or before the root has been laid out, which
        // would give a picker of zero size.
        if (targetPicker.getParent() != null
                || root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        // The outline is cleared so it does not show through while picking. updateOutline also
        // refuses to draw while the picker is attached.
        clearOutline();
        root.addView(targetPicker, new FrameLayout.LayoutParams(
                root.getWidth(), root.getHeight()));
        window.show(cancelPicker, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void endPicking() {
        root.removeView(targetPicker);
        window.show(panel, dp(PANEL_WIDTH));
        updateOutline();
    }

    /**
     * The tap arrives in picker-local coordinates. Adding the picker's global offset gives the
     * global coordinates that findAt compares against. For example, offset (0,120) plus tap
     * (50,40) gives (50,160).
     */
    private void selectAt(float localX, float localY) {
        try {
            Rect bounds = new Rect();
            Point offset = new Point();
            if (targetPicker.getGlobalVisibleRect(bounds, offset)) {
                selected = findAt(root,
                        offset.x + (int) localX, offset.y + (int) localY, 0);
                // The root itself is never a selection, which matches parentOfSelection stopping
                // below the root.
                if (selected == root) {
                    selected = null;
                }
            }
        } catch (RuntimeException e) {
            selected = null;
            VLog.w("ViewInspector", "Could not select guest view", e);
        } finally {
            endPicking();
            scroll.scrollTo(0, 0);
            refresh();
        }
    }

    /**
     * A depth-first search that returns the deepest visible view whose global visible rect holds
     * (x, y). It skips the picker and views that are invisible or fully transparent. It stops
     * descending at depth 48 and returns the view reached there.
     */
    private View findAt(View view, int x, int y, int depth) {
        if (view == targetPicker || view.getAlpha() == 0f
                || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        Rect bounds = new Rect();
        if (!view.getGlobalVisibleRect(bounds) || !bounds.contains(x, y)) {
            return null;
        }
        if (view instanceof ViewGroup && depth < 48) {
            ViewGroup group = (ViewGroup) view;
            ArrayList<View> visible = new ArrayList<>();
            // Children are gathered from last to first, matching top-down draw order. The stable
            // sort then puts the highest Z first and keeps that order among equal Z. The first
            // child that yields a hit wins; otherwise the group itself is returned.
            for (int index = group.getChildCount() - 1; index >= 0; index--) {
                View child = group.getChildAt(index);
                if (child.getVisibility() == View.VISIBLE
                        && child.getGlobalVisibleRect(bounds) && bounds.contains(x, y)) {
                    visible.add(child);
                }
            }
            Collections.sort(visible, (a, b) -> Float.compare(b.getZ(), a.getZ()));
            for (View child : visible) {
                View candidate = findAt(child, x, y, depth + 1);
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        return view;
    }

    private void refresh() {
        if (!showing) {
            return;
        }
        // A selection that has left the window, for example after the guest rebuilt its views, is
        // dropped before the editor uses it.
        if (selected != null && !selected.isAttachedToWindow()) {
            selected = null;
        }
        editor.trackSelection(selected);
        undoButton.setEnabled(editor.canUndo());
        parentButton.setEnabled(parentOfSelection() != null);
        saveButton.setEnabled(layout.hasPending());
        restoreButton.setEnabled(layout.canRestore());
        for (ViewInspectorProperties.Section value : ViewInspectorProperties.Section.values()) {
            boolean selectedTab = value == section;
            tabs[value.ordinal()].setSelected(selectedTab);
            tabs[value.ordinal()].setTextColor(selectedTab ? ViewInspectorStyle.ACCENT : ViewInspectorStyle.SECONDARY);
            tabIndicators[value.ordinal()].setVisibility(
                    selectedTab ? View.VISIBLE : View.INVISIBLE);
        }
        // The list is emptied before the editor fills it again. If reading the view throws, it is
        // emptied once more so partial rows do not stay next to the error message.
        properties.removeAllViews();
        try {
            if (selected == null) {
                editor.message(EngineStrings.get(R.string.inspector_pick_hint));
            } else {
                editor.show(selected, section);
            }
        } catch (RuntimeException e) {
            properties.removeAllViews();
            editor.message(EngineStrings.get(R.string.inspector_read_view_failed));
            VLog.w("ViewInspector", "Could not read guest view", e);
        }
        ViewGroup.LayoutParams scrollParams = scroll.getLayoutParams();
        // With no selection the list wraps its short hint. With one, it gets the fixed height. The
        // panel is re-shown only when the height actually changes.
        int scrollHeight = selected == null ? ViewGroup.LayoutParams.WRAP_CONTENT
                : propertyListHeight;
        if (scrollParams.height != scrollHeight) {
            scrollParams.height = scrollHeight;
            scroll.setLayoutParams(scrollParams);
            // Re-show the panel so the window picks up the new list height.
            window.show(panel, dp(PANEL_WIDTH));
        }
        updateOutline();
    }

    private void changeSection(ViewInspectorProperties.Section value) {
        if (section == value) {
            return;
        }
        section = value;
        scroll.scrollTo(0, 0);
        refresh();
    }

    /**
     * Returns null when the parent is the root or is not a View, such as the view hierarchy's own
     * top, so selectParent cannot climb to or past the root.
     */
    private View parentOfSelection() {
        if (selected == null) {
            return null;
        }
        return selected.getParent() instanceof View && selected.getParent() != root
                ? (View) selected.getParent() : null;
    }

    private void selectParent() {
        View parent = parentOfSelection();
        if (parent == null) {
            return;
        }
        selected = parent;
        scroll.scrollTo(0, 0);
        refresh();
    }

    private void undo() {
        editor.undo();
    }

    /**
     * refresh runs only after a successful save so the save and restore buttons reflect the new
     * pending state. A failure leaves the panel as it was.
     */
    private void saveChanges() {
        try {
            layout.save();
            toast(EngineStrings.get(R.string.inspector_saved));
            refresh();
        } catch (IOException e) {
            VLog.w("ViewInspector", "Could not save properties", e);
            toast(EngineStrings.get(R.string.inspector_save_failed));
        }
    }

    private void confirmRestore() {
        // The editor asks the user to confirm and only then runs restoreChanges.
        editor.confirmRestore(this::restoreChanges);
    }

    private void restoreChanges() {
        try {
            layout.restore();
            // After a restore the undo history is emptied so undo no longer offers edits made
            // before the restore.
            editor.clearUndo();
            toast(EngineStrings.get(R.string.inspector_restored));
            refresh();
        } catch (IOException e) {
            VLog.w("ViewInspector", "Could not restore properties", e);
            toast(EngineStrings.get(R.string.inspector_restore_failed));
        }
    }

    private void toast(String text) {
        Toast.makeText(panel.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called directly and as the pre-draw listener, so it always returns true to let the frame
     * draw. The selection's global rect is made root-relative by subtracting the root's global
     * origin. For example, (100,300)-(200,350) with origin (0,120) becomes (100,180)-(200,230).
     */
    private boolean updateOutline() {
        if (selected == null || targetPicker.getParent() != null
                || !selected.isShown() || selected.getAlpha() == 0f
                || !selected.getGlobalVisibleRect(outlineBounds)
                || !root.getGlobalVisibleRect(rootBounds, rootOrigin)) {
            clearOutline();
            return true;
        }
        outlineBounds.offset(-rootOrigin.x, -rootOrigin.y);
        // The drawable is touched only when its bounds change, which avoids overlay work on every
        // frame where nothing moved.
        if (!outlineBounds.equals(outline.getBounds())) {
            outline.setBounds(outlineBounds);
            root.getOverlay().add(outline);
        }
        return true;
    }

    private void clearOutline() {
        // Empty bounds mean the outline is not on the overlay. Zeroing them on removal lets the
        // next updateOutline see a change and add it again.
        if (outline.getBounds().isEmpty()) {
            return;
        }
        root.getOverlay().remove(outline);
        outline.setBounds(0, 0, 0, 0);
    }

    private int dp(int dipValue) {
        // Rounds to the nearest pixel. For example, a density of 2.75 turns 8dp into 22px.
        return Math.round(density * dipValue);
    }
}
