/*
 * Covers the family feed in three places: the in-app inbox dialog, background notifications from
 * `FamilyNotifications.poll` and its scheduled job, and the language and spreadsheet settings. A
 * routine marked done through `routineDone` is the event each feed check looks for. The
 * notification test calls `poll` directly rather than waiting for the job. It checks that the
 * first poll posts nothing for an earlier completion, that a later completion is posted once
 * across two polls, and that a 401 removes both the job and the posted notifications.
 */
package id.tumbuh.keluarga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InboxTest extends Screens {
    /** A family with Ani and Budi and a routine each; returns the parent's cookie. */
    static String family(String email) throws Exception {
        String cookie = session(email, null);
        // Both children share one birth date and sex; routines come later from each test through
        // `routineDone`.
        for (String name : new String[]{"Ani", "Budi"}) call("POST", "/api/family", cookie, FamilyData.json("action", "child", "name", name, "dob", "2018-02-03", "sex", "P").toString());
        return cookie;
    }

    @Test public void inboxMarksReadAndOpensTheChild() throws Exception {
        String email = email("ibu"), cookie = family(email);
        // The second child's completion becomes the feed entry checked below.
        routineDone(email, cookie, "Budi", "Membaca buku", 1);
        MainActivity app = signIn(email, null);
        View screen = app.getWindow().getDecorView();
        tap(screen, "Hadiah");
        tap(screen, "Kabar keluarga");
        assertTrue(shows(top(), "Budi menyelesaikan Membaca buku"));
        // The mark-read button is enabled while the entry is unread and disabled after one tap.
        assertTrue(find(top(), "Tandai dibaca").isEnabled());
        tap(top(), "Tandai dibaca");
        assertFalse(find(top(), "Tandai dibaca").isEnabled());
        // Tapping the entry by its full text switches to the tasks tab with that child's routine
        // waiting for approval.
        tap(top(), "Rutinitas selesai. Budi menyelesaikan Membaca buku");
        assertEquals("tasks", app.tab);
        assertTrue(shows(screen, "Membaca buku") && shows(screen, "Setujui"));
    }

    @Test public void backgroundNotificationsPostOnceAndOpenTheChild() throws Exception {
        String email = email("ayah"), cookie = family(email);
        routineDone(email, cookie, "Ani", "Sikat gigi", 1);
        MainActivity app = signIn(email, null);
        tap(app.getWindow().getDecorView(), "Pengaturan");
        ((CheckBox) find(top(), "Kabar keluarga di perangkat ini")).setChecked(true);
        submit();
        // Without the permission it is asked for, and nothing is scheduled until it is given.
        assertEquals(FamilyNotifications.PERMISSION, shadowOf(app).getLastRequestedPermission().requestCode);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNull(jobs.getPendingJob(FamilyNotifications.JOB));
        // Robolectric grants the permission and the result callback is called by hand, as the
        // system would call it once allowed.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.onRequestPermissionsResult(FamilyNotifications.PERMISSION, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(jobs.getPendingJob(FamilyNotifications.JOB));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The first poll posts nothing, even though a routine was done before notifications were
        // turned on.
        FamilyNotifications.poll(app);
        assertEquals(0, shadowOf(manager).size());
        routineDone(email, cookie, "Budi", "Tidur siang", 1);
        // Two polls after one new completion leave one notification, so the second poll does not
        // post it again.
        FamilyNotifications.poll(app);
        FamilyNotifications.poll(app);
        assertEquals(1, shadowOf(manager).size());
        // Takes the posted notification's content intent and starts a new MainActivity with it, as
        // a tap on the notification would.
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        current = opened;
        waitFor("the home", () -> opened.data != null);
        settle();
        assertTrue(shows(opened.getWindow().getDecorView(), "Tidur siang"));
        // Index 1 is the second child, the one whose routine the notification was for.
        assertEquals(FamilyData.array(opened.data, "children").get(1).getString("id"), opened.child);
        // A 401 ends the job and clears what was posted.
        call("POST", "/api/auth/logout", new ApiClient(app).cookieHeader(), "");
        try { FamilyNotifications.poll(app); } catch (ApiClient.ApiError expected) { assertEquals(401, expected.status); }
        assertNull(jobs.getPendingJob(FamilyNotifications.JOB));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test public void englishAndExcelExport() throws Exception {
        String email = email("ibu");
        family(email);
        MainActivity app = signIn(email, null);
        View screen = app.getWindow().getDecorView();
        tap(screen, "Pengaturan");
        // Language spinner position 1 switches the labels to English.
        field(top(), "Bahasa", Spinner.class).setSelection(1);
        submit();
        assertTrue(shows(screen, "Routines") && shows(screen, "Growth") && !shows(screen, "Rutinitas"));
        tap(screen, "Download Excel");
        Intent create = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File file = new File(app.getCacheDir(), "family.xlsx");
        // The chosen location comes back as a file URI in the cache directory. The workbook is
        // written there after this call returns, hence the wait for a non-zero length.
        shadowOf(app).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor("the workbook", () -> file.length() > 0);
        settle();
        byte[] bytes = Files.readAllBytes(file.toPath());
        // An xlsx workbook is a zip archive, and a zip starts with the bytes PK.
        assertTrue(bytes[0] == 'P' && bytes[1] == 'K');
        StringBuilder text = new StringBuilder();
        // Reads every entry in full and appends it as text, so the check below finds the child's
        // name in whichever entry holds it.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zip.transferTo(out);
                text.append(out);
            }
        }
        assertTrue(text.toString().contains("Budi"));
    }
}
