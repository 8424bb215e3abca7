/*
 * Helpers that drive MainActivity under Robolectric the way a user would, and that reach the
 * service directly over HTTP. waitFor and settle advance the main looper and also sleep in real
 * time, so the app's background threads can finish. tap and submit call settle after each click.
 * signIn, session and routineDone create accounts and data through approve and call, passing each
 * returned Set-Cookie pair back as a Cookie header. Views are found by walking the tree with
 * collect. top falls back to the static current that start sets, so start must run before anything
 * reads the screen.
 */
package id.tumbuh.keluarga;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests share: the app started and signed in against the stand-in service as a person
 * would, and the screen read and tapped by its texts.
 */
abstract class Screens {
    static final String ADMIN = "admin@tumbuh.example";

    static String email(String who) { return who + "-" + Long.toHexString(System.nanoTime()) + "@test.example"; }

    /** Runs the main looper, with its clock moving on, until the value is there or 30 s pass. */
    static <T> T waitFor(String what, Supplier<T> value) {
        // The deadline is wall-clock time, separate from the looper clock that idleFor moves
        // forward 250 ms per pass.
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            T result = value.get();
            // Any non-null value other than Boolean.FALSE ends the wait. A Boolean supplier
            // therefore waits for true, and any other supplier waits for a non-null result such as
            // an Intent.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("waited in vain for " + what + "; screen: " + texts(top()));
            // The real-time sleep gives the app's background threads time to run between looper
            // passes.
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * settle waits only for threads whose name is exactly one of these. Background work started
     * under any other name is not waited for.
     */
    static final List<String> WORK = java.util.Arrays.asList("family-load", "family-action", "parent-invitation", "parent-profile-save", "image-load",
        "admin-users", "admin-user-change", "sign-in-start", "sign-in-poll", "family-inbox", "family-export", "sign-out", "tumbuh-family-notifications");

    /** Runs the main looper until none of the app's background threads has been seen twice running. */
    static void settle() {
        long deadline = System.currentTimeMillis() + 30_000;
        // Two quiet checks in a row are needed because idling the looper can run callbacks that
        // start another named thread after a check found none. After 30 s the loop stops without
        // failing, unlike waitFor.
        for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            boolean busy = false;
            // A thread counts as busy only if it is still alive when Thread.getAllStackTraces
            // takes its snapshot.
            for (Thread thread : Thread.getAllStackTraces().keySet()) busy |= WORK.contains(thread.getName());
            quiet = busy ? 0 : quiet + 1;
        }
        // This runs any tasks the last thread posted, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Set by start, and read by top when no dialog is showing.
     */
    static MainActivity current;

    /**
     * setup() takes the new Activity through create, start and resume, so its views exist and are
     * visible.
     */
    static MainActivity start() { return current = Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Signed out first, then the sign-in button, the browser's page approved with this email (and child), the home or admin screen. */
    static MainActivity signIn(String email, String child) throws Exception {
        // Clearing the saved session first makes the new Activity open on the sign-in screen
        // instead of restoring an earlier account.
        new SecureSession(RuntimeEnvironment.getApplication()).clear();
        MainActivity app = start();
        tap(app.getWindow().getDecorView(), "Masuk lewat browser");
        // getNextStartedActivity gives null until the app has fired the browser intent, so it is
        // polled.
        Intent browser = waitFor("the browser", () -> shadowOf(app).getNextStartedActivity());
        // The intent's data URI is the sign-in page. The test posts the form to it directly
        // instead of opening a browser.
        approve(browser.getData().toString(), email, child);
        // For a parent the wanted text is "", which shows matches as soon as any text is on
        // screen. For a child, the child's name must appear.
        waitFor("the home", () -> app.data != null && shows(app.getWindow().getDecorView(), child == null ? "" : child));
        settle();
        return app;
    }

    static String approve(String url, String email, String child) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setRequestMethod("POST");
        page.setDoOutput(true);
        page.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = page.getOutputStream()) {
            // A null child is sent as an empty field, which makes the approval a parent sign-in.
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&child=" + URLEncoder.encode(child == null ? "" : child, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection.getInputStream throws on an error status, so a refused approval fails
        // the test here.
        return new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** An account signed in over HTTP, as another device would; returns its Cookie header. */
    static String session(String email, String child) throws Exception {
        // %064x pads the nanoTime value to 64 hex digits. For example, 0x1f gives 62 zeros
        // followed by "1f".
        String verifier = String.format("%064x", System.nanoTime());
        // Index 1 of the result is the response body, whose "id" names this sign-in request.
        String id = new JSONObject(call("POST", "/api/native-login", "", "{\"action\":\"start\",\"deviceName\":\"test\",\"challenge\":\"" + NativeBrowserSignIn.challenge(verifier) + "\"}")[1]).getString("id");
        // The approval has returned before the poll below, so a single poll is made.
        approve("https://family-app.example/android-login?request=" + id, email, child);
        // Index 2 is the session's name=value cookie pair, ready to be used as a Cookie header.
        return call("POST", "/api/native-login", "", "{\"action\":\"poll\",\"id\":\"" + id + "\",\"verifier\":\"" + verifier + "\"}")[2];
    }

    /** A parent's new routine for the named child, marked done by that child; returns {taskId, date}. */
    static JSONObject routineDone(String email, String parent, String name, String title, int stars) throws Exception {
        JSONObject data = new JSONObject(call("GET", "/api/family", parent, null)[1]);
        // The task is created for the named child only.
        call("POST", "/api/family", parent, FamilyData.json("action", "task", "title", title, "period", "Sore", "repeat", "daily", "icon", "book", "stars", stars, "childIds", new org.json.JSONArray().put(child(data, name).getString("id"))).toString());
        data = new JSONObject(call("GET", "/api/family", parent, null)[1]);
        // The new task is taken as the last entry of "tasks" in the reloaded family.
        JSONObject when = FamilyData.json("taskId", FamilyData.array(data, "tasks").get(FamilyData.array(data, "tasks").size() - 1).getString("id"), "date", MainActivity.today());
        // The completion is posted from a second session signed in as the child. A copy of when is
        // extended with "action", so the returned object keeps only taskId and date.
        if (!"200".equals(call("POST", "/api/family", session(email, name), new JSONObject(when.toString()).put("action", "complete").toString())[0])) throw new AssertionError("not done");
        return when;
    }

    static JSONObject child(JSONObject data, String name) {
        // The name must match exactly. The first child with that name is returned.
        for (JSONObject item : FamilyData.array(data, "children")) if (item.optString("name").equals(name)) return item;
        throw new AssertionError("no child " + name);
    }

    /** Taps "Galeri" and answers the picker with a picture larger than the app keeps. */
    static void gallery(MainActivity app) throws Exception {
        // "Galeri" is looked up on the dialog if one is showing, otherwise on the Activity.
        tap(top(), "Galeri");
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File file = new File(app.getCacheDir(), "pick.png");
        // The picture is 1600×1200, larger than the app keeps.
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // No settle follows, so the caller must wait for the app to handle the picture.
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Status, body and the Set-Cookie pair that sets a value of one request to the service. */
    static String[] call(String method, String path, String cookie, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiClient.BASE + path).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed, so a redirect answer comes back as its own status.
        c.setInstanceFollowRedirects(false);
        // An empty string sends an empty Cookie header, as an unsigned request.
        c.setRequestProperty("Cookie", cookie);
        // A null body sends no request body, as used for GET.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = c.getResponseCode();
        String set = "";
        for (java.util.Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet())
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) for (String value : header.getValue()) if (!value.split(";")[0].endsWith("=")) set = value.split(";")[0];
        // getErrorStream can be null, in which case the body is returned as "".
        java.io.InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        return new String[]{String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8), set};
    }

