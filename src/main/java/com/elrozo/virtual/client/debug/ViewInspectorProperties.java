/*
 * Builds the property rows of a view inspector panel and applies the user's edits to the selected
 * guest view, keeping a bounded undo history. show adds summary messages to the rows layout and
 * then hands the chosen section to ViewInspectorAttributes; choice and field each add one tappable
 * row for a property. Tapping a row opens a modal AlertDialog through open, which tracks at most
 * one dialog and switches the floating window's modal state on and off. Accepted values go through
 * apply, which checks again that the view is still selected and attached, writes the value,
 * records an undo closure and runs refresh. trackSelection must be called whenever the selection
 * changes, so that the history belongs to a single view.
 */
package com.elrozo.virtual.client.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.InsetDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elrozo.virtual.R;
import com.elrozo.virtual.helper.utils.VLog;

import java.util.ArrayDeque;
import java.util.Objects;

final class ViewInspectorProperties {
    /**
     * Cap on the undo history. When it is full, the oldest entry is dropped before a new one is
     * added, so no more than 20 steps can be undone.
     */
    private static final int MAX_UNDO = 20;
    /**
     * Tint for the picker's check marks. A checked item gets the accent color and anything else
     * the secondary color. The empty state set must come last because the first matching set wins.
     */
    private static final ColorStateList CHOICE_COLOR = new ColorStateList(
            new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
            new int[]{ViewInspectorStyle.ACCENT, ViewInspectorStyle.SECONDARY});

    private final Context context;
    private final LinearLayout rows;
    private final ViewInspectorLayout layout;
    private final GuestFloatingWindow window;
    private final Selection selection;
    private final Runnable refresh;
    /**
     * Restore closures with the newest last; each one sets a property back to the value it had
     * before one edit. They are valid only while historyTarget is still the selected view.
     */
    private final ArrayDeque<Runnable> history = new ArrayDeque<>();
    /**
     * The single dialog currently opened through open, or null. Its dismiss listener clears this
     * field.
     */
    private AlertDialog dialog;
    /**
     * The view that the history entries belong to. Edits to any other view are not recorded.
     */
    private View historyTarget;

    ViewInspectorProperties(Context context, LinearLayout rows, ViewInspectorLayout layout,
                            GuestFloatingWindow window, Selection selection, Runnable refresh) {
        this.context = context;
        this.rows = rows;
        this.layout = layout;
        this.window = window;
        this.selection = selection;
        this.refresh = refresh;
    }

    /**
     * Adds a message with the class name, resource name and pixel size, adds a warning when the
     * layout cannot save edits to this view, and then builds the rows for the requested section.
     */
    void show(View view, Section section) {
        message(EngineStrings.get(R.string.inspector_view_summary, view.getClass().getName(),
                resourceName(view), view.getWidth(), view.getHeight()));
        if (!layout.canSave(view)) {
            message(EngineStrings.get(R.string.inspector_unstable_view));
        }
        new ViewInspectorAttributes(this, view, layout).show(section);
    }

    /**
     * Clears the history only when the target actually changes. Calling this again for the same
     * view keeps its undo steps, so refreshing the panel loses nothing.
     */
    void trackSelection(View view) {
        if (historyTarget != view) {
            historyTarget = view;
            history.clear();
        }
    }

    /**
     * Undo is refused once the selection has moved to another view, so restore closures never run
     * against a view they were not recorded for.
     */
    boolean canUndo() {
        return !history.isEmpty() && historyTarget == selection.get();
    }

    void undo() {
        if (!canUndo()) {
            return;
        }
        try {
            // If the view has been detached or deselected, isCurrent shows a toast and the entry
            // is kept.
            if (isCurrent(historyTarget)) {
                Runnable restore = history.getLast();
                restore.run();
                // The entry is removed only if the restore left it as the last entry. If running
                // it cleared the history, removeLast on the empty deque would throw, and if it
                // added an entry, the wrong one would be dropped.
                if (history.peekLast() == restore) {
                    history.removeLast();
                }
            }
        } catch (RuntimeException t) {
            // A failed restore keeps its entry, and refresh still runs below.
            reportEditError(t);
        }
        refresh.run();
    }

    /**
     * Appends a rounded, padded information box to the end of rows, with 12dp margins on the sides
     * and top and 4dp below.
     */
    void message(String text) {
        TextView message = new TextView(context);
        message.setTextColor(ViewInspectorStyle.TEXT);
        message.setTextSize(13);
        message.setLineSpacing(ViewInspectorStyle.dp(context, 3), 1f);
        message.setBackground(ViewInspectorStyle.surface(context, ViewInspectorStyle.MINT_LIGHT, 4));
        int padding = ViewInspectorStyle.dp(context, 12);
        message.setPaddingRelative(padding, padding, padding, padding);
        message.setText(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, padding, padding, ViewInspectorStyle.dp(context, 4));
        rows.addView(message, params);
    }

