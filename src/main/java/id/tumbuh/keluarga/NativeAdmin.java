/*
 * Builds the administrator screen, which lists user accounts with totals, a search and status
 * filter, per-user session and suspension actions, paging and an action history. The constructor
 * lays out a fixed header and a scroll area, then calls load, which fetches one page on a worker
 * thread and hands the response to render on the UI thread. The fields query, status and page hold
 * the current filter and page, and every fetch reads them. The search button, the paging buttons
 * and a successful save in change all update these fields or call load again.
 */
package id.tumbuh.keluarga;

import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

final class NativeAdmin {
    final MainActivity host;
    final ApiClient api;
    final LinearLayout root;
    final LinearLayout content;
    final String email;
    /**
     * The filter state is sent with each fetch; status is always one of the keys in render's
     * values array, starting at "all".
     */
    String query = "";
    String status = "all";
    int page = 1;
    /**
     * Set while a fetch runs, so repeated load calls, such as a double tap on a paging button, are
     * ignored until the result or error is shown; it is cleared only inside the UI-thread
     * callbacks.
     */
    boolean busy;

    /**
     * Only the content column is ever cleared and refilled; the header with the logout button
     * stays in place for the life of the screen.
     */
    NativeAdmin(MainActivity host, ApiClient api, String email) {
        this.host = host;
        this.api = api;
        this.email = email;
        root = host.column();
        LinearLayout top = host.row();
        top.setPadding(host.dp(18), host.dp(14), host.dp(18), host.dp(14));
        top.setBackgroundColor(Color.WHITE);
        host.brand(top, 38);
        top.addView(host.textRaw(" tumbuh.", 23, 0xff234b65, true), new LinearLayout.LayoutParams(0, -2, 1));
        Button logout = host.button("Keluar akun", "logout", false, host::administratorLogout);
        logout.setTextSize(11);
        top.addView(logout);
        root.addView(top);
        ScrollView s = new EdgeScrollView(host);
        content = host.column();
        content.setPadding(host.dp(16), host.dp(24), host.dp(16), host.dp(24));
        s.addView(content);
        // Zero height with weight 1 lets the scroll area fill whatever height the header leaves.
        root.addView(s, new LinearLayout.LayoutParams(-1, 0, 1));
        load();
    }

    View view() {
        return root;
    }

    void load() {
        if (busy) return;
        busy = true;
        content.removeAllViews();
        content.addView(host.text("Menyiapkan daftar pengguna…", 15, 0xff286b98, true));
        new Thread(() -> {
            try {
                // The free-text query is URL-encoded, while status comes from a fixed list and
                // page is an integer.
                JSONObject data = api.get("/api/admin/users?q=" + URLEncoder.encode(query, "UTF-8") +
                        "&status=" + status + "&page=" + page);
                // Views can only be changed on the UI thread, so busy is reset and render is
                // called there rather than in the worker.
                host.runOnUiThread(() -> {
                    busy = false;
                    render(data);
                });
            } catch (Exception e) {
                host.runOnUiThread(() -> {
                    busy = false;
                    content.removeAllViews();
                    // Exceptions without a message fall back to a generic text, and a retry button
                    // calls load with the same filter.
                    content.addView(host.text(e.getMessage() == null ? "Daftar pengguna belum dapat dimuat." : e.getMessage(), 14, 0xff234b65, false));
                    content.addView(host.button("Coba lagi", "clock", true, this::load));
                });
            }
        }, "admin-users").start();
    }

