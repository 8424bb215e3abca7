/*
 * Covers the parent side of sharing a family: the parent profile with its photo, and invite codes
 * that link a second parent's account to the owner's family. Two activities for two accounts run
 * side by side. The owner makes codes, the joiner enters one, and each side is checked after
 * `load` and `settle` or after a `waitFor` on its screen. The invite test goes through joining
 * with confirmation, cancelling a pending invite, revoking the member and a member leaving, and
 * checks which children the joiner sees after each step.
 */
package id.tumbuh.keluarga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParentsTest extends Screens {
    /**
     * Switches to the family tab and returns the same decor view, now showing that tab.
     */
    static View family(MainActivity app) {
        tap(app.getWindow().getDecorView(), "Keluarga");
        return app.getWindow().getDecorView();
    }

    @Test public void profileEditAndPhoto() throws Exception {
        MainActivity app = signIn(email("ayah"), null);
        View screen = family(app);
        // A new parent's first photo comes from the gallery's result, is uploaded and loaded again.
        tap(screen, "Ganti foto profil orang tua");
        gallery(app);
        assertEquals(View.VISIBLE, app.photoForm.preview.getVisibility());
        // The picked gallery image is held as bytes on the form and previewed before anything is
        // sent.
        assertEquals((byte) 0xff, app.photoForm.photo[0]);
        submit();
        // The upload finishes after submit returns, so the code waits for a non-empty photo id
        // before fetching the image with the same cookie.
        waitFor("the photo id", () -> !app.data.optJSONObject("profile").optString("photoId").isEmpty());
        String[] photo = call("GET", "/api/parent-profile/photo/" + app.data.getJSONObject("profile").getString("photoId"), app.api.cookieHeader(), null);
        assertEquals("200", photo[0]);
        tap(screen, "Edit profil");
        type(top(), "Nama", "Ayah Budi");
        type(top(), "Tanggal lahir", "1990-05-04");
        submit();
        // Without a relationship the form refuses to save. Spinner position 1 gives the Ayah label
        // seen in the heading below.
        assertTrue(shows(top(), "Pilih hubungan keluarga."));
        field(top(), "Hubungan keluarga", Spinner.class).setSelection(1);
        submit();
        waitFor("the saved profile", () -> shows(screen, "Ayah Budi") && shows(screen, "PROFIL ORANG TUA · Ayah"));
        assertEquals("1990-05-04", app.data.getJSONObject("profile").getString("dob"));
    }

    /**
     * Fills in the invite email, waits for the dialog showing it, and returns the first text
     * shaped as two groups of four capitals or digits with the space removed, so AB12 CD34 becomes
     * AB12CD34. If no text matches, it fails and lists the dialog's texts.
     */
    static String invite(MainActivity owner, String email) {
        View screen = family(owner);
        type(screen, "Email Google orang tua", email);
        tap(screen, "Buat kode undangan");
        waitFor("the code", () -> dialog().isShowing() && shows(top(), email));
        for (String text : texts(top())) if (text.matches("[A-Z0-9]{4} [A-Z0-9]{4}")) return text.replace(" ", "");
        throw new AssertionError("no code in " + texts(top()));
    }

    @Test public void inviteJoinCancelRevokeLeave() throws Exception {
        MainActivity owner = signIn(email("ibu"), null);
        String second = email("ayah");
        // The second parent's own family already holds a child, so joining asks first.
        call("POST", "/api/family", session(second, null), "{\"action\":\"child\",\"name\":\"Tono\",\"dob\":\"2020-01-02\",\"sex\":\"L\"}");
        String code = invite(owner, second);
        tap(top(), "Salin kode");
        assertEquals(code, ((ClipboardManager) owner.getSystemService(MainActivity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        dialog().dismiss();
        MainActivity joiner = signIn(second, null);
        View screen = family(joiner);
        tap(screen, "Masukkan kode");
        type(screen, "Kode undangan orang tua", code);
        tap(screen, "Gabung keluarga");
        waitFor("the question", () -> dialog().isShowing() && shows(top(), "Gabung keluarga bersama?"));
        // Before confirming, the joiner still sees its own one child. After joining it sees the
        // owner's family, which has none.
        assertTrue(joiner.data.getJSONArray("children").length() == 1);
        submit();
        waitFor("the shared family", () -> shows(screen, "Terhubung ke keluarga bersama"));
        assertEquals(0, joiner.data.getJSONArray("children").length());
        // A pending invite is cancelled from its list.
        invite(owner, email("kakek"));
        dialog().dismiss();
        settle();
        View home = owner.getWindow().getDecorView();
        // The count is part of the tapped text, so the label must read exactly one pending invite.
        tap(home, "Undangan menunggu · 1");
        tap(home, "Batalkan");
        submit();
        waitFor("no invite", () -> owner.data.optJSONObject("access").optJSONArray("invites").length() == 0 && !shows(home, "Undangan menunggu"));
        // Revoke: the joiner's own family comes back.
        tap(home, "Orang tua terhubung · 2");
        tap(home, "Cabut akses");
        submit();
        // After revoking, the members list is empty, and the joiner's reload shows its own child
        // again.
        waitFor("no member", () -> owner.data.optJSONObject("access").optJSONArray("members").length() == 0);
        joiner.load();
        settle();
        assertEquals(1, joiner.data.optJSONArray("children").length());
        // Leave: a member goes back to its own family by itself.
        String again = invite(owner, second);
        dialog().dismiss();
        // The second join goes straight to the API with `confirmExistingFamily` set, in place of
        // the question dialog used the first time.
        assertEquals("200", call("POST", "/api/parents", joiner.api.cookieHeader(), "{\"action\":\"accept\",\"code\":\"" + again + "\",\"confirmExistingFamily\":true}")[0]);
        joiner.load();
        settle();
        tap(family(joiner), "Keluar dari keluarga");
        submit();
        // Leaving shows once the joiner's data holds its child again and marks it as owner.
        waitFor("its own family", () -> joiner.data.optJSONArray("children").length() == 1 && joiner.data.optJSONObject("access").optBoolean("isOwner"));
        assertFalse(shows(joiner.getWindow().getDecorView(), "Terhubung ke keluarga bersama"));
    }
}
