/*
 * Checks the growth screen by drawing each NativeGrowthChart into a bitmap and counting pixels of
 * one exact colour, so plotted measurements are read from what is drawn. The first test adds a
 * measurement for a 12-month-old through the form and then pages the age window to both ends. The
 * second seeds three measurements for a 60-month-old through the API and compares the parent's
 * view with the child's own.
 */
package id.tumbuh.keluarga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GrowthTest extends Screens {
    /**
     * Keeps every NativeGrowthChart in view-tree order. The tests treat index 0 as the weight
     * chart and index 1 as the height chart.
     */
    static List<NativeGrowthChart> charts(View screen) {
        List<NativeGrowthChart> out = new ArrayList<>();
        collect(screen, view -> { if (view instanceof NativeGrowthChart) out.add((NativeGrowthChart) view); return false; });
        return out;
    }

    /** Pixels in the measurement dots' colour, as the chart draws itself. */
    static int dots(NativeGrowthChart chart) {
        // Uses the chart's laid-out size, so the chart must already be measured; `createBitmap`
        // throws on a zero width or height.
        Bitmap image = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(image));
        int count = 0;
        // Counts only exact ARGB matches, so blended edge pixels in other shades are not counted;
        // 0 means no dots were drawn.
        for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) if (image.getPixel(x, y) == 0xff218fdd) count++;
        return count;
    }

    @Test public void measurementShowsAndWindowMoves() throws Exception {
        String email = email("ibu");
        call("POST", "/api/family", session(email, null), FamilyData.json("action", "child", "name", "Rina", "dob", LocalDate.now().minusMonths(12).toString(), "sex", "P").toString());
        MainActivity app = signIn(email, null);
        View screen = app.getWindow().getDecorView();
        tap(screen, "Tumbuh kembang");
        NativeGrowthChart weight = charts(screen).get(0);
        // With no measurements the weight chart has no dot pixels, and a 12-month-old's window is
        // 0–2 years on WHO 2006.
        assertEquals(0, dots(weight));
        assertTrue(shows(screen, "0–2 tahun") && shows(screen, "WHO 2006"));
        tap(screen, "Tambah pengukuran");
        // The comma decimal 9,5 is stored as 9.5, as checked on the saved measure below.
        type(top(), "Berat (kg)", "9,5");
        type(top(), "Tinggi (cm)", "75");
        submit();
        JSONObject measure = app.data.getJSONArray("measures").getJSONObject(0);
        assertEquals(9.5, measure.getDouble("weight"), 0);
        // No position is entered on the form, yet the measure is stored as lying for this child.
        assertEquals("lying", measure.getString("position"));
        weight = charts(screen).get(0);
        assertTrue(dots(weight) > 0);
        assertTrue(dots(charts(screen).get(1)) > 0);
        // A measurement of weight alone leaves the height chart's line and dots drawn.
        app.data.getJSONArray("measures").put(FamilyData.json("childId", measure.getString("childId"), "date", measure.getString("date"), "weight", 9.6));
        app.home();
        settle();
        assertTrue(dots(charts(screen).get(1)) > 0);
        weight = charts(screen).get(0);
        // Earlier stops at 0 months, later at 192; "Usia sekarang" goes back.
        tap(screen, "Sebelumnya");
        // `startMonth` is compared as a double with a zero delta.
        assertEquals(0, weight.startMonth(), 0);
        // Clicks past the last window. `startMonth` stays at 192, labelled 16–18 years on CDC
        // 2000, and no dots show because the measures sit at 12 months.
        for (int i = 0; i < 20; i++) find(screen, "Berikutnya").performClick();
        assertEquals(192, weight.startMonth(), 0);
        assertTrue(shows(screen, "16–18 tahun") && shows(screen, "CDC 2000"));
        assertEquals(0, dots(weight));
        tap(screen, "Usia sekarang");
        assertTrue(shows(screen, "0–2 tahun"));
    }

    @Test public void olderChildAndOwnSignIn() throws Exception {
        String email = email("ayah"), cookie = session(email, null);
        call("POST", "/api/family", cookie, FamilyData.json("action", "child", "name", "Dodi", "dob", LocalDate.now().minusMonths(60).toString(), "sex", "L").toString());
        MainActivity parent = signIn(email, null);
        String id = parent.data.getJSONArray("children").getJSONObject(0).getString("id");
        // Measures from 6, 3 and 0 months ago, with weight 17 + months / 3 in integer division,
        // give 19, 18 and 17 kg at a standing height of 108.
        for (int months : new int[]{6, 3, 0}) call("POST", "/api/family", cookie, FamilyData.json("action", "measure", "childId", id,
            "date", LocalDate.now().minusMonths(months).toString(), "weight", String.valueOf(17 + months / 3), "height", "108", "position", "standing").toString());
        tap(parent.getWindow().getDecorView(), "Tumbuh kembang");
        // The parent sees a 4–6 year window for the 60-month child. The child's own sign-in starts
        // at month 54, labelled 4,5–6,5 years, and has no button to add a measurement.
        assertTrue(shows(parent.getWindow().getDecorView(), "4–6 tahun") && shows(parent.getWindow().getDecorView(), "CDC 2000"));
        MainActivity child = signIn(email, "Dodi");
        View screen = child.getWindow().getDecorView();
        tap(screen, "Tumbuh kembang");
        NativeGrowthChart weight = charts(screen).get(0);
        assertEquals(54, weight.startMonth(), 0);
        assertTrue(shows(screen, "4,5–6,5 tahun") && shows(screen, "CDC 2000"));
        assertTrue(dots(weight) > 0);
        assertTrue(!shows(screen, "Tambah pengukuran"));
    }
}