    /**
     * Rebuilds the whole content column from one response: totals feed the three cards, users
     * feeds the list, total drives paging and audit feeds the history.
     */
    void render(JSONObject data) {
        content.removeAllViews();
        content.addView(host.text("Kelola pengguna", 27, 0xff234b65, true));
        host.gap(content, 7);
        content.addView(host.textRaw(email, 12, 0xff286b98, false));
        host.gap(content, 20);
        LinearLayout row = host.row();
        JSONObject totals = FamilyData.object(data, "totals");
        String[][] labels = {{"total", "Total pengguna"}, {"active", "Akun aktif"}, {"suspended", "Dinonaktifkan"}};
        for (String[] item : labels) {
            LinearLayout card = host.card(Color.WHITE);
            card.addView(host.text(item[1], 10, 0xff55758a, false));
            host.gap(card, 6);
            // optInt yields 0 for a missing count, so an absent totals entry shows as zero.
            card.addView(host.textRaw(String.valueOf(totals.optInt(item[0])), 24, 0xff234b65, true));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            p.setMargins(host.dp(3), 0, host.dp(3), 0);
            row.addView(card, p);
        }
        content.addView(row);
        host.gap(content, 18);
        // The search box and spinner are recreated on every render, so they are seeded from query
        // and this.status to keep the last filter visible.
        EditText search = new EditText(host);
        search.setText(query);
        search.setTextSize(14);
        search.setHint(host.tr("Cari nama atau email…"));
        search.setSingleLine(true);
        search.setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(10));
        search.setBackground(host.shape(Color.WHITE, 12, 0xffcfe5f2));
        content.addView(search);
        host.gap(content, 8);
        LinearLayout filter = host.row();
        Spinner status = new Spinner(host);
        String[] values = {"all", "active", "suspended"};
        status.setAdapter(new ArrayAdapter<>(host,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{host.tr("Semua status"), host.tr("Aktif"), host.tr("Dinonaktifkan")}));
        // The order of values must match the order of the spinner labels, because positions map to
        // keys in both directions.
        status.setSelection(Arrays.asList(values).indexOf(this.status));
        filter.addView(status, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        // Typed text and the spinner choice take effect only when this button is pressed; page
        // returns to 1 so a narrower filter never asks for a page beyond its results.
        filter.addView(host.button("Cari", "", true, () -> {
            query = search.getText().toString().trim();
            this.status = values[status.getSelectedItemPosition()];
            page = 1;
            load();
        }), new LinearLayout.LayoutParams(host.dp(80), host.dp(44)));
        content.addView(filter);
        host.gap(content, 18);
        for (JSONObject user : FamilyData.array(data, "users")) {
            LinearLayout item = host.card(Color.WHITE);
            item.addView(host.textRaw(user.optString("full_name", host.tr("Orang tua")), 16, 0xff234b65, true));
            host.gap(item, 5);
            item.addView(host.textRaw(user.optString("email"), 12, 0xff55758a, false));
            host.gap(item, 8);
            boolean suspended = user.optString("status").equals("suspended");
            // Administrator takes priority over the suspended label, and only suspended accounts
            // get the warning colour.
            item.addView(host.text(user.optBoolean("administrator") ? "Administrator" : suspended ? "Dinonaktifkan" : "Aktif",
                    12, suspended ? 0xffb65340 : 0xff286b98, true));
            host.gap(item, 8);
            item.addView(host.textRaw(user.optInt("sessions") + " " + host.tr("Sesi aktif"), 11, 0xff55758a, false));
            // Administrator accounts get no action buttons at all.
            if (user.optBoolean("administrator")) {
                item.addView(host.text("Akun utama dilindungi", 11, 0xff55758a, false));
            } else {
                host.gap(item, 10);
                LinearLayout actions = host.row();
                Button revoke = host.button("Keluarkan sesi", "logout", false, () -> change(user, "revoke"));
                revoke.setTextSize(11);
                // With zero sessions, there is nothing to revoke, so the button is disabled.
                revoke.setEnabled(user.optInt("sessions") > 0);
                actions.addView(revoke, new LinearLayout.LayoutParams(0, host.dp(44), 1));
                // The lifecycle button toggles, so a suspended user is offered "activate" and
                // every other user is offered "suspend".
                Button lifecycle = host.button(suspended ? "Aktifkan" : "Nonaktifkan", suspended ? "check" : "close", false,
                        () -> change(user, suspended ? "activate" : "suspend"));
                lifecycle.setTextSize(11);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, host.dp(44), 1);
                p.leftMargin = host.dp(7);
                actions.addView(lifecycle, p);
                item.addView(actions);
            }
            content.addView(item);
        }
        if (FamilyData.array(data, "users").isEmpty()) {
            content.addView(host.text("Tidak ada pengguna ditemukan", 14, 0xff55758a, false));
        }
        LinearLayout navigation = host.row();
        Button previous = host.button("Sebelumnya", "back", false, () -> {
            page--;
            load();
        });
        Button next = host.button("Berikutnya", "next", false, () -> {
            page++;
            load();
        });
        // For example, on page 2, Next is disabled if total is 50, because 2*25=50 is not below
        // 50, but a total of 51 enables it.
        previous.setEnabled(page > 1);
        // The server returns 25 users per page.
        next.setEnabled(page * 25 < data.optInt("total"));
        navigation.addView(previous, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        navigation.addView(next, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        content.addView(navigation);
        host.gap(content, 24);
        content.addView(host.text("Riwayat tindakan", 18, 0xff234b65, true));
        for (JSONObject audit : FamilyData.array(data, "audit")) {
            host.gap(content, 14);
            content.addView(host.textRaw(audit.optString("target_email"), 12, 0xff234b65, true));
            content.addView(host.textRaw(audit.optString("reason"), 12, 0xff55758a, false));
            // created_at is read as epoch milliseconds and shown in Asia/Jakarta time with a WIB
            // suffix; Locale.US fixes the month abbreviations, and a missing value reads as 0.
            DateFormat f = new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
            content.addView(host.textRaw(f.format(new Date(audit.optLong("created_at"))) + " WIB", 10, 0xff55758a, false));
        }
    }

    /**
     * Any action other than "suspend" or "activate" gets the session-revoke title. This covers the
     * "revoke" action the list passes in.
     */
    void change(JSONObject user, String action) {
        String title = action.equals("suspend") ? "Nonaktifkan akun" : action.equals("activate") ? "Aktifkan akun" : "Keluarkan semua sesi";
        NativeForm form = new NativeForm(host, title, user.optString("email"), "Simpan", (body, panel) -> {
            String reason = body.optString("reason").trim();
            // The reason is trimmed and checked before any network call, so a reason of 4
            // characters or 251 characters keeps the form open with an error.
            if (reason.length() < 5 || reason.length() > 250) {
                panel.fail("Isi alasan tindakan, 5–250 karakter.");
                return;
            }
            // The panel stays busy while the post runs on its own thread.
            panel.busy(true);
            new Thread(() -> {
                try {
                    // The server receives the user's principal and version from the listed data,
                    // along with the action and reason.
                    api.post("/api/admin/users", FamilyData.json("action", action,
                            "principal", user.optString("principal"), "version", user.optInt("version"),
                            "reason", reason));
                    // On success, the dialog closes and the list reloads with the same filter, so
                    // totals, badges and history show the change. On failure, the dialog stays
                    // open with the error message.
                    host.runOnUiThread(() -> {
                        panel.dialog.dismiss();
                        load();
                    });
                } catch (Exception e) {
                    host.runOnUiThread(() -> panel.fail(e.getMessage()));
                }
            }, "admin-user-change").start();
        });
        form.note("Data keluarga serta akses anggota lain tetap tersimpan.");
        // The "reason" key must match the one read from body in the submit callback.
        form.input("reason", "Alasan tindakan", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE).setMinLines(3);
        host.openShared(form);
    }
}
