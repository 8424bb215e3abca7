/*
 * Checks rules that need no screen: which of today's routines are kept and in what order, which
 * paths `ApiClient.endpoint` accepts, and which stored values ApiClient and NativeBrowserSignIn
 * keep when read back from SecureSession.
 */
package id.tumbuh.keluarga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Every task belongs to child "c", the id the ordering call filters on.
     */
    static JSONObject task(String id, String period, String repeat) { return FamilyData.json("id", id, "childId", "c", "period", period, "repeat", repeat); }

    @Test public void todaysTasksDropOldOneOffsAndPutDoneLast() throws Exception {
        JSONObject data = FamilyData.json(
            "tasks", new JSONArray().put(task("old", "Pagi", "once")).put(task("done", "Pagi", "daily")).put(task("evening", "Malam", "daily"))
                .put(task("noon", "Siang", "daily")).put(task("today", "Sore", "once")),
            "completions", new JSONArray().put(FamilyData.json("taskId", "old", "date", "2026-01-01", "status", "approved"))
                .put(FamilyData.json("taskId", "done", "date", "2026-01-02", "status", "pending"))
                .put(FamilyData.json("taskId", "today", "date", "2026-01-02", "status", "approved")));
        List<String> order = new ArrayList<>();
        // For 2026-01-02, "old" is dropped because its one-off completion falls on an earlier day,
        // while "today" stays because its completion is on that date. Tasks with a completion that
        // day go after the rest, giving noon (Siang), evening (Malam), done, today.
        for (JSONObject item : FamilyData.orderedTasks(data, "c", "2026-01-02", true)) order.add(item.getString("id"));
        assertEquals(List.of("noon", "evening", "done", "today"), order);
    }

    @Test public void endpointKeepsToTheServiceHost() throws Exception {
        assertEquals("app-service.example", ApiClient.endpoint("/api/family").getHost());
        // A protocol-relative path, a path without a leading slash, one with CR LF and one with a
        // backslash must each throw MalformedURLException; reaching the AssertionError means one
        // was accepted.
        for (String path : new String[]{"//elsewhere.example/x", "api/family", "/a\r\nHost: x", "/a\\b"}) {
            try { ApiClient.endpoint(path); throw new AssertionError(path); } catch (MalformedURLException expected) { }
        }
    }

    @Test public void savedStateKeepsOnlyWellFormedValues() throws Exception {
        String hex = "ab".repeat(32);
        // The saved cookie line holds a parent cookie with a 64-character hex value, an unrelated
        // cookie and a child cookie with a non-hex value. Only the parent cookie survives into
        // `cookieHeader`.
        new SecureSession(RuntimeEnvironment.getApplication()).save(ApiClient.PARENT + "=" + hex + "; other=1; " + ApiClient.CHILD + "=XYZ");
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        assertTrue(api.signedIn());
        assertEquals(ApiClient.PARENT + "=" + hex, api.cookieHeader());
        SecureSession login = new SecureSession(RuntimeEnvironment.getApplication(), "browser_login");
        // A login state that expired 1 ms ago is not pending, is wiped from storage and polls as
        // expired.
        login.save(FamilyData.json("id", hex, "verifier", hex, "expires", System.currentTimeMillis() - 1).toString());
        NativeBrowserSignIn expired = new NativeBrowserSignIn(login, api);
        assertFalse(expired.pending());
        assertEquals("", login.load());
        assertEquals("expired", expired.poll());
    }
}