    /**
     * Only dismisses. The listener installed in open clears the field and the modal state.
     */
    void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The action runs only on the positive button; cancel just closes the dialog.
     */
    void confirmRestore(Runnable action) {
        AlertDialog confirmation = dialogBuilder(EngineStrings.get(R.string.inspector_restore_title))
                .setMessage(EngineStrings.get(R.string.inspector_restore_confirmation))
                .setNegativeButton(EngineStrings.get(R.string.common_cancel), null)
                .setPositiveButton(EngineStrings.get(R.string.inspector_restore_action),
                        (ignored, which) -> action.run())
                .create();
        open(confirmation);
    }

    /**
     * historyTarget is kept, so later edits to the same view are still recorded.
     */
    void clearUndo() {
        history.clear();
    }

    <T> void choice(View view, String title, String[] labels, T[] values,
                    Read<T> read, Edit<T> edit) {
        // labels and values are parallel arrays. The row shows the label whose value equals the
        // current one, or the custom text when the value is not in the list. For example, values
        // {0, 4, 8} with a current value of 4 give index 1, so labels[1] is shown.
        int currentIndex = indexOf(values, read.get());
        row(title, currentIndex < 0 ? EngineStrings.get(R.string.inspector_custom)
                : labels[currentIndex], () -> {
            // Looked up again on tap because the value may have changed since the row was built. A
            // result of -1 leaves no item checked.
            int selected = indexOf(values, read.get());
            AlertDialog.Builder builder = dialogBuilder(title);
            ListAdapter adapter = new ArrayAdapter<String>(builder.getContext(),
                    android.R.layout.select_dialog_singlechoice, labels) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The cast depends on the platform's single-choice layout producing a
                    // CheckedTextView.
                    CheckedTextView item = (CheckedTextView) super.getView(position, convertView, parent);
                    item.setTextColor(ViewInspectorStyle.TEXT);
                    item.setTextSize(16);
                    item.setMinimumHeight(ViewInspectorStyle.dp(context, 52));
                    item.setPaddingRelative(ViewInspectorStyle.dp(context, 24),
                            ViewInspectorStyle.dp(context, 4),
                            ViewInspectorStyle.dp(context, 24),
                            ViewInspectorStyle.dp(context, 4));
                    item.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    item.setCheckMarkTintList(CHOICE_COLOR);
                    return item;
                }
            };
            // Picking an item applies it at once and closes the picker; there is no confirm
            // button.
            AlertDialog picker = builder.setSingleChoiceItems(adapter, selected, (dialog, which) -> {
                try {
                    apply(view, read, edit, values[which]);
                } catch (RuntimeException t) {
                    reportEditError(t);
                }
                dialog.dismiss();
            }).setNegativeButton(EngineStrings.get(R.string.common_cancel), null).create();
            open(picker);
        });
    }

    <T> void field(View view, String title, String hint, int inputType, Read<T> read,
                   Edit<T> edit, Format<T> format, Parse<T> parse) {
        // The row's subtitle is the current value passed through format.
        row(title, format.format(read.get()), () -> {
            // Text that is left unchanged skips parse and apply, so merely confirming the dialog
            // adds no undo entry.
            String original = format.format(read.get());
            AlertDialog.Builder builder = dialogBuilder(title);
            EditText input = new EditText(builder.getContext());
            input.setInputType(inputType);
            input.setHint(hint);
            input.setText(original);
            input.setTextColor(ViewInspectorStyle.TEXT);
            input.setHintTextColor(ViewInspectorStyle.SECONDARY);
            input.setHighlightColor(ViewInspectorStyle.MINT);
            input.setBackgroundTintList(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_focused}, new int[0]},
                    new int[]{ViewInspectorStyle.ACCENT, ViewInspectorStyle.SECONDARY}));
            input.setMaxLines(5);
            input.setSelectAllOnFocus(true);
            FrameLayout content = new FrameLayout(builder.getContext());
            content.setPaddingRelative(ViewInspectorStyle.dp(context, 24),
                    ViewInspectorStyle.dp(context, 8), ViewInspectorStyle.dp(context, 24),
                    ViewInspectorStyle.dp(context, 8));
            content.addView(input, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The positive button is created with no listener and is wired up only after open has
            // shown the dialog. getButton returns the button only after show, and wiring it this
            // way stops the dialog from closing automatically on input that is not valid.
            AlertDialog editor = builder.setView(content)
                    .setNegativeButton(EngineStrings.get(R.string.common_cancel), null)
                    .setPositiveButton(EngineStrings.get(R.string.common_confirm), null)
                    .create();
            open(editor);
            editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
                try {
                    String value = input.getText().toString();
                    if (!original.equals(value)) {
                        apply(view, read, edit, parse.parse(value));
                    }
                    editor.dismiss();
                } catch (IllegalArgumentException invalid) {
                    input.setError(EngineStrings.get(R.string.inspector_invalid_value, hint));
                } catch (RuntimeException t) {
                    reportEditError(t);
                    editor.dismiss();
                }
            });
        });
    }

    /**
     * The label is the title plus an optional second line showing the value in a smaller secondary
     * color. Line breaks in the value become spaces so that the two-line limit holds, and a 1dp
     * divider inset by 16dp follows each row.
     */
    private void row(String title, String value, Runnable action) {
        SpannableStringBuilder label = new SpannableStringBuilder(title);
        if (!TextUtils.isEmpty(value)) {
            label.append('\n');
            int start = label.length();
            label.append(value.replace('\n', ' ').replace('\r', ' '));
            label.setSpan(new ForegroundColorSpan(ViewInspectorStyle.SECONDARY), start,
                    label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            label.setSpan(new RelativeSizeSpan(0.86f), start, label.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Exceptions from the action, including a failed dialog show, are reported with a toast
        // instead of reaching the click handler.
        Button row = ViewInspectorStyle.button(context, label, () -> {
            try {
                action.run();
            } catch (RuntimeException t) {
                reportEditError(t);
            }
        });
        row.setTextColor(ViewInspectorStyle.TEXT);
        row.setTextSize(14);
        row.setTypeface(Typeface.DEFAULT);
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        row.setMaxLines(2);
        row.setMinimumHeight(ViewInspectorStyle.dp(context, 56));
        row.setPaddingRelative(ViewInspectorStyle.dp(context, 16), ViewInspectorStyle.dp(context, 6),
                ViewInspectorStyle.dp(context, 16), ViewInspectorStyle.dp(context, 6));
        row.setEllipsize(TextUtils.TruncateAt.END);
        rows.addView(row);
        View divider = new View(context);
        divider.setBackgroundColor(ViewInspectorStyle.DIVIDER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewInspectorStyle.dp(context, 1));
        params.setMargins(ViewInspectorStyle.dp(context, 16), 0,
                ViewInspectorStyle.dp(context, 16), 0);
        rows.addView(divider, params);
    }

    /**
     * The previous dialog is dismissed first, so only one is ever tracked. Its dismiss listener
     * checks identity, so when it runs after the new dialog has been assigned it cannot clear the
     * new dialog's state.
     */
    private void open(AlertDialog dialog) {
        dismiss();
        this.dialog = dialog;
        window.setModalOpen(true);
        dialog.setOnDismissListener(ignored -> {
            if (this.dialog == dialog) {
                this.dialog = null;
                window.setModalOpen(false);
            }
        });
        try {
            // Secure flagging is copied from the floating window and must be set before show for
            // it to take effect on this window.
            if (window.isSecure() && dialog.getWindow() != null) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            dialog.show();
        } catch (RuntimeException t) {
            this.dialog = null;
            window.setModalOpen(false);
            throw t;
        }
        // These steps come after show because the dialog's buttons are not available before it is
        // shown.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new InsetDrawable(
                    ViewInspectorStyle.surface(context, ViewInspectorStyle.SURFACE, 8),
                    ViewInspectorStyle.dp(context, 12), ViewInspectorStyle.dp(context, 8),
                    ViewInspectorStyle.dp(context, 12), ViewInspectorStyle.dp(context, 8)));
        }
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            Button actionButton = dialog.getButton(button);
            if (actionButton != null) {
                actionButton.setTextColor(ViewInspectorStyle.ACCENT);
                actionButton.setAllCaps(false);
            }
        }
    }

    private AlertDialog.Builder dialogBuilder(String title) {
        return new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(title);
    }

    /**
     * Writes only when the view is still current and the value differs. The undo entry is recorded
     * only when the history belongs to this view and it is still selected. For example, a previous
     * value of 8 and a new value of 16 call edit(16) and push a closure that calls edit(8).
     * refresh runs even when nothing changed.
     */
    private <T> void apply(View view, Read<T> read, Edit<T> edit, T value) {
        if (isCurrent(view)) {
            T previous = read.get();
            if (!Objects.equals(previous, value)) {
                edit.apply(value);
                if (historyTarget == view && selection.get() == view) {
                    if (history.size() == MAX_UNDO) {
                        history.removeFirst();
                    }
                    history.addLast(() -> edit.apply(previous));
                }
            }
        }
        refresh.run();
    }

    /**
     * A null, deselected or detached view produces a toast and false.
     */
    private boolean isCurrent(View view) {
        if (view == null || view != selection.get() || !view.isAttachedToWindow()) {
            Toast.makeText(context, EngineStrings.get(R.string.inspector_view_gone),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Returns the first index whose element equals value (null matches null), or -1 if there is
     * none.
     */
    private static <T> int indexOf(T[] values, T value) {
        for (int i = 0; i < values.length; i++) {
            if (Objects.equals(values[i], value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Trims the text and parses it; NumberFormatException signals text that does not parse. The
     * range is inclusive, and NaN fails both comparisons, so it is rejected. For example, "1.5"
     * with min 0 and max 2 returns 1.5.
     */
    static float decimal(String value, float min, float max) {
        float result = Float.parseFloat(value.trim());
        if (result >= min && result <= max) {
            return result;
        }
        throw new IllegalArgumentException("Value out of range");
    }

    /**
     * The layout keywords map to their constants; anything else must be an integer from 0 to 16384
     * inclusive. For example, " 120 " returns 120, and "-5" throws.
     */
    static int layoutSize(String value) {
        String input = value.trim();
        if ("wrap_content".equals(input)) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if ("match_parent".equals(input)) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
        int result = Integer.parseInt(input);
        if (result >= 0 && result <= 16_384) {
            return result;
        }
        throw new IllegalArgumentException("Size out of range");
    }

    /**
     * A "dp" or "sp" suffix selects that unit; "px" or no suffix means pixels. The range is
     * checked on the converted pixel value, so "8dp" at density 2 becomes 16 before it is compared
     * with min and max.
     */
    static float length(String value, DisplayMetrics metrics, float min, float max) {
        String input = value.trim();
        int unit = TypedValue.COMPLEX_UNIT_PX;
        if (input.endsWith("dp")) {
            unit = TypedValue.COMPLEX_UNIT_DIP;
        } else if (input.endsWith("sp")) {
            unit = TypedValue.COMPLEX_UNIT_SP;
        }
        // Strip the two-letter unit suffix when one is present.
        String number = unit != TypedValue.COMPLEX_UNIT_PX || input.endsWith("px")
                ? input.substring(0, input.length() - 2).trim() : input;
        float result = TypedValue.applyDimension(unit, Float.parseFloat(number), metrics);
        if (result >= min && result <= max) {
            return result;
        }
        throw new IllegalArgumentException("Length out of range");
    }

    /**
     * A view without an id shows the no-id text. An id that has no resource entry is shown in
     * hexadecimal instead of failing.
     */
    private static String resourceName(View view) {
        if (view.getId() == View.NO_ID) {
            return EngineStrings.get(R.string.inspector_no_id);
        }
        try {
            return view.getResources().getResourceName(view.getId());
        } catch (Resources.NotFoundException ignored) {
            return "0x" + Integer.toHexString(view.getId());
        }
    }

    /**
     * Logs the exception with its stack trace and shows a short toast; nothing is rethrown.
     */
    private void reportEditError(RuntimeException t) {
        VLog.w("ViewInspector", "Could not edit guest view", t);
        Toast.makeText(context, EngineStrings.get(R.string.inspector_edit_failed),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Read returns the property's current value, and Edit writes a new one; the undo history calls
     * Edit with the old value.
     */
    interface Read<T> { T get(); }
    interface Edit<T> { void apply(T value); }
    interface Format<T> { String format(T value); }
    /**
     * Parse rejects text by throwing IllegalArgumentException, which field shows as an inline
     * error.
     */
    interface Parse<T> { T parse(String text); }
    /**
     * Supplies whichever view is selected at the moment of the call; it is checked before every
     * write and undo.
     */
    interface Selection { View get(); }

    /**
     * Each section holds a string resource id and resolves its label only when label is called.
     */
    enum Section {
        BASIC(R.string.inspector_section_basic),
        LAYOUT(R.string.inspector_section_layout),
        APPEARANCE(R.string.inspector_section_appearance),
        CONTENT(R.string.inspector_section_content);

        private final int labelId;
        Section(int labelId) { this.labelId = labelId; }
        String label() { return EngineStrings.get(labelId); }
    }
}
