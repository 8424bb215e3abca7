/*
 * Builds a modal form dialog from a series of builder calls, each of which adds views to a
 * scrollable content column and, for readable fields, registers the view under a key. When the
 * positive button is tapped, value() walks the registered fields in the order they were added and
 * collects them into a JSONObject, which is handed to the Submit callback. Any exception from
 * value() or the callback, including its validation errors, is shown in the error line by fail(),
 * which also re-enables the buttons. All builder calls must come before show(), which appends the
 * error line last and styles the buttons once the dialog exists. The host activity supplies
 * styling helpers and photo picking, and fills photo and preview for this form.
 */
package id.tumbuh.keluarga;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the dialog, its views and the per-field state for one form, and gathers them into JSON on
 * submit.
 */
final class NativeForm {
    /**
     * Receives the collected data and the form itself, so the callback can call busy(), fail() or
     * dismiss the dialog. Anything it throws is caught and shown as the form's error message.
     */
    interface Submit {
        void run(JSONObject data, NativeForm form) throws Exception;
    }

    final MainActivity host;
    final AlertDialog dialog;
    final LinearLayout content;
    final TextView error;
    /**
     * Insertion order here sets the key order of value()'s JSON. Values are EditText, Spinner or
     * CheckBox views, and value() casts anything that is not a CheckBox or Spinner to EditText.
     * Reusing a key replaces the map entry, but the earlier view stays on screen.
     */
    final Map<String, View> fields = new LinkedHashMap<>();
    /**
     * Caption-plus-field wrappers by key, looked up by pair(). readOnly() stores its wrappers
     * under "readonly-" plus the label, so they never collide with field keys.
     */
    final Map<String, LinearLayout> groups = new HashMap<>();
    /**
     * For each spinner key, the stored codes indexed by the selected position, so the JSON carries
     * a code rather than the translated label.
     */
    final Map<String, String[]> values = new HashMap<>();
    /**
     * Parallel to childIds: the checkbox at index i stands for the child id at index i.
     */
    final List<CheckBox> childBoxes = new ArrayList<>();
    final List<String> childIds = new ArrayList<>();
    private final Submit submit;
    /**
     * Sent as "icon" only after icons() has set iconField.
     */
    private String selectedIcon = "check";
    private boolean iconField;
    private String existingRewardPhoto = "";
    /**
     * Null until rewardAppearance() runs, and value() then leaves out removePhoto. When set, true
     * means photo mode and false means icon mode.
     */
    private Boolean rewardPhotoMode;
    ImageView preview;
    /**
     * Image bytes set from outside the shown code for this form. They are cleared by the remove
     * button and on dismiss.
     */
    byte[] photo;
    Button photoRemove;