    /** The dialog on top, else the Activity's window. */
    static View top() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed is ignored, and the Activity's window is used.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView();
    }

    /**
     * Unlike top, this gives the latest dialog even when it is no longer showing.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // The visitor returns false, so every child is visited. Texts come out in depth-first
        // order, and hidden or empty views are left out.
        collect(root, view -> { if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString()); return false; });
        return out;
    }

    static boolean shows(View root, String text) {
        // Matches on a substring, so an empty text is found whenever anything is shown.
        for (String shown : texts(root)) if (shown.contains(text)) return true;
        return false;
    }

    /** The shown view whose text, hint or content description is exactly this. */
    static View find(View root, String text) {
        // A one-element array holds the result because the lambda can only capture effectively
        // final locals.
        View[] found = new View[1];
        collect(root, view -> {
            boolean match = view.isShown() && (view instanceof TextView && (((TextView) view).getText().toString().equals(text) || text.equals(String.valueOf(((TextView) view).getHint())))
                || text.equals(String.valueOf(view.getContentDescription())));
            if (match && found[0] == null) found[0] = view;
            // Returning the match stops the walk below a matching view. found keeps the first
            // match in depth-first order.
            return match;
        });
        // The failure message lists the visible texts to help find what the screen did show.
        if (found[0] == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        return found[0];
    }

    static void tap(View root, String text) {
        find(root, text).performClick();
        // settle lets work started by the click finish before the next step.
        settle();
    }

    /** The shown field of this kind whose label (content description) or hint is this. */
    static <T extends View> T field(View root, String label, Class<T> kind) {
        Object[] found = new Object[1];
        collect(root, view -> {
            // Text is not compared, only the content description or the hint. Later matches
            // overwrite earlier ones, so the last in depth-first order wins.
            if (kind.isInstance(view) && view.isShown() && (label.equals(String.valueOf(view.getContentDescription())) || view instanceof TextView && label.equals(String.valueOf(((TextView) view).getHint())))) found[0] = view;
            return false;
        });
        if (found[0] == null) throw new AssertionError("no field \"" + label + "\" in " + texts(root));
        return kind.cast(found[0]);
    }

    /**
     * The text is set directly, and no settle follows.
     */
    static void type(View root, String label, String value) { field(root, label, EditText.class).setText(value); }

    /** Taps the shown dialog's action button. */
    static void submit() {
        // The latest dialog must be an AlertDialog that has a positive button.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Returning true skips the visited view's children.
     */
    interface Visit { boolean at(View view); }

    static void collect(View view, Visit visit) {
        // Pre-order, depth-first walk: a view is visited before its children, and the children are
        // visited in index order.
        if (visit.at(view)) return;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), visit);
    }
}
