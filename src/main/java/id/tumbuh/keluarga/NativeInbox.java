/*
 * Shows family notifications in a dialog: a header with title, close, mark-all-read and settings,
 * and a scrolling list built from the inbox JSON. Read state is a set of notification ids in
 * SharedPreferences under the inbox's "scope" value. render reads that set to tint unread rows and
 * to enable the mark-read button. Marking all, or tapping a row, writes the set, and a tap then
 * closes the dialog and passes the note to the host. The constructor builds and renders the
 * dialog, and show displays it.
 */
package id.tumbuh.keluarga;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

final class NativeInbox {
    /**
     * The dialog, header and list are built once in the constructor; render only replaces the
     * list's children.
     */
    final MainActivity host; final ApiClient api; final LinearLayout heading, list; final AlertDialog dialog; final Button readButton;
    JSONObject inbox; final Runnable settings;

    NativeInbox(MainActivity activity, ApiClient client, JSONObject data, Runnable openSettings) {
        host = activity; api = client; inbox = data; settings = openSettings;
        heading = host.column(); heading.setPadding(host.dp(18), host.dp(18), host.dp(18), host.dp(6));
        LinearLayout row = host.row(); host.icon(row, "bell", 0xff286b98, 0xffdcefff, 36);
        TextView title = host.text("Kabar keluarga", 19, 0xff234b65, true); title.setPadding(host.dp(10), 0, 0, 0); row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // Icon-only buttons get content descriptions so screen readers can name them.
        Button close = host.button("", "close", false, this::close); close.setContentDescription(host.tr("Tutup notifikasi"));
        row.addView(close, new LinearLayout.LayoutParams(host.dp(38), host.dp(38))); heading.addView(row); host.gap(heading, 12);
        LinearLayout actions = host.row(); readButton = host.button("Tandai dibaca", "read", false, this::markRead);
        readButton.setTextSize(11); LinearLayout.LayoutParams readParams = new LinearLayout.LayoutParams(0, host.dp(40), 1); readParams.rightMargin = host.dp(8); actions.addView(readButton, readParams);
        // The dialog is closed before openSettings runs.
        Button settingsButton = host.button("", "settings", false, () -> { close(); settings.run(); }); settingsButton.setContentDescription(host.tr("Pengaturan notifikasi")); actions.addView(settingsButton, new LinearLayout.LayoutParams(host.dp(40), host.dp(40))); heading.addView(actions);
        list = host.column(); list.setPadding(host.dp(18), 0, host.dp(18), host.dp(16));
        // Cap the list height at 58% of the screen so the dialog stays compact
        ScrollView scroll = new EdgeScrollView(host) { @Override protected void onMeasure(int w, int h) { super.onMeasure(w, MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getMode(h)==MeasureSpec.UNSPECIFIED?Integer.MAX_VALUE:MeasureSpec.getSize(h),(int)(host.getResources().getDisplayMetrics().heightPixels*0.58f)),MeasureSpec.AT_MOST)); } }; scroll.addView(list);
        // render fills the list before show is called, so the dialog opens with content.
        dialog = new AlertDialog.Builder(host).setCustomTitle(heading).setView(scroll).create(); render();
    }
    /**
     * Background and size are set after show() so the dialog's own setup does not replace them.
     * The width is 460 dp or the screen width less 28 dp, whichever is smaller.
     */
    void show() { dialog.show(); dialog.getWindow().setBackgroundDrawable(host.shape(Color.WHITE, 22, 0xffcfe5f2)); dialog.getWindow().setLayout(Math.min(host.dp(460), host.getResources().getDisplayMetrics().widthPixels - host.dp(28)), -2); }
    void close() { dialog.dismiss(); }
    /**
     * Returns a copy because a set from SharedPreferences must not be modified. A scope with
     * nothing stored yields an empty set.
     */
    private Set<String> read() { return new HashSet<>(host.getSharedPreferences("tumbuh_notification_read", Context.MODE_PRIVATE).getStringSet(inbox.optString("scope"), Collections.emptySet())); }
    /**
     * Replaces the stored set with exactly the current ids, so ids of notifications no longer in
     * the inbox are dropped. It then re-renders to clear the tints and disable the button.
     */
    private void markRead() { Set<String> ids=new HashSet<>(); for(JSONObject note:FamilyData.array(inbox,"notifications")) ids.add(note.optString("id")); host.getSharedPreferences("tumbuh_notification_read", Context.MODE_PRIVATE).edit().putStringSet(inbox.optString("scope"), ids).apply(); render(); }
    /**
     * Formats epoch milliseconds in Jakarta time with a "WIB" suffix, with month names in English
     * or Indonesian following the language preference.
     */
    private String time(long value){SimpleDateFormat f=new SimpleDateFormat("d MMM yyyy, HH:mm",host.getSharedPreferences("tumbuh_preferences", Context.MODE_PRIVATE).getString("language","id").equals("en")?Locale.US:new Locale("id","ID"));f.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));return f.format(new Date(value))+" WIB";}
    /**
     * Each row's tap handler reloads the stored set at tap time instead of using reads, so ids
     * stored since this render are kept. It adds its own id, closes the dialog and opens the
     * notification.
     */
    private void render() {
        // The button is dimmed and disabled when every id is already stored, which includes an
        // empty inbox.
        list.removeAllViews(); List<JSONObject> notes=FamilyData.array(inbox,"notifications"); Set<String> reads=read(); boolean unread=false; for(JSONObject note:notes) if(!reads.contains(note.optString("id"))) unread=true; readButton.setEnabled(unread); readButton.setAlpha(unread?1:.45f);
        // An empty inbox shows a placeholder and returns before any rows are built.
        if(notes.isEmpty()){LinearLayout empty=host.column();empty.setGravity(Gravity.CENTER);empty.setPadding(host.dp(8),host.dp(24),host.dp(8),host.dp(20));host.icon(empty,"bell",0xff286b98,0xffdcefff,42);host.gap(empty,12);TextView text=host.text("Belum ada kabar baru. Aktivitas anak dan persetujuan hadiah akan muncul di sini.",13,0xff55758a,false);text.setGravity(Gravity.CENTER);empty.addView(text);list.addView(empty);return;}
        // Newest notifications first
        for(int i=notes.size()-1;i>=0;i--){JSONObject note=notes.get(i);LinearLayout row=host.row();row.setGravity(Gravity.TOP);row.setPadding(host.dp(12),host.dp(14),host.dp(12),host.dp(14));row.setBackground(host.shape(reads.contains(note.optString("id"))?Color.WHITE:0xffeff8ff,12,0xffdeebf3));String kind=note.optString("kind");host.icon(row,kind.equals("task")?"listchecks":kind.equals("answer")?"brain":kind.equals("approved")?"approved":"gift",0xff286b98,0xffdcefff,34);LinearLayout body=host.column();body.setPadding(host.dp(10),0,0,0);body.addView(host.textRaw(note.optString("title"),13,0xff234b65,true));host.gap(body,5);body.addView(host.textRaw(note.optString("body"),12,0xff55758a,false));host.gap(body,6);body.addView(host.textRaw(time(note.optLong("at")),10,0xff55758a,false));row.addView(body,new LinearLayout.LayoutParams(0,-2,1));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.topMargin=host.dp(8);list.addView(row,params);row.setContentDescription(note.optString("title")+". "+note.optString("body"));row.setOnClickListener(v->{Set<String> updated=read();updated.add(note.optString("id"));host.getSharedPreferences("tumbuh_notification_read", Context.MODE_PRIVATE).edit().putStringSet(inbox.optString("scope"),updated).apply();close();host.openFamilyNotification(note);});}    
    }
}