    /**
     * The intro note is added first so it sits above every field. The error view is created here
     * but attached only in show(), so that it lands after all fields.
     */
    NativeForm(MainActivity host, String title, String intro, String action, Submit submit) {
        this.host = host;
        this.submit = submit;
        content = host.column();
        content.setPadding(host.dp(20), 0, host.dp(20), host.dp(12));
        if (!intro.isEmpty()) note(intro);
        error = host.text("", 13, 0xffb44438, false);
        error.setVisibility(View.GONE);
        ScrollView scroller = new EdgeScrollView(host) {
            // Caps the scrollable body at 62% of the screen height.
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int mode = View.MeasureSpec.getMode(heightSpec);
                // An UNSPECIFIED spec carries no usable size, so MAX_VALUE lets the screen limit
                // win. With AT_MOST, short content still wraps: on a screen 2000 px tall the body
                // can grow to 1240 px but no further.
                int raw = mode == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : View.MeasureSpec.getSize(heightSpec);
                int limit = (int) (host.getResources().getDisplayMetrics().heightPixels * 0.62f);
                super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(Math.min(raw, limit), View.MeasureSpec.AT_MOST));
            }
        };
        scroller.setFillViewport(false);
        scroller.addView(content);
        LinearLayout header = host.column();
        header.setPadding(host.dp(20), host.dp(20), host.dp(20), host.dp(8));
        LinearLayout top = host.row();
        host.brand(top, 37);
        // The weighted empty Space takes the leftover width and pushes the close button to the
        // row's far end.
        top.addView(new Space(host), new LinearLayout.LayoutParams(0, 1, 1));
        Button close = host.button("", "close", false, this::dismissIfReady);
        close.setContentDescription(host.tr("Tutup dialog"));
        top.addView(close, new LinearLayout.LayoutParams(host.dp(40), host.dp(40)));
        header.addView(top);
        host.gap(header, 14);
        TextView heading = host.text(title, 24, 0xff234b65, true);
        heading.setLineSpacing(0, 1.2f);
        header.addView(heading);
        // The positive button gets a null listener here, and its click handler is set directly on
        // the button in the show listener. Handled that way, a click no longer auto-dismisses the
        // dialog, so a failed submit keeps the form open. The empty negative button is hidden in
        // show() but still toggled by busy().
        dialog = new AlertDialog.Builder(host).setCustomTitle(header).setView(scroller)
            .setNegativeButton(host.tr("Batal"), (ignored, ignoredButton) -> {})
            .setPositiveButton(host.tr(action), null).create();
        dialog.setOnShowListener(listener -> {
            // Dialog buttons exist only once the dialog is shown, which is why this wiring lives
            // in the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                try {
                    JSONObject payload = value();
                    submit.run(payload, this);
                } catch (Exception reason) { fail(reason.getMessage()); }
            });
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the capped scroller can
            // still reach the lower fields.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        });
        // The host's photoForm link is cleared only if it still points at this form, so a link to
        // a newer form is left alone.
        dialog.setOnDismissListener(listener -> {
            photo = null;
            if (host.photoForm == this) host.photoForm = null;
        });
    }

    /**
     * While busy(true) has disabled the positive button, the close button does nothing. Before the
     * dialog is shown the button is null, and the dialog closes.
     */
    private void dismissIfReady() {
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positive == null || positive.isEnabled()) dialog.dismiss();
    }

    /**
     * Call this once, after every builder call. The error view is appended here, and a second call
     * would try to add it to content again.
     */
    void show() {
        content.addView(error);
        dialog.show();
        // Window background and size are set after show(), once the window is set up for display.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(host.shape(0xfffffefd, 22, 0xffcfe5f2));
            // Caps the width at 540dp and keeps 14dp clear on each side. On a 1080 px screen at
            // density 3, 540dp is 1620 px and 1080 − 84 = 996 px, so the dialog is 996 px wide.
            int width = Math.min(host.dp(540), host.getResources().getDisplayMetrics().widthPixels - host.dp(28));
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        Button action = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancel.setVisibility(View.GONE);
        action.setSoundEffectsEnabled(false);
        action.setAllCaps(false);
        action.setTextSize(13);
        action.setTextColor(0xffffffff);
        action.setTypeface(host.text("", 13, 0xff234b65, true).getTypeface());
        action.setBackground(host.shape(0xff286b98, 12, 0));
        Drawable check = host.getDrawable(R.drawable.ui_check).mutate();
        check.setTint(0xffffffff);
        check.setBounds(0, 0, host.dp(16), host.dp(16));
        action.setCompoundDrawablesRelative(null, null, check, null);
        action.setCompoundDrawablePadding(host.dp(8));
        action.setPadding(host.dp(16), host.dp(10), host.dp(16), host.dp(10));
        action.setMinHeight(host.dp(46));
        action.setMinimumHeight(host.dp(46));
        // The action's parent is the dialog's button bar. Every other child, including the cancel
        // button and any spacer, is hidden so the action can fill the row.
        ViewGroup actionBar = (ViewGroup) action.getParent();
        actionBar.setPadding(host.dp(12), host.dp(8), host.dp(12), host.dp(16));
        actionBar.setMinimumHeight(host.dp(70));
        actionBar.setClipChildren(false);
        actionBar.setClipToPadding(false);
        for (int index = 0; index < actionBar.getChildCount(); index++)
            if (actionBar.getChildAt(index) != action) actionBar.getChildAt(index).setVisibility(View.GONE);
        // Full-width LinearLayout params are applied only when the bar really is a LinearLayout,
        // since params of another type would not fit its parent.
        if (actionBar instanceof LinearLayout) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(46));
            params.setMargins(host.dp(8), host.dp(4), host.dp(8), host.dp(12));
            action.setLayoutParams(params);
        }
    }

    void note(String text) {
        TextView value = host.text(text, 13, 0xff55758a, false);
        value.setPadding(0, host.dp(10), 0, host.dp(12));
        content.addView(value);
    }

    /**
     * Creates the caption block for a field and records it under key in groups, so pair() can
     * later find it and move it.
     */
    private LinearLayout fieldGroup(String key, String label) {
        LinearLayout wrap = host.column();
        wrap.setPadding(0, host.dp(15), 0, 0);
        TextView caption = host.text(label, 12, 0xff55758a, true);
        caption.setMinHeight(host.dp(20));
        wrap.addView(caption);
        host.gap(wrap, 7);
        content.addView(wrap, new LinearLayout.LayoutParams(-1, -2));
        groups.put(key, wrap);
        return wrap;
    }

    EditText input(String key, String label, String initial, int type) {
        LinearLayout wrap = fieldGroup(key, label);
        EditText field = new EditText(host);
        field.setTypeface(host.text("", 16, 0xff234b65, false).getTypeface());
        field.setText(initial);
        field.setTextSize(16);
        field.setTextColor(0xff234b65);
        field.setInputType(type);
        // Single-line unless the caller passed the multi-line flag, so only multi-line inputs wrap
        // and grow.
        field.setSingleLine((type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);
        field.setPadding(host.dp(13), host.dp(12), host.dp(13), host.dp(12));
        field.setBackground(host.shape(0xffffffff, 12, 0xffccdfeb));
        field.setContentDescription(host.tr(label));
        field.setMinimumHeight(host.dp(46));
        wrap.addView(field, new LinearLayout.LayoutParams(-1, -2));
        fields.put(key, field);
        return field;
    }

    /**
     * Puts two field groups side by side at equal width. Nothing changes if either key has no
     * group or the screen is narrower than 360dp. The row is inserted where the first group used
     * to be.
     */
    void pair(String firstKey, String secondKey) {
        View first = groups.get(firstKey);
        View second = groups.get(secondKey);
        if (first == null || second == null || host.getResources().getConfiguration().screenWidthDp < 360) return;
        int index = content.indexOfChild(first);
        content.removeView(first);
        content.removeView(second);
        LinearLayout row = host.row();
        row.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, -2, 1);
        left.rightMargin = host.dp(7);
        row.addView(first, left);
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, -2, 1);
        right.leftMargin = host.dp(7);
        row.addView(second, right);
        content.addView(row, index);
    }

    /**
     * Shows a value without adding it to fields, so it never appears in value()'s JSON.
     */
    void readOnly(String label, String value) {
        LinearLayout wrap = fieldGroup("readonly-" + label, label);
        TextView field = host.textRaw(value, 15, 0xff55758a, false);
        field.setPadding(host.dp(13), host.dp(12), host.dp(13), host.dp(12));
        field.setBackground(host.shape(0xfff2f7fb, 12, 0xffccdfeb));
        wrap.addView(field, new LinearLayout.LayoutParams(-1, -2));
    }

    EditText string(String key, String label, String value) { return input(key, label, value, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); }

    /**
     * Decimal input. value() turns a comma into a dot for this input class.
     */
    EditText number(String key, String label, String value) { return input(key, label, value, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); }

    /**
     * Not focusable, so tapping opens the date picker instead of the keyboard. The picker starts
     * from year-month-day text in the field; if that text is missing or malformed, parsing fails,
     * the exception is swallowed, and the picker opens on today.
     */
    EditText date(String key, String label, String value) {
        EditText field = input(key, label, value, InputType.TYPE_CLASS_DATETIME);
        field.setFocusable(false);
        field.setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            try {
                String[] parts = field.getText().toString().split("-");
                calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
            } catch (Exception ignored) {}
            DatePickerDialog picker = new DatePickerDialog(host, (source, year, month, day) ->
                field.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // Caps the picker at the current time, so no future day can be chosen.
            picker.getDatePicker().setMaxDate(System.currentTimeMillis());
            picker.show();
        });
        return field;
    }

    /**
     * items holds the labels, translated for display, and stored holds the codes parallel to them.
     * initial is matched against the codes; if it is not found, indexOf gives −1 and the max with
     * 0 selects the first entry.
     */
    void choice(String key, String label, String[] items, String[] stored, String initial) {
        LinearLayout wrap = fieldGroup(key, label);
        Spinner spinner = new Spinner(host);
        String[] shown = items.clone();
        for (int index = 0; index < shown.length; index++) shown[index] = host.tr(shown[index]);
        spinner.setAdapter(new ArrayAdapter<String>(host, android.R.layout.simple_spinner_dropdown_item, shown) {
            @Override public View getView(int position, View recycled, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, recycled, parent);
                view.setTextSize(14);
                view.setTextColor(0xff234b65);
                view.setTypeface(host.text("", 14, 0xff234b65, false).getTypeface());
                view.setSingleLine(false);
                view.setMaxLines(2);
                view.setPadding(host.dp(12), host.dp(10), host.dp(22), host.dp(10));
                return view;
            }
        });
        spinner.setBackground(host.shape(0xffffffff, 12, 0xffccdfeb));
        spinner.setContentDescription(host.tr(label));
        spinner.setSelection(Math.max(0, Arrays.asList(stored).indexOf(initial)));
        wrap.addView(spinner, new LinearLayout.LayoutParams(-1, host.dp(46)));
        fields.put(key, spinner);
        values.put(key, stored);
    }

    /**
     * Added straight to content without a caption group. In the JSON the box appears as a boolean
     * under key.
     */
    CheckBox check(String key, String label, boolean value) {
        CheckBox box = new CheckBox(host);
        box.setText(host.tr(label));
        box.setTextSize(13);
        box.setTextColor(0xff234b65);
        box.setChecked(value);
        box.setPadding(0, host.dp(10), 0, host.dp(10));
        content.addView(box);
        fields.put(key, box);
        return box;
    }

    void children(JSONObject state, String selected) {
        // Wraps a single selected id in a set; only that child starts checked.
        children(state, new HashSet<>(Collections.singletonList(selected)));
    }

    /**
     * Adds one checkbox per child in state's "children" array. A null set checks every child, and
     * otherwise a box starts checked only if its id is in the set.
     */
    void children(JSONObject state, Set<String> selected) {
        note("Terapkan untuk anak:");
        for (JSONObject child : FamilyData.array(state, "children")) {
            CheckBox box = new CheckBox(host);
            box.setText(child.optString("name"));
            box.setTextColor(0xff234b65);
            box.setChecked(selected == null || selected.contains(child.optString("id")));
            content.addView(box);
            childBoxes.add(box);
            childIds.add(child.optString("id"));
        }
    }

    void icons(String[] icons, String[] names, String current) { icons(icons, names, current, ""); }

    /**
     * names must be parallel to icons. The prefix picks the heading and is put in front of each
     * icon name when drawing, while the bare name is what gets stored in selectedIcon.
     */
    void icons(String[] icons, String[] names, String current, String prefix) {
        iconField = true;
        selectedIcon = current;
        note(prefix.equals("task_") ? "Ikon rutinitas" : "Ikon hadiah");
        GridLayout grid = new GridLayout(host);
        grid.setColumnCount(4);
        List<LinearLayout> tiles = new ArrayList<>();
        for (int index = 0; index < icons.length; index++) {
            final String icon = icons[index];
            LinearLayout tile = new LinearLayout(host);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(host.dp(3), host.dp(9), host.dp(3), host.dp(9));
            tile.addView(new LineIcon(host, prefix + icon, 0xff286b98), new LinearLayout.LayoutParams(host.dp(28), host.dp(28)));
            TextView label = host.text(names[index], 10, 0xff234b65, false);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(2);
            tile.addView(label);
            // Four columns: tile index 5 goes to row 5/4 = 1, column 5%4 = 1. Width 0 with column
            // weight 1 splits the row evenly.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(index / 4), GridLayout.spec(index % 4, 1f));
            params.width = 0;
            params.height = host.dp(79);
            params.setMargins(host.dp(2), host.dp(2), host.dp(2), host.dp(2));
            grid.addView(tile, params);
            tiles.add(tile);
            tile.setBackground(host.shape(icon.equals(current) ? 0xffdcefff : 0xffffffff, 12, icon.equals(current) ? 0xff286b98 : 0xffdceaf3));
            tile.setContentDescription(names[index]);
            // A tap records the icon and repaints every tile, so exactly the matching tile is
            // highlighted.
            tile.setOnClickListener(view -> {
                selectedIcon = icon;
                for (int item = 0; item < tiles.size(); item++)
                    tiles.get(item).setBackground(host.shape(icons[item].equals(selectedIcon) ? 0xffdcefff : 0xffffffff, 12,
                        icons[item].equals(selectedIcon) ? 0xff286b98 : 0xffdceaf3));
            });
        }
        content.addView(grid);
    }

    void photo() { photo("Foto si kecil · opsional"); }

    /**
     * The preview stays hidden until an image is set on it. The gallery and camera buttons pass
     * this form to host.choosePhoto, along with whether the camera is wanted.
     */
    void photo(String label) {
        note(label);
        preview = new ImageView(host);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setVisibility(View.GONE);
        content.addView(preview, new LinearLayout.LayoutParams(-1, host.dp(150)));
        LinearLayout row = new LinearLayout(host);
        Button gallery = host.button("Galeri", "image", false, () -> host.choosePhoto(this, false));
        Button camera = host.button("Kamera", "camera", false, () -> host.choosePhoto(this, true));
        LinearLayout.LayoutParams leftPhoto = new LinearLayout.LayoutParams(0, host.dp(46), 1);
        leftPhoto.rightMargin = host.dp(4);
        row.addView(gallery, leftPhoto);
        LinearLayout.LayoutParams rightPhoto = new LinearLayout.LayoutParams(0, host.dp(46), 1);
        rightPhoto.leftMargin = host.dp(4);
        row.addView(camera, rightPhoto);
        content.addView(row);
        // Clears the picked bytes and the preview and hides itself. photoRemove starts hidden
        // here.
        photoRemove = host.button("Hapus foto pilihan", "close", false, () -> {
            photo = null;
            preview.setImageDrawable(null);
            preview.setVisibility(View.GONE);
            photoRemove.setVisibility(View.GONE);
        });
        photoRemove.setVisibility(View.GONE);
        content.addView(photoRemove);
        note("Foto diperkecil di perangkat. Metadata lokasi tidak ikut diunggah.");
    }

    /**
     * Adds spacing around a 1dp divider. An empty label gives a divider with no heading.
     */
    void section(String label) {
        host.gap(content, 18);
        View line = new View(host);
        line.setBackgroundColor(0xffdfecf4);
        content.addView(line, new LinearLayout.LayoutParams(-1, host.dp(1)));
        host.gap(content, 16);
        if (!label.isEmpty()) content.addView(host.text(label, 14, 0xff234b65, true));
    }

    /**
     * Starts in photo mode when a photo already exists. Either way, value() will then send
     * removePhoto.
     */
    void rewardAppearance(String[] icons, String[] names, String currentIcon, String currentPhoto) {
        existingRewardPhoto = currentPhoto;
        rewardPhotoMode = !currentPhoto.isEmpty();
        LinearLayout tabs = host.row();
        Button iconTab = host.button("Ikon", "gift", false, () -> {});
        Button photoTab = host.button("Foto", "camera", false, () -> {});
        LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        iconLayout.setMargins(0, host.dp(10), host.dp(4), host.dp(10));
        tabs.addView(iconTab, iconLayout);
        LinearLayout.LayoutParams photoLayout = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        photoLayout.setMargins(host.dp(4), host.dp(10), 0, host.dp(10));
        tabs.addView(photoTab, photoLayout);
        content.addView(tabs);
        // Move the views added by icons() and photo() into their own panels so they can be toggled.
        int iconStart = content.getChildCount();
        icons(icons, names, currentIcon, "reward_");
        LinearLayout iconPanel = host.column();
        // Each removal shifts the next view into index iconStart, so the loop always takes from
        // that index until only views added before icons() remain.
        while (content.getChildCount() > iconStart) {
            View moved = content.getChildAt(iconStart);
            content.removeViewAt(iconStart);
            iconPanel.addView(moved);
        }
        content.addView(iconPanel);
        int photoStart = content.getChildCount();
        photo("Foto ikon hadiah");
        LinearLayout photoPanel = host.column();
        while (content.getChildCount() > photoStart) {
            View moved = content.getChildAt(photoStart);
            content.removeViewAt(photoStart);
            photoPanel.addView(moved);
        }
        content.addView(photoPanel);
        // An existing photo is fetched from the server path into the preview. photo stays null, so
        // value() relies on existingRewardPhoto to pass its check.
        if (!currentPhoto.isEmpty()) {
            preview.setVisibility(View.VISIBLE);
            host.loadImage("/api/reward-photo/" + currentPhoto, preview);
        }
        // Shows one panel and highlights its tab. The tab listeners flip the mode and repaint, and
        // the first run sets the starting state.
        Runnable paint = () -> {
            iconPanel.setVisibility(rewardPhotoMode ? View.GONE : View.VISIBLE);
            photoPanel.setVisibility(rewardPhotoMode ? View.VISIBLE : View.GONE);
            iconTab.setBackground(host.shape(rewardPhotoMode ? 0xffffffff : 0xffdcefff, 12, 0xffcfe5f2));
            photoTab.setBackground(host.shape(rewardPhotoMode ? 0xffdcefff : 0xffffffff, 12, 0xffcfe5f2));
        };
        iconTab.setOnClickListener(view -> { rewardPhotoMode = false; paint.run(); });
        photoTab.setOnClickListener(view -> { rewardPhotoMode = true; paint.run(); });
        paint.run();
    }

    /**
     * Throws if photo mode has no new photo and no existing one. removePhoto is true whenever icon
     * mode is active.
     */
    JSONObject value() throws JSONException {
        if (Boolean.TRUE.equals(rewardPhotoMode) && photo == null && existingRewardPhoto.isEmpty())
            throw new JSONException("Pilih foto ikon hadiah terlebih dahulu.");
        JSONObject result = new JSONObject();
        if (rewardPhotoMode != null) result.put("removePhoto", !rewardPhotoMode);
        for (Map.Entry<String, View> entry : fields.entrySet()) {
            View view = entry.getValue();
            if (view instanceof CheckBox) result.put(entry.getKey(), ((CheckBox) view).isChecked());
            else if (view instanceof Spinner) result.put(entry.getKey(), values.get(entry.getKey())[((Spinner) view).getSelectedItemPosition()]);
            else {
                EditText field = (EditText) view;
                String text = field.getText().toString().trim();
                // Masking with TYPE_MASK_CLASS matches number(), whose decimal flag would
                // otherwise break an equality test, so "1,5" becomes "1.5". Text fields are
                // trimmed but not converted.
                if ((field.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) text = text.replace(',', '.');
                result.put(entry.getKey(), text);
            }
        }
        if (iconField) result.put("icon", selectedIcon);
        // With child boxes present, at least one must be checked, and the checked ids are sent as
        // the childIds array in box order.
        if (!childBoxes.isEmpty()) {
            JSONArray targets = new JSONArray();
            for (int index = 0; index < childBoxes.size(); index++)
                if (childBoxes.get(index).isChecked()) targets.put(childIds.get(index));
            if (targets.length() == 0) throw new JSONException("Pilih setidaknya satu anak.");
            result.put("childIds", targets);
        }
        return result;
    }

    /**
     * Disables both buttons and back/outside cancel while work runs, which also stops
     * dismissIfReady() from closing the dialog.
     */
    void busy(boolean active) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!active);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!active);
        dialog.setCancelable(!active);
    }

    /**
     * A null message falls back to a generic prompt. Every message is passed through host.tr, and
     * the form is re-enabled so the user can retry.
     */
    void fail(String message) {
        error.setText(host.tr(message == null ? "Lengkapi isian dan coba lagi." : message));
        error.setVisibility(View.VISIBLE);
        busy(false);
    }
}
