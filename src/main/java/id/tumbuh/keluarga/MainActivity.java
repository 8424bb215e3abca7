/*
 * Runs the whole app on one screen. A browser sign-in request is started and then polled until it
 * is approved, refused or expires. After that, load fetches /api/family and shows either the
 * administrator view or home. Home is rebuilt from scratch from the shared fields data, child and
 * tab each time a selection changes. Every change a form makes goes through submitShared, which
 * posts to the server and calls load again. Photos and Excel exports come back through
 * onActivityResult, told apart by request code.
 */
package id.tumbuh.keluarga;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one screen: browser sign-in, then the administrator's list or the family home with
 * its tabs. Every family action goes through submitShared.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell a gallery pick,
     * a camera shot and an export target apart.
     */
    static final int GALLERY = 11, CAMERA = 12, EXPORT = 13;
    /**
     * Parallel to TASK_NAMES: index i of each array describes the same choice. Tasks draw these
     * names with the prefix "task_".
     */
    static final String[] TASK_ICONS = {"check", "meal", "bed", "book", "brush", "exercise", "toy", "backpack"};
    static final String[] TASK_NAMES = {"Lainnya", "Makan", "Tidur", "Membaca", "Sikat gigi", "Olahraga", "Beres mainan", "Sekolah"};
    /**
     * Parallel to REWARD_NAMES. Rewards without a photo draw these names with the prefix
     * "reward_".
     */
    static final String[] REWARD_ICONS = {"gift", "icecream", "toy", "movie", "ball", "bike", "game", "picnic"};
    static final String[] REWARD_NAMES = {"Hadiah", "Es krim", "Mainan", "Film", "Bola", "Sepeda", "Permainan", "Piknik"};
    ApiClient api;
    NativeBrowserSignIn signIn;
    NativeForm photoForm;
    /**
     * The last family payload, or null while signed out. load uses null to choose between a
     * full-page error and a toast.
     */
    JSONObject data;
    /**
     * child is the selected child's id, with "" meaning none. tab is one of tasks, rewards, growth
     * or family.
     */
    String child = "", tab = "tasks";
    /**
     * editing stops onResume from reloading, and so rebuilding the screen, while another screen
     * reports an edit in progress. resumed is false only until the first onResume, so the load
     * onCreate already started is not repeated.
     */
    private boolean editing, resumed;
    private TextView signInStatus;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can find and drop any poll already posted; a fresh
     * method reference would not match.
     */
    private final Runnable poller = this::poll;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        api = new ApiClient(this);
        signIn = new NativeBrowserSignIn(this, api);
        notificationExtras(getIntent());
        // notificationExtras runs first, so a tapped notification's tab and child apply to the
        // first screen built.
        if (api.signedIn()) load(); else signInScreen("");
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the notification that just
        // arrived.
        setIntent(intent);
        notificationExtras(intent);
        if (api.signedIn()) load();
    }

    @Override protected void onResume() {
        super.onResume();
        // On the first resume after onCreate, resumed is still false, which skips a second load.
        if (resumed && api.signedIn() && !editing) load();
        resumed = true;
        // Restarts polling when the user returns from the browser with a request still open;
        // onPause had stopped it.
        if (!api.signedIn() && signIn.pending()) handler.post(poller);
    }

    @Override protected void onPause() {
        super.onPause();
        handler.removeCallbacks(poller);
    }

    /** A tapped system notification's extras pick the tab and child as a note in the inbox does. */
    private void notificationExtras(Intent intent) {
        // choose ignores empty values, so an intent without these extras leaves the current tab
        // and child as they are.
        if (intent != null) choose(FamilyData.json("tab", intent.getStringExtra("notification_tab"), "childId", intent.getStringExtra("notification_child")));
    }

    private void choose(JSONObject note) {
        // Each field is overwritten only when the note carries a non-empty value.
        if (!note.optString("tab").isEmpty()) tab = note.optString("tab");
        if (!note.optString("childId").isEmpty()) child = note.optString("childId");
    }

    /**
     * Private store for the language and family_notifications settings.
     */
    SharedPreferences preferences() { return getSharedPreferences("tumbuh_preferences", MODE_PRIVATE); }

    /**
     * Today's date as yyyy-MM-dd. Locale.US keeps the digits Western whatever the device locale
     * is.
     */
    static String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }

    // Sign-in

    void signInScreen(String message) {
        // Marks the signed-out state, so a later load failure shows the full error page.
        data = null;
        LinearLayout page = column();
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setPadding(dp(28), dp(72), dp(28), dp(28));
        brand(page, 72);
        gap(page, 18);
        TextView name = textRaw("tumbuh.", 30, 0xff234b65, true);
        name.setGravity(Gravity.CENTER);
        page.addView(name);
        gap(page, 8);
        TextView intro = text("Rutinitas, hadiah dan tumbuh kembang anak dalam satu keluarga.", 14, 0xff55758a, false);
        intro.setGravity(Gravity.CENTER);
        page.addView(intro);
        gap(page, 28);
        page.addView(button("Masuk lewat browser", "profile", true, this::startSignIn), new LinearLayout.LayoutParams(-1, dp(50)));
        gap(page, 16);
        // When a request is already open, for example after the activity was recreated, the
        // waiting text replaces the given message.
        signInStatus = text(signIn.pending() ? "Menunggu persetujuan di browser…" : message, 13, 0xff286b98, false);
        signInStatus.setGravity(Gravity.CENTER);
        page.addView(signInStatus);
        setContentView(scroll(page));
    }

    private void startSignIn() {
        signInStatus.setText(tr("Membuka browser…"));
        new Thread(() -> {
            try {
                // Runs on a worker because it calls the server. The returned URL is opened in the
                // browser, and the device model labels the request.
                String url = signIn.start(Build.MODEL == null ? "Android" : Build.MODEL);
                runOnUiThread(() -> {
                    signInStatus.setText(tr("Menunggu persetujuan di browser…"));
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (ActivityNotFoundException e) { signInStatus.setText(tr("Browser tidak ditemukan di perangkat ini.")); }
                    // Dropping any queued poll first keeps at most one scheduled. The first check
                    // comes three seconds after the browser opens.
                    handler.removeCallbacks(poller);
                    handler.postDelayed(poller, 3000);
                });
            } catch (Exception e) {
                // Shows the server's message when there is one, otherwise a generic retry text.
                runOnUiThread(() -> signInStatus.setText(tr(e.getMessage() == null ? "Belum berhasil. Coba lagi." : e.getMessage())));
            }
        }, "sign-in-start").start();
    }

    /**
     * Asks once, then again every three seconds while the request is pending. A 403 means the
     * request was refused; "expired" ends it.
     */
    private void poll() {
        // 403 and 404 become "refused:" plus the message. Every other failure, including network
        // errors, counts as pending, so polling simply continues.
        new Thread(() -> {
            String status;
            try { status = signIn.poll(); }
            catch (ApiClient.ApiError e) { status = e.status == 403 || e.status == 404 ? "refused:" + e.getMessage() : "pending"; }
            catch (Exception e) { status = "pending"; }
            // An effectively final copy of status for use inside the lambda.
            String result = status;
            runOnUiThread(() -> {
                // Drops the result when the activity is gone. It also drops it when the user is
                // already signed in and the result is anything but approved, such as a late poll.
                if (isDestroyed() || api.signedIn() && !result.equals("approved")) return;
                // The request state is cleared before loading, so onResume will not start polling
                // again.
                if (result.equals("approved")) { signIn.clear(); load(); }
                else if (result.equals("expired")) { signIn.clear(); signInScreen("Permintaan masuk kedaluwarsa. Silakan coba lagi."); }
                else if (result.startsWith("refused:")) { signIn.clear(); signInScreen(result.substring(8)); }
                else { handler.removeCallbacks(poller); handler.postDelayed(poller, 3000); }
            });
        }, "sign-in-poll").start();
    }

    void load() {
        new Thread(() -> {
            try {
                // Fetched on the worker; the screen is only touched inside runOnUiThread.
                JSONObject family = api.get("/api/family");
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    data = family;
                    // Called after every successful load.
                    FamilyNotifications.schedule(this);
                    // An administrator account replaces the whole screen with the NativeAdmin view
                    // and never reaches home.
                    if (family.optBoolean("administrator")) setContentView(new NativeAdmin(this, api, family.optString("email")).view());
                    else home();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // 401 means the session is no longer valid. The stored session and
                    // notifications are cleared and the server's message is shown on the sign-in
                    // screen.
                    if (e instanceof ApiClient.ApiError && ((ApiClient.ApiError) e).status == 401) {
                        api.clear();
                        FamilyNotifications.cancel(this);
                        signInScreen(e.getMessage());
                    } else if (data == null) {
                        LinearLayout page = column();
                        page.setPadding(dp(28), dp(72), dp(28), dp(28));
                        page.addView(text(e.getMessage() == null ? "Data keluarga belum dapat dimuat." : e.getMessage(), 14, 0xff234b65, false));
                        page.addView(button("Coba lagi", "clock", true, this::load));
                        setContentView(page);
                    } else toast(e.getMessage());
                });
            }
        }, "family-load").start();
    }

    void logout() {
        new Thread(() -> {
            // Any error from the server call is ignored; the sign-in screen appears either way.
            try { api.logout(); } catch (Exception ignored) { }
            runOnUiThread(() -> {
                FamilyNotifications.cancel(this);
                signInScreen("Anda sudah keluar.");
            });
        }, "sign-out").start();
    }

    void administratorLogout() { logout(); }

    // Home

    boolean parent() { return FamilyData.object(data, "viewer").optString("role").equals("parent"); }

    /**
     * Linear search of children by id. When nothing matches it returns an empty object, so opt
     * calls yield "" or 0 and callers can test length() == 0.
     */
    JSONObject chosen() {
        for (JSONObject item : FamilyData.array(data, "children")) if (item.optString("id").equals(child)) return item;
        return new JSONObject();
    }

    void home() {
        List<JSONObject> children = FamilyData.array(data, "children");
        // A child viewer is always pinned to their own childId. A parent whose selection is
        // missing falls back to the first child, or to "" when there are none.
        if (!parent()) child = FamilyData.object(data, "viewer").optString("childId");
        else if (chosen().length() == 0) child = children.isEmpty() ? "" : children.get(0).optString("id");
        // The family tab is for parents only.
        if (!parent() && tab.equals("family")) tab = "tasks";
        LinearLayout root = column();
        root.setBackgroundColor(0xfff4f9fc);
        LinearLayout header = row();
        header.setBackgroundColor(Color.WHITE);
        header.setPadding(dp(14), dp(12), dp(10), dp(12));
        brand(header, 34);
        LinearLayout who = column();
        who.setPadding(dp(10), 0, 0, 0);
        who.addView(textRaw("tumbuh.", 18, 0xff234b65, true));
        // Parents see their profile name here; a child sees their own name.
        who.addView(textRaw(parent() ? FamilyData.object(data, "profile").optString("name") : chosen().optString("name"), 11, 0xff55758a, false));
        header.addView(who, new LinearLayout.LayoutParams(0, -2, 1));
        headerButton(header, "bell", "Kabar keluarga", this::inbox);
        headerButton(header, "settings", "Pengaturan", this::settings);
        // Only parents get the Excel export.
        if (parent()) headerButton(header, "download", "Unduh Excel", this::exportExcel);
        headerButton(header, "logout", "Keluar akun", this::logout);
        root.addView(header);
        if (parent()) {
            LinearLayout strip = row();
            strip.setPadding(dp(12), dp(10), dp(12), dp(4));
            for (JSONObject item : children) {
                String id = item.optString("id");
                // Each button captures its own id, and tapping it rebuilds the whole of home with
                // that child selected.
                Button pick = button("", "", false, () -> { child = id; home(); });
                pick.setText(item.optString("name"));
                // The selected child gets a tinted fill and a darker border.
                pick.setBackground(shape(id.equals(child) ? 0xffdcefff : Color.WHITE, 20, id.equals(child) ? 0xff286b98 : 0xffcfe5f2));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(40));
                params.rightMargin = dp(6);
                strip.addView(pick, params);
            }
            strip.addView(button("Tambah anak", "plus", false, () -> childForm(null)), new LinearLayout.LayoutParams(-2, dp(40)));
            HorizontalScrollView slider = new HorizontalScrollView(this);
            slider.addView(strip);
            root.addView(slider);
        }
        LinearLayout tabs = row();
        tabs.setPadding(dp(12), dp(8), dp(12), dp(4));
        // Pairs of tab key and label. The key is what gets stored in tab.
        String[][] names = {{"tasks", "Rutinitas"}, {"rewards", "Hadiah"}, {"growth", "Tumbuh kembang"}, {"family", "Keluarga"}};
        for (String[] item : names) {
            // Skips the family tab for non-parents, matching the reset above.
            if (item[0].equals("family") && !parent()) continue;
            Button choose = button(item[1], "", false, () -> { tab = item[0]; home(); });
            choose.setTextSize(11);
            choose.setBackground(shape(tab.equals(item[0]) ? 0xff286b98 : Color.WHITE, 12, 0xffcfe5f2));
            choose.setTextColor(tab.equals(item[0]) ? Color.WHITE : 0xff234b65);
            tabs.addView(choose, new LinearLayout.LayoutParams(0, dp(42), 1));
        }
        root.addView(tabs);
        LinearLayout content = column();
        content.setPadding(dp(14), dp(10), dp(14), dp(28));
        // The family tab works without any child. The other tabs need one, or they show the
        // empty-state text.
        if (tab.equals("family")) family(content);
        else if (child.isEmpty()) content.addView(text("Belum ada anak. Tambahkan anak untuk mulai.", 14, 0xff55758a, false));
        else if (tab.equals("rewards")) rewards(content);
        else if (tab.equals("growth")) growth(content);
        else tasks(content);
        // Height 0 with weight 1 lets the scroll area fill whatever space remains below the header
        // and tabs.
        root.addView(scroll(content), new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    /**
     * An icon-only button whose label becomes the content description for screen readers.
     */
    private void headerButton(LinearLayout header, String icon, String label, Runnable action) {
        Button item = button("", icon, false, action);
        item.setContentDescription(tr(label));
        header.addView(item, new LinearLayout.LayoutParams(dp(42), dp(42)));
    }

    void tasks(LinearLayout content) {
        boolean parent = parent();
        String today = today();
        // The chosen child's tasks for today, as FamilyData.orderedTasks returns them.
        List<JSONObject> tasks = FamilyData.orderedTasks(data, child, today, true);
        if (tasks.isEmpty()) content.addView(text("Belum ada rutinitas.", 14, 0xff55758a, false));
        for (JSONObject task : tasks) {
            String id = task.optString("id");
            // Looks up this task's completion, passing whether the task repeats only once. No
            // completion gives null.
            JSONObject done = FamilyData.completion(data, id, today, task.optString("repeat").equals("once"));
            // "" means not done; otherwise the status is pending or approved.
            String status = done == null ? "" : done.optString("status");
            LinearLayout card = card(status.equals("approved") ? 0xffeefaf0 : Color.WHITE);
            LinearLayout line = row();
            icon(line, "task_" + task.optString("icon"), 0xff286b98, 0xffdcefff, 36);
            LinearLayout body = column();
            body.setPadding(dp(10), 0, 0, 0);
            body.addView(textRaw(task.optString("title"), 15, 0xff234b65, true));
            body.addView(textRaw(tr(task.optString("period")) + " · " + task.optInt("stars") + " ★", 12, 0xff55758a, false));
            body.addView(text(status.equals("approved") ? "Disetujui" : status.equals("pending") ? "Menunggu persetujuan" : "Belum dikerjakan", 12, 0xff286b98, true));
            line.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
            // Uses the completion's own date when there is one, otherwise today, so approving
            // refers to the date that was actually submitted.
            JSONObject when = FamilyData.json("taskId", id, "date", done == null ? today : done.optString("date"));
            // A child can mark only a task not yet done. A parent can approve only a pending one.
            if (!parent && status.isEmpty()) line.addView(button("Selesai", "check", true, () -> submitShared("complete", when, null)));
            if (parent && status.equals("pending")) line.addView(button("Setujui", "check", true, () -> submitShared("approve", when, null)));
            card.addView(line);
            content.addView(card);
            gap(content, 10);
        }
        if (parent) content.addView(button("Tambah rutinitas", "plus", true, this::taskForm));
    }

    void taskForm() {
        // Saving posts the form fields with action "task".
        NativeForm form = new NativeForm(this, "Tambah rutinitas", "", "Simpan", (body, panel) -> submitShared("task", body, panel));
        form.string("title", "Nama rutinitas", "");
        form.choice("period", "Waktu", new String[]{"Pagi", "Siang", "Sore", "Malam"}, new String[]{"Pagi", "Siang", "Sore", "Malam"}, "Pagi");
        form.choice("repeat", "Pengulangan", new String[]{"Setiap hari", "Sekali"}, new String[]{"daily", "once"}, "daily");
        form.pair("period", "repeat");
        // Brings up a numeric keyboard for the star count.
        form.number("stars", "Bintang", "1").setInputType(InputType.TYPE_CLASS_NUMBER);
        form.section("");
        // The "task_" prefix matches the one tasks uses when drawing the icon.
        form.icons(TASK_ICONS, TASK_NAMES, "check", "task_");
        form.children(data, child);
        openShared(form);
    }

    void rewards(LinearLayout content) {
        boolean parent = parent();
        // Balance of the chosen child, or 0 when none is found.
        content.addView(textRaw(tr("Saldo") + " " + chosen().optString("name") + ": " + chosen().optInt("balance") + " ★", 16, 0xff234b65, true));
        gap(content, 10);
        for (JSONObject reward : FamilyData.array(data, "rewards")) {
            JSONArray eligible = reward.optJSONArray("eligibleChildIds");
            // A reward with a list is shown only when the list's JSON text contains the quoted
            // child id. For example, ["a","b"] contains "\"a\"", so child a sees it. A reward
            // without a list is shown to every child.
            if (eligible != null && !eligible.toString().contains("\"" + child + "\"")) continue;
            LinearLayout card = card(Color.WHITE);
            LinearLayout line = row();
            // Shows the icon when there is no photo. Otherwise the photo loads in the background
            // into an empty 40 dp view.
            if (reward.optString("photoId").isEmpty()) icon(line, "reward_" + reward.optString("icon"), 0xff286b98, 0xffdcefff, 40);
            else {
                ImageView photo = new ImageView(this);
                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                line.addView(photo, new LinearLayout.LayoutParams(dp(40), dp(40)));
                loadImage("/api/reward-photo/" + reward.optString("photoId"), photo);
            }
            LinearLayout body = column();
            body.setPadding(dp(10), 0, 0, 0);
            body.addView(textRaw(reward.optString("title"), 15, 0xff234b65, true));
            body.addView(textRaw(reward.optInt("cost") + " ★", 12, 0xff55758a, false));
            line.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
            card.addView(line);
            LinearLayout actions = row();
            // allowShared counts as true when the key is absent, matching the form's default.
            if (reward.optBoolean("allowShared", true)) actions.addView(button("Patungan", "users", false, () -> new NativeSharedRewards(this, data, child, parent).create(reward)));
            if (parent) actions.addView(button("Ubah", "edit", false, () -> rewardForm(reward)));
            card.addView(actions);
            content.addView(card);
            gap(content, 10);
        }
        if (parent) content.addView(button("Tambah hadiah", "plus", true, () -> rewardForm(null)));
        gap(content, 14);
        // The shared-reward section for the chosen child comes after the reward cards.
        content.addView(new NativeSharedRewards(this, data, child, parent).view());
    }

    /** A form that adds an item, or changes the given one (its id sent along), through submitShared. */
    NativeForm itemForm(String action, JSONObject existing, String add, String change) {
        // The title tells adding from changing. The id goes into the body only for an existing
        // item, which is how the server gets the item to change.
        return new NativeForm(this, existing == null ? add : change, "", "Simpan", (body, panel) -> {
            if (existing != null) body.put("id", existing.optString("id"));
            submitShared(action, body, panel);
        });
    }

    void rewardForm(JSONObject reward) {
        // An empty object when adding, so every opt call below returns its default.
        JSONObject item = reward == null ? new JSONObject() : reward;
        NativeForm form = itemForm("reward", reward, "Tambah hadiah", "Ubah hadiah");
        form.string("title", "Nama hadiah", item.optString("title"));
        // A new reward starts with an empty cost field rather than "0".
        form.number("cost", "Harga (bintang)", reward == null ? "" : String.valueOf(item.optInt("cost"))).setInputType(InputType.TYPE_CLASS_NUMBER);
        // New rewards start with the gift icon.
        form.rewardAppearance(REWARD_ICONS, REWARD_NAMES, item.optString("icon", "gift"), item.optString("photoId"));
        form.check("allowShared", "Boleh patungan", item.optBoolean("allowShared", true));
        JSONArray ids = item.optJSONArray("eligibleChildIds");
        // The set stays null when the reward has no list, which includes a new reward; otherwise
        // it holds the reward's child ids.
        Set<String> eligible = ids == null ? null : new HashSet<>();
        for (int index = 0; ids != null && index < ids.length(); index++) eligible.add(ids.optString(index));
        form.children(data, eligible);
        openShared(form);
    }

    void childForm(JSONObject existing) {
        JSONObject item = existing == null ? new JSONObject() : existing;
        NativeForm form = itemForm("child", existing, "Tambah anak", "Ubah data anak");
        form.string("name", "Nama anak", item.optString("name"));
        form.date("dob", "Tanggal lahir", item.optString("dob"));
        form.choice("sex", "Jenis kelamin", new String[]{"Laki-laki", "Perempuan"}, new String[]{"L", "P"}, item.optString("sex"));
        form.photo();
        // Shows a stored photo in the preview; it loads in the background.
        if (!item.optString("photoId").isEmpty()) {
            form.preview.setVisibility(View.VISIBLE);
            loadImage("/api/child-photo/" + item.optString("photoId"), form.preview);
        }
        openShared(form);
    }

    void growth(LinearLayout content) {
        // viewer is true for anyone who is not a parent, meaning a child.
        boolean viewer = !parent();
        JSONObject person = chosen();
        JSONArray measures = new JSONArray(FamilyData.own(data, "measures", child));
        JSONObject charts = FamilyData.object(data, "growth");
        for (boolean weight : new boolean[]{true, false}) {
            // A child's chart uses the server's prepared growth data. A parent's chart is built
            // from the child's profile, their own measurements and today.
            NativeGrowthChart chart = viewer ? new NativeGrowthChart(this, FamilyData.object(charts, weight ? "weight" : "height"), weight)
                : new NativeGrowthChart(this, person, measures, weight, today());
            LinearLayout card = card(Color.WHITE);
            card.addView(text(weight ? "Berat badan" : "Tinggi badan", 16, 0xff234b65, true));
            TextView range = textRaw("", 12, 0xff286b98, true), source = textRaw("", 11, 0xff55758a, false);
            // The labels are refreshed whenever the chart's window moves, and run once here to
            // fill them at the start.
            Runnable labels = () -> { range.setText(chart.rangeLabel()); source.setText(chart.source()); };
            chart.onWindowChanged(labels);
            labels.run();
            card.addView(range);
            card.addView(chart, new LinearLayout.LayoutParams(-1, dp(260)));
            card.addView(source);
            LinearLayout moves = row();
            // The outer buttons shift the chart window by 12 back or forward; the middle one
            // resets it to the current age.
            for (Button move : new Button[]{button("Sebelumnya", "back", false, () -> chart.shift(-12)), button("Usia sekarang", "clock", false, chart::resetAge), button("Berikutnya", "next", false, () -> chart.shift(12))}) {
                move.setTextSize(11);
                moves.addView(move, new LinearLayout.LayoutParams(0, dp(42), 1));
            }
            card.addView(moves);
            content.addView(card);
            gap(content, 12);
        }
        if (!viewer) content.addView(button("Tambah pengukuran", "plus", true, this::measureForm));
    }

    void measureForm() {
        // Age from the birth date to today as computed by NativeGrowthChart.months. With no child
        // chosen, the birth date is "".
        double age = NativeGrowthChart.months(chosen().optString("dob"), today());
        NativeForm form = new NativeForm(this, "Tambah pengukuran", chosen().optString("name"), "Simpan", (body, panel) -> {
            // The form has no child field, so the selected child's id is added before posting.
            body.put("childId", child);
            submitShared("measure", body, panel);
        });
        form.date("date", "Tanggal ukur", today());
        form.number("weight", "Berat (kg)", "");
        form.number("height", "Tinggi (cm)", "");
        form.pair("weight", "height");
        // Picks the default position by age: 18 gives lying and 30 gives standing.
        form.choice("position", "Posisi ukur tinggi", new String[]{"Berbaring", "Berdiri"}, new String[]{"lying", "standing"}, age < 24 ? "lying" : "standing");
        openShared(form);
    }

    void family(LinearLayout content) {
        content.addView(new NativeParentProfile(this, api, data).view());
        gap(content, 12);
        content.addView(new NativeParents(this, api, FamilyData.object(data, "access")).view());
        gap(content, 12);
        // The child card needs a selected child; the profile and parent sections above do not.
        if (child.isEmpty()) return;
        LinearLayout card = card(Color.WHITE);
        LinearLayout line = row();
        ImageView face = avatar(chosen(), 48);
        // The letter avatar stays until the photo arrives and replaces it.
        if (!chosen().optString("photoId").isEmpty()) loadImage("/api/child-photo/" + chosen().optString("photoId"), face);
        line.addView(face, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout body = column();
        body.setPadding(dp(12), 0, 0, 0);
        body.addView(textRaw(chosen().optString("name"), 16, 0xff234b65, true));
        // Any value other than "L", including "", is labelled Perempuan.
        body.addView(textRaw(chosen().optString("dob") + " · " + tr(chosen().optString("sex").equals("L") ? "Laki-laki" : "Perempuan"), 12, 0xff55758a, false));
        line.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(line);
        card.addView(button("Ubah data anak", "edit", false, () -> childForm(chosen())));
        content.addView(card);
    }

    // Header actions

    void inbox() {
        new Thread(() -> {
            try {
                // Asks for notes in the stored language, which defaults to "id".
                JSONObject notes = api.get("/api/notifications?lang=" + preferences().getString("language", "id"));
                // The inbox gets settings as a callback so it can open the settings form.
                runOnUiThread(() -> new NativeInbox(this, api, notes, this::settings).show());
            } catch (Exception e) { runOnUiThread(() -> toast(e.getMessage())); }
        }, "family-inbox").start();
    }

    /**
     * Applies the note's tab and child, then reloads so home opens on them.
     */
    void openFamilyNotification(JSONObject note) {
        choose(note);
        load();
    }

    void settings() {
        SharedPreferences settings = preferences();
        NativeForm form = new NativeForm(this, "Pengaturan", "", "Simpan", (body, panel) -> {
            boolean wanted = body.optBoolean("family_notifications");
            // commit writes at once, so the new values are stored before the calls below.
            settings.edit().putString("language", body.optString("language")).putBoolean("family_notifications", wanted).commit();
            panel.dialog.dismiss();
            // Asks for notification permission only when notifications are wanted and not yet
            // allowed. onRequestPermissionsResult schedules again once the user answers.
            if (wanted && !FamilyNotifications.allowed(this)) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, FamilyNotifications.PERMISSION);
            if (wanted) FamilyNotifications.schedule(this); else FamilyNotifications.cancel(this);
            // Rebuilds home so a language change shows right away; skipped while signed out.
            if (data != null) home();
        });
        form.choice("language", "Bahasa", new String[]{"Bahasa Indonesia", "English"}, new String[]{"id", "en"}, settings.getString("language", "id"));
        form.check("family_notifications", "Kabar keluarga di perangkat ini", settings.getBoolean("family_notifications", false));
        openShared(form);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Schedules after any answer to the permission request, granted or not.
        if (code == FamilyNotifications.PERMISSION) FamilyNotifications.schedule(this);
    }

    /**
     * Lets the user pick where the .xlsx goes; the bytes are written in onActivityResult under
     * EXPORT.
     */
    void exportExcel() {
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            .putExtra(Intent.EXTRA_TITLE, "tumbuh-keluarga.xlsx");
        try { startActivityForResult(create, EXPORT); } catch (ActivityNotFoundException e) { toast("Tidak ada aplikasi untuk menyimpan berkas."); }
    }

    // Host calls of the Native* screens and forms: confirm, submit, open, reload, photos and images

    void sharedConfirm(String message, Runnable action) {
        // Cancel only closes the dialog; action runs only on confirm.
        new AlertDialog.Builder(this).setMessage(tr(message))
            .setNegativeButton(tr("Batal"), null)
            .setPositiveButton(tr("Lanjutkan"), (dialog, which) -> action.run()).show();
    }

    /**
     * Posts {action, ...} to /api/family, as multipart when the form holds a photo, then closes the
     * form and reloads; a failure shows on the form, or as a toast without one.
     */
    void submitShared(String action, JSONObject body, NativeForm form) {
        // The photo is read now, before the worker starts; there is none without a form.
        byte[] photo = form == null ? null : form.photo;
        // JSONObject.put declares a checked exception, which is ignored here.
        try { body.put("action", action); } catch (Exception ignored) { }
        // Marks the form busy while the request is in flight.
        if (form != null) form.busy(true);
        new Thread(() -> {
            try {
                // A photo sends the body with it through upload; otherwise the body is posted as
                // JSON.
                if (photo != null) api.upload(body, photo); else api.post("/api/family", body);
                runOnUiThread(() -> {
                    // Closes the form, then reloads so the screen shows the change.
                    if (form != null) form.dialog.dismiss();
                    load();
                });
            } catch (Exception e) {
                // Errors stay on the open form so the user can retry; without a form they appear
                // as a toast.
                runOnUiThread(() -> { if (form != null) form.fail(e.getMessage()); else toast(e.getMessage()); });
            }
        }, "family-action").start();
    }

    /**
     * Hooks for the Native* screens. parentEditing sets the flag that keeps onResume from
     * reloading mid-edit.
     */
    void openShared(NativeForm form) { form.show(); }

    void parentChanged() { load(); }

    void parentEditing(boolean active) { editing = active; }

    void choosePhoto(NativeForm form, boolean camera) {
        // Remembers which form gets the picture. Only one form can wait at a time, and a later
        // pick replaces it.
        photoForm = form;
        // The camera returns a small bitmap in the extras; the gallery returns a content URI.
        Intent pick = camera ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE) : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        try { startActivityForResult(pick, camera ? CAMERA : GALLERY); } catch (ActivityNotFoundException e) { toast("Aplikasi foto tidak ditemukan."); }
    }

    @Override protected void onActivityResult(int code, int result, Intent intent) {
        super.onActivityResult(code, result, intent);
        // Cancelled or empty results are dropped for every request code.
        if (result != RESULT_OK || intent == null) return;
        if (code == EXPORT && intent.getData() != null) {
            Uri target = intent.getData();
            new Thread(() -> {
                // The stream is closed by try-with-resources. The Excel bytes are fetched on the
                // same worker.
                try (OutputStream out = getContentResolver().openOutputStream(target)) {
                    out.write(api.excel());
                    runOnUiThread(() -> toast("Berkas Excel tersimpan."));
                } catch (Exception e) { runOnUiThread(() -> toast(e.getMessage())); }
            }, "family-export").start();
            return;
        }
        NativeForm form = photoForm;
        // Ignores photo results when no form is waiting, and any unknown code.
        if (form == null || (code != GALLERY && code != CAMERA)) return;
        try {
            Bitmap source;
            // The camera result is read from the "data" extra.
            if (code == CAMERA) source = (Bitmap) intent.getExtras().get("data");
            else try (InputStream in = getContentResolver().openInputStream(intent.getData())) { source = BitmapFactory.decodeStream(in); }
            // Scaled to 1024 px at most and encoded again, so no metadata from the original goes along.
            float scale = Math.min(1f, 1024f / Math.max(source.getWidth(), source.getHeight()));
            // Each side is scaled by the same factor. A 4000×3000 image gives scale 1024/4000 =
            // 0.256, so 1024×768. Smaller images keep scale 1, and Math.max keeps each side at
            // least 1 px.
            Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)), Math.max(1, Math.round(source.getHeight() * scale)), true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encoded as JPEG at quality 85.
            small.compress(Bitmap.CompressFormat.JPEG, 85, out);
            // submitShared sends these bytes as the form's upload. The preview and remove button
            // appear only once a photo is set.
            form.photo = out.toByteArray();
            form.preview.setImageBitmap(small);
            form.preview.setVisibility(View.VISIBLE);
            form.photoRemove.setVisibility(View.VISIBLE);
        } catch (Exception e) { toast("Foto belum dapat dibaca."); }
    }

    /**
     * Fetches and decodes on a worker. Any failure or undecodable data leaves the view unchanged,
     * without a message.
     */
    void loadImage(String path, ImageView view) {
        new Thread(() -> {
            try {
                byte[] bytes = api.image(path);
                Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (image != null) runOnUiThread(() -> view.setImageBitmap(image));
            } catch (Exception ignored) { }
        }, "image-load").start();
    }

    // Views

    String tr(String text) { return UiStrings.translate(this, text); }

    /**
     * A null message falls back to the generic retry text.
     */
    void toast(String message) { Toast.makeText(this, tr(message == null ? "Belum berhasil. Coba lagi." : message), Toast.LENGTH_SHORT).show(); }

    /**
     * Converts dp to pixels: at density 2.0, 18 gives 36.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    LinearLayout row() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * fillViewport lets short content stretch to the full height.
     */
    ScrollView scroll(View inside) {
        ScrollView view = new EdgeScrollView(this);
        view.setFillViewport(true);
        view.addView(inside);
        return view;
    }

    /**
     * A spacer 1 px wide and size dp tall.
     */
    void gap(LinearLayout parent, int size) { parent.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(size))); }

    /**
     * text translates its value first; textRaw shows it as given and is used for names, titles and
     * numbers.
     */
    TextView text(String value, int size, int color, boolean bold) { return textRaw(tr(value), size, color, bold); }

    TextView textRaw(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        // A stroke of 0 means no border.
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    LinearLayout card(int color) {
        LinearLayout view = column();
        view.setPadding(dp(16), dp(14), dp(16), dp(14));
        view.setBackground(shape(color, 16, 0xffdeebf3));
        return view;
    }

    /**
     * An empty label shows the icon alone; the caller sets its content description.
     */
    Button button(String label, String icon, boolean primary, Runnable action) {
        Button view = new Button(this);
        view.setText(tr(label));
        view.setAllCaps(false);
        view.setTextSize(13);
        view.setTextColor(primary ? Color.WHITE : 0xff234b65);
        view.setBackground(shape(primary ? 0xff286b98 : Color.WHITE, 12, primary ? 0 : 0xffcfe5f2));
        view.setPadding(dp(12), 0, dp(12), 0);
        if (!icon.isEmpty()) {
            Drawable glyph = glyph(icon, primary ? Color.WHITE : 0xff286b98);
            // With no label, the glyph is inset 11 dp as a foreground and fills the button. With a
            // label, it sits at the start of the text.
            if (label.isEmpty()) view.setForeground(new InsetDrawable(glyph, dp(11)));
            else view.setCompoundDrawablesRelativeWithIntrinsicBounds(glyph, null, null, null);
            view.setCompoundDrawablePadding(dp(6));
        }
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    /**
     * Draws a LineIcon into an 18 dp bitmap. Calling layout first gives the unattached view a size
     * before it is drawn.
     */
    private Drawable glyph(String name, int color) {
        LineIcon view = new LineIcon(this, name, color);
        int size = dp(18);
        view.layout(0, 0, size, size);
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(image));
        return new BitmapDrawable(getResources(), image);
    }

    LineIcon icon(LinearLayout parent, String name, int color, int background, int size) {
        LineIcon view = new LineIcon(this, name, color);
        // A corner radius of half the size makes the background round; the padding is a fifth of
        // the size on each side.
        view.setBackground(shape(background, size / 2, 0));
        view.setPadding(dp(size / 5), dp(size / 5), dp(size / 5), dp(size / 5));
        parent.addView(view, new LinearLayout.LayoutParams(dp(size), dp(size)));
        return view;
    }

    void brand(LinearLayout parent, int size) { icon(parent, "sprout", Color.WHITE, 0xff286b98, size); }

    /**
     * A round picture with the first letter of the name, until a photo replaces it.
     */
    ImageView avatar(JSONObject person, int size) {
        int side = dp(size);
        Bitmap image = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Blue when the person's parent flag is set, green otherwise.
        paint.setColor(person.optBoolean("parent") ? 0xff286b98 : 0xff43a36b);
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        String name = person.optString("name").trim();
        paint.setColor(Color.WHITE);
        paint.setTextSize(side * .45f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The upper-cased first letter, or "?" for an empty name, centred horizontally with its
        // baseline at 62% of the height.
        canvas.drawText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT), side / 2f, side * .62f, paint);
        ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageBitmap(image);
        return view;
    }
}
