/*
 * Two Robolectric tests of browser sign-in. The first signs a parent in, checks that a freshly
 * started Activity picks up the saved session, then signs out and checks that the old cookie is
 * refused with 401. The second approves a sign-in, overwrites the saved verifier, and checks that
 * the restarted Activity reports the refusal and is left neither signed in nor waiting.
 */
package id.tumbuh.keluarga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends Screens {
    @Test public void browserSignInLastsUntilSignOut() throws Exception {
        String email = email("ayah");
        MainActivity app = signIn(email, null);
        assertTrue(shows(app.getWindow().getDecorView(), "Rutinitas"));
        assertEquals("parent", app.data.getJSONObject("viewer").getString("role"));
        // A new Activity, as after a restart, reads the saved session.
        MainActivity again = start();
        waitFor("the home again", () -> again.data != null);
        assertTrue(again.api.signedIn());
        // The cookie is read before signing out so that, afterwards, the service can be asked
        // whether it still accepts it.
        String cookie = again.api.cookieHeader();
        tap(again.getWindow().getDecorView(), "Keluar akun");
        waitFor("the sign-in screen", () -> shows(again.getWindow().getDecorView(), "Anda sudah keluar."));
        // A new ApiClient built on the same Activity must also report signed out.
        assertFalse(new ApiClient(again).signedIn());
        // The service must refuse the session that was valid before signing out.
        assertEquals("401", call("GET", "/api/family", cookie, null)[0]);
    }

    @Test public void refusedRequestSaysSo() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = first.get();
        tap(app.getWindow().getDecorView(), "Masuk lewat browser");
        Intent browser = waitFor("the browser", () -> shadowOf(app).getNextStartedActivity());
        first.pause();
        approve(browser.getData().toString(), email("ibu"), null);
        // The saved verifier no longer matches the challenge: the service refuses the poll.
        SecureSession saved = new SecureSession(app, "browser_login");
        // The saved sign-in state is rewritten as JSON with only the verifier changed. The other
        // fields stay, so the restarted Activity still polls this request.
        saved.save(new JSONObject(saved.load()).put("verifier", "f".repeat(64)).toString());
        MainActivity restarted = start();
        waitFor("the refusal", () -> shows(restarted.getWindow().getDecorView(), "Permintaan masuk ditolak."));
        assertFalse(restarted.api.signedIn());
        // After the refusal, no sign-in may be left waiting.
        assertFalse(restarted.signIn.pending());
    }
}
