/*
 * Exercises the child, routine and reward flows through separate MainActivity instances signed in
 * to one family, one as parent and one per child. An activity does not pick up another's changes
 * on its own, so the parent calls `load` and `settle` before approving what a child did. State is
 * also seeded and checked directly through `call` on the family endpoint. The second test follows
 * a reward paid by two children from their contributions through sibling and parent approval to
 * delivery, then a second shared reward that the parent rejects.
 */
package id.tumbuh.keluarga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest extends Screens {
    /**
     * Opens the routine form from the parent's screen and fills in the title, the time-of-day
     * spinner position and the stars. It then taps the control labelled Sikat gigi and submits.
     */
    static void addTask(MainActivity parent, String title, int period, String stars) {
        tap(parent.getWindow().getDecorView(), "Tambah rutinitas");
        type(top(), "Nama rutinitas", title);
        field(top(), "Waktu", Spinner.class).setSelection(period);
        type(top(), "Bintang", stars);
        tap(top(), "Sikat gigi");
        submit();
    }

    /** Gives a child stars the way the app does: a routine done by the child, approved by a parent. */
    static void earn(String parent, String email, String name, int stars) throws Exception {
        // The routine title carries the star count, so each call makes a distinct routine. The
        // assert fails unless the approval answers 200.
        assertEquals("200", call("POST", "/api/family", parent, routineDone(email, parent, name, "Bonus " + stars, stars).put("action", "approve").toString())[0]);
    }

    @Test public void childWithPhotoAndRoutineApproved() throws Exception {
        String email = email("ibu");
        MainActivity parent = signIn(email, null);
        tap(parent.getWindow().getDecorView(), "Tambah anak");
        type(top(), "Nama anak", "Ani");
        type(top(), "Tanggal lahir", "2019-03-10");
        field(top(), "Jenis kelamin", Spinner.class).setSelection(1);
        tap(top(), "Kamera");
        // Robolectric records the camera intent instead of starting it. `receiveResult` then hands
        // back a 160x120 bitmap in the data extra, the way a camera result would.
        Intent camera = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap shot = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        shadowOf(parent).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        submit();
        // Spinner position 1 on the sex field is stored as P.
        assertEquals("P", child(parent.data, "Ani").getString("sex"));
        // Fetches the stored photo with the parent's cookie. A body longer than 100 characters
        // shows that image bytes were saved, not just an id.
        String photo = call("GET", "/api/child-photo/" + child(parent.data, "Ani").getString("photoId"), parent.api.cookieHeader(), null)[1];
        assertTrue(photo.length() > 100);
        addTask(parent, "Sikat gigi malam", 3, "2");
        addTask(parent, "Makan pagi", 0, "3");
        MainActivity kid = signIn(email, "Ani");
        View screen = kid.getWindow().getDecorView();
        // Pagi before Malam while neither is done; a done one moves after the rest.
        assertTrue(texts(screen).indexOf("Makan pagi") < texts(screen).indexOf("Sikat gigi malam"));
        // Marking the morning routine done moves it after the other one and leaves it waiting for
        // approval.
        tap(screen, "Selesai");
        assertTrue(texts(screen).indexOf("Makan pagi") > texts(screen).indexOf("Sikat gigi malam"));
        assertTrue(shows(screen, "Menunggu persetujuan"));
        // Reloads the parent's data so its screen holds the child's pending completion to approve.
        parent.load();
        settle();
        tap(parent.getWindow().getDecorView(), "Setujui");
        // Approval credits the routine's 3 stars to the balance.
        assertEquals(3, child(parent.data, "Ani").getInt("balance"));
        tap(parent.getWindow().getDecorView(), "Hadiah");
        assertTrue(shows(parent.getWindow().getDecorView(), "Saldo Ani: 3 ★"));
    }

    @Test public void sharedRewardFromRequestToDelivery() throws Exception {
        String email = email("ayah"), cookie = session(email, null);
        // Both children are made straight through the API, skipping the form.
        for (String name : new String[]{"Ani", "Budi"}) call("POST", "/api/family", cookie, FamilyData.json("action", "child", "name", name, "dob", "2017-06-01", "sex", "L").toString());
        // Balances of 8 and 6 against a cost of 10: the first child pays 6 and keeps 2, the second
        // pays 4 and keeps 2. These are the balances asserted below.
        earn(cookie, email, "Ani", 8);
        earn(cookie, email, "Budi", 6);
        MainActivity parent = signIn(email, null);
        tap(parent.getWindow().getDecorView(), "Hadiah");
        tap(parent.getWindow().getDecorView(), "Tambah hadiah");
        type(top(), "Nama hadiah", "Sepeda");
        type(top(), "Harga (bintang)", "10");
        tap(top(), "Foto");
        gallery(parent);
        submit();
        JSONObject reward = FamilyData.array(parent.data, "rewards").get(0);
        // A reward made in the form has a photo id and allows shared payment.
        assertTrue(!reward.getString("photoId").isEmpty() && reward.getBoolean("allowShared"));
        MainActivity ani = signIn(email, "Ani");
        tap(ani.getWindow().getDecorView(), "Hadiah");
        tap(ani.getWindow().getDecorView(), "Patungan");
        List<EditText> amounts = new ArrayList<>();
        // The amount fields are gathered in view order: index 0 is the first child's share and 1
        // the second's.
        collect(top(), view -> { if (view instanceof EditText) amounts.add((EditText) view); return false; });
        amounts.get(0).setText("6.5");
        amounts.get(1).setText("4");
        submit();
        // 6.5 is refused with the whole-stars message and the form stays open for the corrected 6.
        assertTrue(shows(top(), "Kontribusi harus berupa bintang bulat."));
        amounts.get(0).setText("6");
        submit();
        // The first child's 6 is taken as soon as it submits (8 − 6 = 2), and the claim waits for
        // the sibling.
        assertEquals(2, child(ani.data, "Ani").getInt("balance"));
        assertTrue(shows(ani.getWindow().getDecorView(), "Menunggu saudara"));
        MainActivity budi = signIn(email, "Budi");
        tap(budi.getWindow().getDecorView(), "Hadiah");
        // The second child approves the 4 stars asked of it, and the claim then waits for a
        // parent.
        tap(budi.getWindow().getDecorView(), "Setujui 4 bintang");
        submit();
        assertTrue(shows(budi.getWindow().getDecorView(), "Menunggu orang tua"));
        parent.load();
        settle();
        // Parent approval and then delivery. The claim ends as delivered and the second child
        // keeps 6 − 4 = 2.
        tap(parent.getWindow().getDecorView(), "Setujui hadiah bersama");
        tap(parent.getWindow().getDecorView(), "Sudah diberikan");
        assertEquals("delivered", FamilyData.array(parent.data, "sharedClaims").get(0).getString("status"));
        assertEquals(2, child(parent.data, "Budi").getInt("balance"));
        // A second one, rejected by the parent, gives every reserved share back.
        call("POST", "/api/family", cookie, FamilyData.json("action", "reward", "title", "Es krim", "cost", 4, "icon", "icecream", "allowShared", true,
            "childIds", new JSONArray().put(child(parent.data, "Ani").getString("id")).put(child(parent.data, "Budi").getString("id"))).toString());
        parent.load();
        settle();
        JSONObject treat = FamilyData.array(parent.data, "rewards").get(1);
        // Shares of 2 and 1 sum to 3 against a cost of 4 and get 400. Raising the second share to
        // 2 makes 4 and gets 200.
        JSONArray shares = new JSONArray().put(FamilyData.json("childId", child(parent.data, "Ani").getString("id"), "amount", 2))
            .put(FamilyData.json("childId", child(parent.data, "Budi").getString("id"), "amount", 1));
        String kid = session(email, "Ani");
        assertEquals("400", call("POST", "/api/family", kid, FamilyData.json("action", "sharedCreate", "id", treat.getString("id"), "contributions", shares).toString())[0]);
        shares.getJSONObject(1).put("amount", 2);
        assertEquals("200", call("POST", "/api/family", kid, FamilyData.json("action", "sharedCreate", "id", treat.getString("id"), "contributions", shares).toString())[0]);
        parent.load();
        settle();
        // The first child's remaining 2 stars are held by the claim, leaving 0.
        assertEquals(0, child(parent.data, "Ani").getInt("balance"));
        tap(parent.getWindow().getDecorView(), "Tolak patungan");
        submit();
        // Rejecting gives the held 2 back to the first child and marks the claim rejected.
        assertEquals(2, child(parent.data, "Ani").getInt("balance"));
        assertEquals("rejected", FamilyData.array(parent.data, "sharedClaims").get(1).getString("status"));
    }
}
