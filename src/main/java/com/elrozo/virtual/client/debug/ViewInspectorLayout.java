/*
 * Tracks property edits made on views under a root, keyed by the view's path locator. pending
 * holds unsaved changes, saved mirrors the file's contents and originals records each property's
 * value from before the first edit so it can be restored. A global layout listener re-applies
 * saved values to views found by locator, once per attachment, through ViewInspectorAttributes.
 * save() merges pending into the file and re-applies. restore() clears the file and writes the
 * recorded originals back onto attached views.
 */
package com.elrozo.virtual.client.debug;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.elrozo.virtual.helper.utils.VLog;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/** Coordinates saved view properties with the dynamic view-tree layout lifecycle. */
final class ViewInspectorLayout {
    private static final String TAG = "ViewInspectorLayout";

    private static final class Original {
        final String value;
        final Runnable restore;

        Original(String value, Runnable restore) {
            this.value = value;
            this.restore = restore;
        }
    }

    private final ViewGroup root;
    private final ViewInspectorLayoutFile file;
    /**
     * Locator to property name to value to persist; a null value means removing the saved entry.
     */
    private final Map<String, Map<String, String>> pending = new LinkedHashMap<>();
    /**
     * Keyed by view identity. Holds the value from before the first edit of each property, until
     * restore; a view that detaches and comes back keeps it.
     */
    private final Map<View, Map<String, Original>> originals = new IdentityHashMap<>();
    /**
     * Records which locator was last applied to each view, so later layout passes skip it; save,
     * restore and a view's detachment clear it.
     */
    private final Map<View, String> appliedLocators = new IdentityHashMap<>();
    private final ViewTreeObserver.OnGlobalLayoutListener listener = this::applySaved;
    private JSONObject saved = new JSONObject();
    /**
     * Lets canRestore() offer a restore even when nothing was read, so an unreadable file can
     * still be cleared.
     */
    private boolean loadFailed;

    ViewInspectorLayout(ViewGroup root, ViewInspectorLayoutFile file) {
        this.root = root;
        this.file = file;
        try {
            saved = file.load();
        } catch (IOException e) {
            loadFailed = true;
            VLog.w(TAG, "Could not read saved layout", e);
        }
        root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    void close() {
        root.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    boolean hasPending() {
        return !pending.isEmpty();
    }

    boolean canRestore() {
        return hasPending() || saved.length() > 0 || loadFailed;
    }

    boolean canSave(View view) {
        return ViewInspectorViewPath.from(root, view) != null;
    }

    void save() throws IOException {
        // The file returns its merged contents, so saved also holds entries that were already in
        // the file.
        saved = file.save(pending);
        pending.clear();
        // Emptied so applySaved() re-applies every locator against the new contents.
        appliedLocators.clear();
        loadFailed = false;
        applySaved();
    }

    void restore() throws IOException {
        file.clear();
        saved = new JSONObject();
        pending.clear();
        appliedLocators.clear();
        loadFailed = false;
        for (Map.Entry<View, Map<String, Original>> entry : originals.entrySet()) {
            // Detached views are not written back, but their originals are still dropped below.
            if (!entry.getKey().isAttachedToWindow()) continue;
            for (Original original : entry.getValue().values()) {
                try {
                    original.restore.run();
                } catch (RuntimeException e) {
                    VLog.w(TAG, "Could not restore a view property", e);
                }
            }
        }
        originals.clear();
    }

    <T> void edit(View view, String name, ViewInspectorProperties.Read<T> read,
            ViewInspectorProperties.Edit<T> write, ViewInspectorProperties.Format<T> format, T value) {
        String locator = ViewInspectorViewPath.from(root, view);
        // A view with no locator is changed live but never tracked or saved.
        if (locator == null) {
            write.apply(value);
            return;
        }
        Original original = apply(view, name, read, write, format, value);
        JSONObject savedAttributes = saved.optJSONObject(locator);
        String savedValue = savedAttributes == null ? null : savedAttributes.optString(name, null);
        String currentValue = format.format(value);
        // Null when the new value equals the original, meaning the saved entry should be removed.
        // Example: original "0", set to "12", gives "12"; set back to "0", it gives null, and with
        // no saved entry that matches below and drops the pending edit.
        String newSavedValue = original.value.equals(currentValue) ? null : currentValue;
        if (Objects.equals(savedValue, newSavedValue)) {
            Map<String, String> attributes = pending.get(locator);
            if (attributes != null) {
                attributes.remove(name);
                if (attributes.isEmpty()) pending.remove(locator);
            }
        } else {
            Map<String, String> attributes = pending.get(locator);
            if (attributes == null) {
                attributes = new LinkedHashMap<>();
                pending.put(locator, attributes);
            }
            attributes.put(name, newSavedValue);
        }
    }

    <T> void applyStored(View view, String name, ViewInspectorProperties.Read<T> read,
            ViewInspectorProperties.Edit<T> write, ViewInspectorProperties.Format<T> format, T value) {
        Map<String, String> edits = pending.get(ViewInspectorViewPath.from(root, view));
        // A property edited since the last save keeps its live value.
        if (edits != null && edits.containsKey(name)) return;
        apply(view, name, read, write, format, value);
    }

    void applySaved() {
        // Detached views lose their applied mark so they are filled again when they return.
        for (View view : originals.keySet()) {
            // A detached view keeps its originals, and gets the saved values again when it
            // comes back.
            if (!view.isAttachedToWindow()) {
                appliedLocators.remove(view);
            }
        }
        Iterator<String> locators = saved.keys();
        while (locators.hasNext()) {
            String locator = locators.next();
            try {
                View view = ViewInspectorViewPath.find(root, locator);
                if (view == null || !view.isAttachedToWindow() || locator.equals(appliedLocators.get(view))) {
                    continue;
                }
                new ViewInspectorAttributes(this, view, saved.getJSONObject(locator)).applySavedProperties();
                // Marked as applied only when a property was actually written through apply();
                // otherwise the next layout pass tries again.
                if (originals.containsKey(view)) appliedLocators.put(view, locator);
            } catch (JSONException | RuntimeException e) {
                // A failing locator is logged and the rest still apply.
                VLog.w(TAG, "Could not apply saved layout", e);
            }
        }
    }

    private <T> Original apply(View view, String name, ViewInspectorProperties.Read<T> read,
            ViewInspectorProperties.Edit<T> write, ViewInspectorProperties.Format<T> format, T value) {
        // Read before writing, so the captured value is the one from before this edit.
        T before = read.get();
        String beforeValue = format.format(before);
        write.apply(value);
        Map<String, Original> viewOriginals = originals.get(view);
        if (viewOriginals == null) {
            viewOriginals = new LinkedHashMap<>();
            originals.put(view, viewOriginals);
        }
        Original original = viewOriginals.get(name);
        // Only the first edit records an original, so restore returns to the value from before any
        // edit.
        if (original == null) {
            original = new Original(beforeValue, () -> write.apply(before));
            viewOriginals.put(name, original);
        }
        return original;
    }
}
