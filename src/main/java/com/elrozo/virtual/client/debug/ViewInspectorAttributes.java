/*
 * Builds the editable property list for one Android View and either offers each property to a live
 * editor or replays saved values onto the view. Each property has a key, a label, read and write
 * accessors, and a format/parse pair that turns the value into text and back. With an editor,
 * every field and choice is registered with it, and each edit goes through layout.edit under the
 * property key. Without one, the saved JSON object is looked up by the same keys, and each parsed
 * value goes through layout.applyStored. The show methods group properties into sections, and the
 * small builders below specialize field and choice with hints, input types, ranges and parsers.
 */
package com.elrozo.virtual.client.debug;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrozo.virtual.R;
import com.elrozo.virtual.helper.utils.VLog;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class ViewInspectorAttributes {
	/**
	 * Nine gravities in a 3x3 grid, from top-start to bottom-end, matched by index with
	 * ALIGNMENT_LABELS, so the two arrays must keep the same order and length. A saved alignment
	 * is the decimal form of one of these Integers.
	 */
	private static final Integer[] ALIGNMENT_VALUES = {
			Gravity.TOP | Gravity.START,
			Gravity.TOP | Gravity.CENTER_HORIZONTAL,
			Gravity.TOP | Gravity.END,
			Gravity.CENTER_VERTICAL | Gravity.START,
			Gravity.CENTER,
			Gravity.CENTER_VERTICAL | Gravity.END,
			Gravity.BOTTOM | Gravity.START,
			Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
			Gravity.BOTTOM | Gravity.END};
	private static final int[] ALIGNMENT_LABELS = {
			R.string.inspector_align_top_start,
			R.string.inspector_align_top_center,
			R.string.inspector_align_top_end,
			R.string.inspector_align_middle_start,
			R.string.inspector_align_center,
			R.string.inspector_align_middle_end,
			R.string.inspector_align_bottom_start,
			R.string.inspector_align_bottom_center,
			R.string.inspector_align_bottom_end};
	/**
	 * Upper pixel bound for padding, minimum sizes, margins, translations and dp/px width or
	 * height entries; margins and translations also use its negative as their lower bound.
	 */
	private static final int MAX_LENGTH = 16384;
	/**
	 * Plain text input type for fields whose text carries units or keywords such as "px", "none"
	 * or "unlimited", which a numeric keyboard could not enter.
	 */
	private static final int TEXT = InputType.TYPE_CLASS_TEXT;

	/**
	 * Null when built from saved data; field and choice test it first, so saved is only read when
	 * editor is null.
	 */
	private final ViewInspectorProperties editor;
	private final View target;
	private final ViewInspectorLayout layout;
	private final JSONObject saved;
	/**
	 * Taken from the target's resources and passed to ViewInspectorProperties.length, which parses
	 * entered lengths.
	 */
	private final DisplayMetrics metrics;

	ViewInspectorAttributes(ViewInspectorProperties editor,
							View target,
							ViewInspectorLayout layout) {
		this(editor, target, layout, null);
	}

	ViewInspectorAttributes(ViewInspectorLayout layout,
							View target,
							JSONObject saved) {
		this(null, target, layout, saved);
	}

	private ViewInspectorAttributes(ViewInspectorProperties editor,
									View target,
									ViewInspectorLayout layout,
									JSONObject saved) {
		this.editor = editor;
		this.target = target;
		this.layout = layout;
		this.saved = saved;
		metrics = target.getResources().getDisplayMetrics();
	}

	/**
	 * Meant for an instance built with the saved constructor: running every section makes each
	 * property whose key is present in saved get parsed and applied. In this mode showContent
	 * sends no message, because editor is null.
	 */
	void applySavedProperties() {
		showLayout();
		showAppearance();
		showContent();
		showBasic();
	}

	/**
	 * Registers one section's properties with the editor; a section not listed here adds nothing.
	 */
	void show(ViewInspectorProperties.Section section) {
		switch (section) {
			case BASIC:
				showBasic();
				break;
			case LAYOUT:
				showLayout();
				break;
			case APPEARANCE:
				showAppearance();
				break;
			case CONTENT:
				showContent();
				break;
		}
	}

	/**
	 * Visibility is offered as a three-way choice, so a saved visibility is the decimal value of
	 * VISIBLE, INVISIBLE or GONE.
	 */
	private void showBasic() {
		choice("visibility", EngineStrings.get(R.string.inspector_prop_visible), new String[]{
						EngineStrings.get(R.string.inspector_prop_shown),
						EngineStrings.get(R.string.inspector_prop_invisible),
						EngineStrings.get(R.string.inspector_prop_gone)},
				new Integer[]{View.VISIBLE, View.INVISIBLE, View.GONE},
				target::getVisibility,
				target::setVisibility);
		toggle("enabled", EngineStrings.get(R.string.inspector_prop_interact_enabled),
				target::isEnabled, target::setEnabled);
		toggle("clickable", EngineStrings.get(R.string.inspector_prop_clickable),
				target::isClickable, target::setClickable);
		toggle("longClickable", EngineStrings.get(R.string.inspector_prop_long_clickable),
				target::isLongClickable, target::setLongClickable);
		string("description", EngineStrings.get(R.string.inspector_prop_content_description),
				target::getContentDescription, target::setContentDescription);
	}

	/**
	 * Each lambda re-reads getLayoutParams when it runs instead of capturing params, so reads and
	 * writes act on the view's current params object. Writing back through setLayoutParams makes
	 * the change take effect.
	 */
	private void showLayout() {
		ViewGroup.LayoutParams params = target.getLayoutParams();
		if (params != null) {
			dimension("width", EngineStrings.get(R.string.inspector_prop_width),
					() -> target.getLayoutParams().width, value -> {
						ViewGroup.LayoutParams current = target.getLayoutParams();
						current.width = value;
						target.setLayoutParams(current);
					});
			dimension("height", EngineStrings.get(R.string.inspector_prop_height),
					() -> target.getLayoutParams().height, value -> {
						ViewGroup.LayoutParams current = target.getLayoutParams();
						current.height = value;
						target.setLayoutParams(current);
					});
		}
		// Minimum sizes and padding accept 0 to MAX_LENGTH pixels. Each padding writer reads the
		// other three sides at write time, so only the edited edge changes.
		pixels("minWidth", EngineStrings.get(R.string.inspector_prop_min_width),
				0, target::getMinimumWidth, target::setMinimumWidth);
		pixels("minHeight", EngineStrings.get(R.string.inspector_prop_min_height),
				0, target::getMinimumHeight, target::setMinimumHeight);
		pixels("paddingStart", EngineStrings.get(R.string.inspector_prop_padding_start),
				0, target::getPaddingStart,
				value -> setPadding(value, target.getPaddingTop(),
						target.getPaddingEnd(), target.getPaddingBottom()));
		pixels("paddingTop", EngineStrings.get(R.string.inspector_prop_padding_top),
				0, target::getPaddingTop,
				value -> setPadding(target.getPaddingStart(), value,
						target.getPaddingEnd(), target.getPaddingBottom()));
		pixels("paddingEnd", EngineStrings.get(R.string.inspector_prop_padding_end),
				0, target::getPaddingEnd,
				value -> setPadding(target.getPaddingStart(), target.getPaddingTop(),
						value, target.getPaddingBottom()));
		pixels("paddingBottom", EngineStrings.get(R.string.inspector_prop_padding_bottom),
				0, target::getPaddingBottom,
				value -> setPadding(target.getPaddingStart(), target.getPaddingTop(),
						target.getPaddingEnd(), value));
		// Margins are offered only for margin-capable params, and the relative flag decides
		// whether start/end or left/right keys are used.
		if (params instanceof ViewGroup.MarginLayoutParams) {
			margins(((ViewGroup.MarginLayoutParams) params).isMarginRelative());
		}
		// Weight and parent gravity depend on the parent's params class. The linear and frame
		// gravities use different keys, so a saved value is applied only when the parent type
		// matches.
		if (params instanceof LinearLayout.LayoutParams) {
			field("weight", EngineStrings.get(R.string.inspector_prop_weight),
					EngineStrings.get(R.string.inspector_prop_weight_hint),
					InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
					() -> ((LinearLayout.LayoutParams) target.getLayoutParams()).weight,
					value -> {
						LinearLayout.LayoutParams current = (LinearLayout.LayoutParams)
								target.getLayoutParams();
						current.weight = value;
						target.setLayoutParams(current);
					},
					String::valueOf,
					value -> ViewInspectorProperties.decimal(value, 0, 100));
			choice("linearParentGravity",
					EngineStrings.get(R.string.inspector_prop_parent_alignment),
					EngineStrings.labels(ALIGNMENT_LABELS),
					ALIGNMENT_VALUES,
					() -> ((LinearLayout.LayoutParams) target.getLayoutParams()).gravity,
					value -> {
						LinearLayout.LayoutParams current = (LinearLayout.LayoutParams)
								target.getLayoutParams();
						current.gravity = value;
						target.setLayoutParams(current);
					});
		} else if (params instanceof FrameLayout.LayoutParams) {
			choice("frameParentGravity",
					EngineStrings.get(R.string.inspector_prop_parent_alignment),
					EngineStrings.labels(ALIGNMENT_LABELS),
					ALIGNMENT_VALUES,
					() -> ((FrameLayout.LayoutParams) target.getLayoutParams()).gravity,
					value -> {
						FrameLayout.LayoutParams current = (FrameLayout.LayoutParams)
								target.getLayoutParams();
						current.gravity = value;
						target.setLayoutParams(current);
					});
		}
		// Orientation applies only when the target itself is a LinearLayout. Child gravity also
		// needs API 24, where LinearLayout.getGravity was added.
		if (target instanceof LinearLayout) {
			LinearLayout linear = (LinearLayout) target;
			choice("orientation", EngineStrings.get(R.string.inspector_prop_orientation),
					new String[]{
							EngineStrings.get(R.string.inspector_prop_horizontal),
							EngineStrings.get(R.string.inspector_prop_vertical)},
					new Integer[]{LinearLayout.HORIZONTAL, LinearLayout.VERTICAL},
					linear::getOrientation, linear::setOrientation);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				choice("childGravity",
						EngineStrings.get(R.string.inspector_prop_child_alignment),
						EngineStrings.labels(ALIGNMENT_LABELS),
						ALIGNMENT_VALUES,
						linear::getGravity,
						linear::setGravity);
			}
		}
	}

	/**
	 * Alpha runs from 0 to 1, and scale from 0.01 to 10, so a scale of zero is never accepted.
	 */
	private void showAppearance() {
		number("alpha", EngineStrings.get(R.string.inspector_prop_alpha),
				0, 1, target::getAlpha, target::setAlpha);
		// Background text is either "none", which removes the background, or a color that
		// Color.parseColor accepts, such as "#FF0000", which becomes a ColorDrawable. Any other
		// text makes parseColor throw.
		field("background", EngineStrings.get(R.string.inspector_prop_background),
				EngineStrings.get(R.string.inspector_prop_background_hint), TEXT,
				target::getBackground, this::setBackground,
				ViewInspectorAttributes::backgroundValue,
				value -> "none".equalsIgnoreCase(value.trim()) ? null
						: new ColorDrawable(Color.parseColor(value.trim())));
		color("backgroundTint",
				EngineStrings.get(R.string.inspector_prop_background_tint),
				target::getBackgroundTintList,
				target::setBackgroundTintList,
				true);
		// Elevation and translations are length fields; translations allow from -MAX_LENGTH to
		// MAX_LENGTH.
		length("elevation", EngineStrings.get(R.string.inspector_prop_elevation),
				0, 400, target::getElevation, target::setElevation);
		length("translationX", EngineStrings.get(R.string.inspector_prop_translation_x),
				-MAX_LENGTH, MAX_LENGTH,
				target::getTranslationX, target::setTranslationX);
		length("translationY", EngineStrings.get(R.string.inspector_prop_translation_y),
				-MAX_LENGTH, MAX_LENGTH,
				target::getTranslationY, target::setTranslationY);
		number("rotation", EngineStrings.get(R.string.inspector_prop_rotation),
				-360, 360, target::getRotation, target::setRotation);
		number("scaleX", EngineStrings.get(R.string.inspector_prop_scale_x),
				0.01f, 10, target::getScaleX, target::setScaleX);
		number("scaleY", EngineStrings.get(R.string.inspector_prop_scale_y),
				0.01f, 10, target::getScaleY, target::setScaleY);
	}

	/**
	 * The shown flag decides whether the editor is told there are no content properties. The
	 * CompoundButton branch leaves it alone because CompoundButton is itself a TextView, so text()
	 * has already set it.
	 */
	private void showContent() {
		boolean shown = false;
		if (target instanceof TextView) {
			text((TextView) target);
			shown = true;
		}
		if (target instanceof CompoundButton) {
			CompoundButton button = (CompoundButton) target;
			toggle("checked", EngineStrings.get(R.string.inspector_prop_checked),
					button::isChecked, button::setChecked);
		}
		if (target instanceof ImageView) {
			image((ImageView) target);
			shown = true;
		}
		// Indeterminate bars have no meaningful progress and are skipped. The lower bound comes
		// from getMin on API 26 and above, and is 0 below that.
		if (target instanceof ProgressBar && !((ProgressBar) target).isIndeterminate()) {
			ProgressBar progress = (ProgressBar) target;
			int min = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? progress.getMin() : 0;
			integer("progress", EngineStrings.get(R.string.inspector_prop_progress),
					min, progress.getMax(),
					progress::getProgress, progress::setProgress);
			shown = true;
		}
		if (!shown && editor != null) {
			editor.message(EngineStrings.get(R.string.inspector_prop_no_content_properties));
		}
	}

	/**
	 * The text itself is hidden for EditText and for password-transformed views, but the hint is
	 * still offered.
	 */
	private void text(TextView text) {
		if (!(text instanceof EditText)
				&& !(text.getTransformationMethod() instanceof PasswordTransformationMethod)) {
			string("text", EngineStrings.get(R.string.inspector_prop_text),
					text::getText, text::setText);
		}
		string("hint", EngineStrings.get(R.string.inspector_prop_text_hint),
				text::getHint, text::setHint);
		// getTextSize returns pixels and the writer sets COMPLEX_UNIT_PX, so the value round-trips
		// in pixels; entries are limited to 1 to 500.
		field("textSize", EngineStrings.get(R.string.inspector_prop_text_size),
				EngineStrings.get(R.string.inspector_prop_text_size_hint), TEXT,
				text::getTextSize,
				value -> text.setTextSize(TypedValue.COMPLEX_UNIT_PX, value),
				ViewInspectorAttributes::asPixels,
				value -> ViewInspectorProperties.length(value, metrics, 1, 500));
		color("textColor", EngineStrings.get(R.string.inspector_prop_text_color),
				text::getTextColors, text::setTextColor, false);
		color("hintColor", EngineStrings.get(R.string.inspector_prop_text_hint_color),
				text::getHintTextColors, text::setHintTextColor, false);
		// A new style is applied on top of the view's current typeface; unknown style names throw
		// in fontStyle, so the entry is rejected.
		field("typeface", EngineStrings.get(R.string.inspector_prop_typeface),
				EngineStrings.get(R.string.inspector_prop_typeface_hint), TEXT,
				text::getTypeface,
				text::setTypeface,
				ViewInspectorAttributes::typefaceValue,
				value -> Typeface.create(text.getTypeface(), fontStyle(value)));
		choice("textGravity", EngineStrings.get(R.string.inspector_prop_text_gravity),
				EngineStrings.labels(ALIGNMENT_LABELS),
				ALIGNMENT_VALUES,
				text::getGravity,
				text::setGravity);
		// Offered only when the limit is a positive line count. Integer.MAX_VALUE is shown and
		// entered as "unlimited", and saved as its number, which is read back the same way.
		if (text.getMaxLines() > 0) {
			// wholeNumber restricts finite entries to 1 to 1000, so "0" or "2000" throws; only the
			// unlimited forms get past that range.
			field("maxLines", EngineStrings.get(R.string.inspector_prop_max_lines),
					EngineStrings.get(R.string.inspector_prop_max_lines_hint), TEXT,
					text::getMaxLines,
					text::setMaxLines,
					value -> value == Integer.MAX_VALUE ? "unlimited" : value.toString(),
					value -> "unlimited".equalsIgnoreCase(value.trim())
							|| String.valueOf(Integer.MAX_VALUE).equals(value.trim()) ? Integer.MAX_VALUE
							: wholeNumber(value, 1, 1000));
		}
		// The first option is null, meaning no ellipsis. String.valueOf turns it into "null", so a
		// saved "null" maps back to it in choice.
		choice("ellipsize", EngineStrings.get(R.string.inspector_prop_ellipsize),
				new String[]{
						EngineStrings.get(R.string.inspector_prop_ellipsize_none),
						EngineStrings.get(R.string.inspector_prop_ellipsize_start),
						EngineStrings.get(R.string.inspector_prop_ellipsize_middle),
						EngineStrings.get(R.string.inspector_prop_ellipsize_end)},
				new TextUtils.TruncateAt[]{null, TextUtils.TruncateAt.START,
						TextUtils.TruncateAt.MIDDLE, TextUtils.TruncateAt.END},
				text::getEllipsize,
				text::setEllipsize);
	}

	private void image(ImageView image) {
		// The eight labels follow the declaration order of ImageView.ScaleType (MATRIX through
		// CENTER_INSIDE), and a saved scale is an enum name such as "CENTER_CROP".
		choice("imageScale", EngineStrings.get(R.string.inspector_prop_image_scale),
				new String[]{
						EngineStrings.get(R.string.inspector_prop_image_matrix),
						EngineStrings.get(R.string.inspector_prop_image_fit_xy),
						EngineStrings.get(R.string.inspector_prop_image_fit_start),
						EngineStrings.get(R.string.inspector_prop_image_fit_center),
						EngineStrings.get(R.string.inspector_prop_image_fit_end),
						EngineStrings.get(R.string.inspector_prop_image_center),
						EngineStrings.get(R.string.inspector_prop_image_center_crop),
						EngineStrings.get(R.string.inspector_prop_image_center_inside)},
				ImageView.ScaleType.values(),
				image::getScaleType,
				image::setScaleType);
		// Image alpha is a whole number from 0 to 255.
		integer("imageAlpha", EngineStrings.get(R.string.inspector_prop_image_alpha),
				0, 255, image::getImageAlpha, image::setImageAlpha);
		color("imageTint", EngineStrings.get(R.string.inspector_prop_image_tint),
				image::getImageTintList, image::setImageTintList, true);
	}

	/**
	 * Takes start/end values and maps them to the view's padding mode. Relative padding is set
	 * directly. In RTL layout the start edge is on the right, so start=10 and end=4 become left=4
	 * and right=10.
	 */
	private void setPadding(int start, int top, int end, int bottom) {
		if (target.isPaddingRelative()) {
			target.setPaddingRelative(start, top, end, bottom);
			return;
		}
		if (target.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
			target.setPadding(end, top, start, bottom);
			return;
		}
		target.setPadding(start, top, end, bottom);
	}

	/**
	 * The four paddings are captured before the background changes, because View.setBackground can
	 * take the drawable's padding; restoring them afterwards keeps the edited padding.
	 */
	private void setBackground(Drawable background) {
		int start = target.getPaddingStart();
		int top = target.getPaddingTop();
		int end = target.getPaddingEnd();
		int bottom = target.getPaddingBottom();
		target.setBackground(background);
		setPadding(start, top, end, bottom);
	}

	/**
	 * The lower bound of -MAX_LENGTH allows negative margins. The relative flag is fixed when
	 * these properties are built, and each lambda fetches the params again through margins().
	 */
	private void margins(boolean relative) {
		pixels(relative ? "marginStart" : "marginLeft",
				EngineStrings.get(relative ? R.string.inspector_margin_start
						: R.string.inspector_margin_left), -MAX_LENGTH,
				() -> relative ? margins().getMarginStart() : margins().leftMargin,
				value -> {
					ViewGroup.MarginLayoutParams params = margins();
					if (relative) {
						params.setMarginStart(value);
					} else {
						params.leftMargin = value;
					}
					target.setLayoutParams(params);
				});
		pixels("marginTop", EngineStrings.get(R.string.inspector_prop_margin_top), -MAX_LENGTH,
				() -> margins().topMargin,
				value -> {
					ViewGroup.MarginLayoutParams params = margins();
					params.topMargin = value;
					target.setLayoutParams(params);
				});
		pixels(relative ? "marginEnd" : "marginRight",
				EngineStrings.get(relative ? R.string.inspector_margin_end
						: R.string.inspector_margin_right), -MAX_LENGTH,
				() -> relative ? margins().getMarginEnd() : margins().rightMargin,
				value -> {
					ViewGroup.MarginLayoutParams params = margins();
					if (relative) {
						params.setMarginEnd(value);
					} else {
						params.rightMargin = value;
					}
					target.setLayoutParams(params);
				});
		pixels("marginBottom", EngineStrings.get(R.string.inspector_prop_margin_bottom),
				-MAX_LENGTH, () -> margins().bottomMargin,
				value -> {
					ViewGroup.MarginLayoutParams params = margins();
					params.bottomMargin = value;
					target.setLayoutParams(params);
				});
	}

	/**
	 * This cast holds only while the params are still the margin-capable kind checked in
	 * showLayout.
	 */
	private ViewGroup.MarginLayoutParams margins() {
		return (ViewGroup.MarginLayoutParams) target.getLayoutParams();
	}

	/**
	 * Width and height accept "-1" for MATCH_PARENT, "-2" for WRAP_CONTENT, or a length ending in
	 * dp or px. Such a length is converted with the display metrics, limited to 0 to MAX_LENGTH
	 * and rounded. Any other text goes to ViewInspectorProperties.layoutSize. Values are shown as
	 * "match_parent", "wrap_content" or, for example, "120px".
	 */
	private void dimension(String name,
						   String label,
						   ViewInspectorProperties.Read<Integer> read,
						   ViewInspectorProperties.Edit<Integer> write) {
		field(name, label, EngineStrings.get(R.string.inspector_prop_dimension_hint), TEXT, read, write,
				ViewInspectorAttributes::layoutValue,
				value -> {
					String input = value.trim();
					if ("-1".equals(input)) {
						return ViewGroup.LayoutParams.MATCH_PARENT;
					}
					if ("-2".equals(input)) {
						return ViewGroup.LayoutParams.WRAP_CONTENT;
					}
					if (input.endsWith("dp") || input.endsWith("px")) {
						return Math.round(ViewInspectorProperties.length(input,
								metrics, 0, MAX_LENGTH));
					}
					return ViewInspectorProperties.layoutSize(input);
				});
	}

	/**
	 * Integer pixel properties are shown as "16px", and the hint names the range from minimum to
	 * MAX_LENGTH. Parsed lengths are floats, so they are rounded to the nearest pixel.
	 */
	private void pixels(String name,
						String label,
						int minimum,
						ViewInspectorProperties.Read<Integer> read,
						ViewInspectorProperties.Edit<Integer> write) {
		field(name, label,
				EngineStrings.get(R.string.inspector_length_range, minimum, MAX_LENGTH),
				TEXT, read, write,
				ViewInspectorAttributes::asPixels,
				value -> Math.round(ViewInspectorProperties.length(value, metrics,
						minimum, MAX_LENGTH)));
	}

	/**
	 * The displayed formatter passed to layout writes any Number as its plain toString and uses
	 * format only for other types. So 16 is handed on as "16", not "16px", and an unlimited
	 * maxLines becomes its integer value. In saved mode a missing key is skipped. JSON errors and
	 * any runtime failure while parsing or applying are logged, so one bad entry does not stop the
	 * remaining properties.
	 */
	@SuppressWarnings("unchecked")
	private <T> void field(String name,
						   String label,
						   String hint,
						   int type,
						   ViewInspectorProperties.Read<T> read,
						   ViewInspectorProperties.Edit<T> write,
						   ViewInspectorProperties.Format<T> format,
						   ViewInspectorProperties.Parse<T> parse) {
		ViewInspectorProperties.Format displayed = value ->
				value instanceof Number ? value.toString() : format.format((T) value);
		if (editor != null) {
			editor.field(target, label, hint, type, read, value -> layout.edit(
					target, name, read, write, displayed, value), format, parse);
			return;
		}
		if (saved.has(name)) {
			try {
				layout.applyStored(target, name, read, write, displayed,
						parse.parse(saved.getString(name)));
			} catch (JSONException | RuntimeException error) {
				VLog.w("ViewInspector", "Could not apply saved property " + name, error);
			}
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException on non-digit text; the range check is
	 * inclusive, so with 0 and 255 both ends are accepted.
	 */
	private static int wholeNumber(String value, int minimum, int maximum) {
		int number = Integer.parseInt(value.trim());
		if (number < minimum || number > maximum) {
			throw new IllegalArgumentException("Value out of range");
		}
		return number;
	}

	private static String asPixels(Number value) {
		return value + "px";
	}

	/**
	 * MATCH_PARENT and WRAP_CONTENT are negative sentinels, so they are named; any other value is
	 * shown in pixels.
	 */
	private static String layoutValue(int value) {
		if (value == ViewGroup.LayoutParams.WRAP_CONTENT) {
			return "wrap_content";
		}
		if (value == ViewGroup.LayoutParams.MATCH_PARENT) {
			return "match_parent";
		}
		return asPixels(value);
	}

	/**
	 * Only a missing background or a ColorDrawable can be shown as text that parses back. Any
	 * other drawable gets a descriptive label, which would not parse as a color.
	 */
	private static String backgroundValue(Drawable drawable) {
		if (drawable == null) {
			return "none";
		}
		if (drawable instanceof ColorDrawable) {
			return colorValue(((ColorDrawable) drawable).getColor());
		}
		return EngineStrings.get(R.string.inspector_prop_existing_drawable);
	}

	/**
	 * Choices are stored by String.valueOf of the value. When replaying, the stored text is
	 * compared with each option in order, and the first match is applied, then the method returns.
	 * A stored value matching no option is ignored, and an apply failure is logged.
	 */
	private <T> void choice(String name,
							String label,
							String[] labels,
							T[] values,
							ViewInspectorProperties.Read<T> read,
							ViewInspectorProperties.Edit<T> write) {
		if (editor != null) {
			editor.choice(target, label, labels, values, read, value -> layout.edit(
					target, name, read, write, String::valueOf, value));
			return;
		}
		if (saved.has(name)) {
			String stored = saved.optString(name);
			for (T value : values) {
				if (String.valueOf(value).equals(stored)) {
					try {
						layout.applyStored(target, name, read, write,
								String::valueOf, value);
					} catch (RuntimeException error) {
						VLog.w("ViewInspector", "Could not apply saved property " + name, error);
					}
					return;
				}
			}
		}
	}

	/**
	 * Booleans become a two-option choice, so a saved toggle is "false" or "true".
	 */
	private void toggle(String name,
						String label,
						ViewInspectorProperties.Read<Boolean> read,
						ViewInspectorProperties.Edit<Boolean> write) {
		choice(name, label, new String[]{
						EngineStrings.get(R.string.common_close),
						EngineStrings.get(R.string.inspector_prop_on)},
				new Boolean[]{false, true}, read, write);
	}

	/**
	 * The reader converts the CharSequence to a String or SpannedString before handing it on; a
	 * null value is shown as an empty string, and entered text is used unchanged.
	 */
	private void string(String name,
						String label,
						ViewInspectorProperties.Read<CharSequence> read,
						ViewInspectorProperties.Edit<CharSequence> write) {
		field(name, label, EngineStrings.get(R.string.inspector_prop_text_input),
				TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
				() -> TextUtils.stringOrSpannedString(read.get()),
				write,
				value -> value == null ? "" : value.toString(),
				value -> value);
	}

	/**
	 * The signed flag is added only when negatives are allowed, so rotation gets a signed keyboard
	 * and alpha does not.
	 */
	private void number(String name,
						String label,
						float minimum,
						float maximum,
						ViewInspectorProperties.Read<Float> read,
						ViewInspectorProperties.Edit<Float> write) {
		int type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
				| (minimum < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0);
		field(name, label, EngineStrings.get(R.string.inspector_range_hint, minimum, maximum),
				type, read, write, String::valueOf,
				value -> ViewInspectorProperties.decimal(value, minimum, maximum));
	}

	/**
	 * Length fields use text input because entries carry a unit; ViewInspectorProperties.length
	 * applies the bounds and the metrics.
	 */
	private void length(String name,
						String label,
						float minimum,
						float maximum,
						ViewInspectorProperties.Read<Float> read,
						ViewInspectorProperties.Edit<Float> write) {
		field(name, label,
				EngineStrings.get(R.string.inspector_length_range, minimum, maximum),
				TEXT, read, write,
				ViewInspectorAttributes::asPixels,
				value -> ViewInspectorProperties.length(value, metrics, minimum, maximum));
	}

	/**
	 * Signed input is enabled only for a negative minimum; progress, for example, uses the bar's
	 * own min and max.
	 */
	private void integer(String name,
						 String label,
						 int minimum,
						 int maximum,
						 ViewInspectorProperties.Read<Integer> read,
						 ViewInspectorProperties.Edit<Integer> write) {
		int type = InputType.TYPE_CLASS_NUMBER | (minimum < 0
				? InputType.TYPE_NUMBER_FLAG_SIGNED : 0);
		field(name, label, EngineStrings.get(R.string.inspector_int_range, minimum, maximum),
				type, read, write, String::valueOf,
				value -> wholeNumber(value, minimum, maximum));
	}

	/**
	 * Nullable colors accept "none" to clear the list; required ones must parse as a color. A
	 * stateful list is shown as a label rather than a single color, and any parsed entry becomes a
	 * single-color list, for example "#80FF0000".
	 */
	private void color(String name,
					   String label,
					   ViewInspectorProperties.Read<ColorStateList> read,
					   ViewInspectorProperties.Edit<ColorStateList> write,
					   boolean nullable) {
		field(name, label, nullable
						? EngineStrings.get(R.string.inspector_prop_color_optional_hint)
						: EngineStrings.get(R.string.inspector_prop_color_required_hint), TEXT, read, write,
				colors -> {
					if (colors == null) {
						return "none";
					}
					return colors.isStateful() ? EngineStrings.get(R.string.inspector_prop_stateful_color)
							: colorValue(colors.getDefaultColor());
				},
				value -> {
					if (nullable && "none".equalsIgnoreCase(value.trim())) {
						return null;
					}
					return ColorStateList.valueOf(Color.parseColor(value.trim()));
				});
	}

	/**
	 * Prints all 32 ARGB bits as eight hex digits; a negative int prints unsigned, so opaque red
	 * 0xFFFF0000 becomes "#FFFF0000".
	 */
	private static String colorValue(int color) {
		return String.format(Locale.ROOT, "#%08X", color);
	}

	/**
	 * A null typeface and any style not listed are reported as "normal".
	 */
	private static String typefaceValue(Typeface typeface) {
		if (typeface == null) {
			return "normal";
		}
		switch (typeface.getStyle()) {
			case Typeface.BOLD:
				return "bold";
			case Typeface.ITALIC:
				return "italic";
			case Typeface.BOLD_ITALIC:
				return "bold_italic";
			default:
				return "normal";
		}
	}

	/**
	 * Trimming and ROOT lowercasing let " Bold " match "bold"; any other name throws, which
	 * rejects the entry.
	 */
	private static int fontStyle(String value) {
		switch (value.trim().toLowerCase(Locale.ROOT)) {
			case "bold":
				return Typeface.BOLD;
			case "italic":
				return Typeface.ITALIC;
			case "bold_italic":
				return Typeface.BOLD_ITALIC;
			case "normal":
				return Typeface.NORMAL;
			default:
				throw new IllegalArgumentException("Unknown font style");
		}
	}
}
