/*
 * Drives the admin user screen in Robolectric and checks its effects through raw `call` requests,
 * whose first result element is the HTTP status. Accounts are made with `session`, the admin signs
 * in, and each step acts on the decor view or the top dialog and then waits for the list to show
 * the change. The first test takes one target account through a refused short reason, suspension,
 * the status filter, a refused sign-in, reactivation and session revocation, with a second account
 * proving the search narrows the list. The second test seeds 27 accounts under one tag to check
 * paging.
 */
package id.tumbuh.keluarga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminTest extends Screens {
    /**
     * Types the query, taps search and waits for the action-history heading before returning, so
     * callers assert on the screen after the search.
     */
    static void search(View screen, String text) {
        EditText field = (EditText) find(screen, "Cari nama atau email…");
        field.setText(text);
        tap(screen, "Cari");
        waitFor("the list", () -> shows(screen, "Riwayat tindakan"));
    }

    /**
     * Sets the position on every Spinner found under the screen. Position 2 is used below to list
     * suspended accounts and 0 to go back to the unfiltered list.
     */
    static void status(View screen, int position) {
        collect(screen, view -> { if (view instanceof Spinner) ((Spinner) view).setSelection(position); return false; });
    }

    @Test public void searchSuspendAndActivate() throws Exception {
        // Two accounts are made so the search can be shown to keep the target and drop the other.
        // The target's cookie is kept to probe whether its session still works.
        String target = email("budi"), other = email("sari");
        String cookie = session(target, null);
        session(other, null);
        MainActivity app = signIn(ADMIN, null);
        View screen = app.getWindow().getDecorView();
        waitFor("the list", () -> shows(screen, "Kelola pengguna"));
        assertTrue(shows(screen, "Total pengguna"));
        search(screen, target);
        assertTrue(shows(screen, target));
        assertFalse(shows(screen, other));
        tap(screen, "Nonaktifkan");
        // A reason of four characters is refused on the form, with no request.
        type(top(), "Alasan tindakan", "spam");
        submit();
        assertTrue(shows(top(), "Isi alasan tindakan, 5–250 karakter."));
        // A 200 from the family endpoint with the target's cookie shows that the refused form
        // ended nothing.
        assertEquals("200", call("GET", "/api/family", cookie, null)[0]);
        type(top(), "Alasan tindakan", "Laporan penyalahgunaan");
        submit();
        // Waits until the dialog has closed and the reason is listed, so the status checks below
        // see the reloaded row.
        waitFor("the suspended row", () -> !dialog().isShowing() && shows(screen, "Laporan penyalahgunaan"));
        assertTrue(shows(screen, "Dinonaktifkan"));
        // Suspension ends existing sessions: the same cookie that got 200 above now gets 401.
        assertEquals("401", call("GET", "/api/family", cookie, null)[0]);
        // The status filter lists the suspended account, not the active one.
        status(screen, 2);
        // An empty query searches with only the status filter applied.
        search(screen, "");
        assertTrue(shows(screen, target) && !shows(screen, other));
        // Back to the first status option and the target's row, so the activate button tapped
        // below belongs to it.
        status(screen, 0);
        search(screen, target);
        // A suspended account is refused at sign-in.
        assertTrue(approveRefused(target));
        tap(screen, "Aktifkan");
        type(top(), "Alasan tindakan", "Sudah diperiksa");
        submit();
        waitFor("the active row", () -> !dialog().isShowing() && shows(screen, "Sudah diperiksa") && shows(screen, "Nonaktifkan"));
        // A fresh session is made for the target, because the earlier cookie was ended by the
        // suspension.
        assertEquals("200", call("GET", "/api/family", session(target, null), null)[0]);
        tap(screen, "Keluarkan sesi");
        type(top(), "Alasan tindakan", "Perangkat hilang");
        submit();
        // The row reading 0 active sessions shows that revocation ended the fresh session made
        // above.
        waitFor("the revoked row", () -> !dialog().isShowing() && shows(screen, "0 Sesi aktif"));
        tap(screen, "Keluar akun");
        waitFor("the sign-in screen", () -> shows(screen, "Masuk lewat browser"));
    }

    /**
     * Starts a native login request with a fixed device name and challenge and reads its id from
     * the reply body. Returns whether approving that request as the given email gives a page
     * mentioning suspension.
     */
    static boolean approveRefused(String email) throws Exception {
        String id = new org.json.JSONObject(call("POST", "/api/native-login", "", "{\"action\":\"start\",\"deviceName\":\"x\",\"challenge\":\"" + "a".repeat(64) + "\"}")[1]).getString("id");
        return approve("https://family-app.example/android-login?request=" + id, email, null).contains("dinonaktifkan");
    }

    @Test public void pagesPastTwentyFive() throws Exception {
        // The nanoTime tag keeps these accounts apart from those made elsewhere, so the search
        // matches only these 27.
        String tag = "page" + Long.toHexString(System.nanoTime());
        for (int i = 0; i < 27; i++) session(tag + "-" + i + "@test.example", null);
        MainActivity app = signIn(ADMIN, null);
        View screen = app.getWindow().getDecorView();
        waitFor("the list", () -> shows(screen, "Riwayat tindakan"));
        search(screen, tag);
        // With 27 matches, number 0 is on page one and number 26 is not. Page two holds 26,
        // Previous starts disabled and Next ends disabled.
        assertTrue(shows(screen, tag + "-0@"));
        assertFalse(shows(screen, tag + "-26@"));
        assertFalse(find(screen, "Sebelumnya").isEnabled());
        tap(screen, "Berikutnya");
        waitFor("page two", () -> shows(screen, tag + "-26@"));
        assertFalse(shows(screen, tag + "-0@"));
        assertFalse(find(screen, "Berikutnya").isEnabled());
    }
}
