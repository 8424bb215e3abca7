/*
 * Runs a browser sign-in handshake: start makes a random 64-hex verifier, sends only its SHA-256
 * challenge and keeps the returned request id, verifier and expiry. These are persisted through
 * SecureSession, so a pending request survives a restart, and poll later sends id and verifier to
 * read the status. Fields are read and changed under the object's lock, while network calls run
 * outside it.
 */
package id.tumbuh.keluarga;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

final class NativeBrowserSignIn {
    private final SecureSession storage;
    private final ApiClient api;
    private String requestId = "";
    private String verifier = "";
    private long expires;

    NativeBrowserSignIn(Context context, ApiClient api) {
        this(new SecureSession(context, "browser_login"), api);
    }

    /**
     * Saved state that fails to parse, misses a key, is malformed or has expired is cleared rather
     * than kept.
     */
    NativeBrowserSignIn(SecureSession storage, ApiClient api) {
        this.storage = storage;
        this.api = api;
        try {
            JSONObject saved = new JSONObject(storage.load());
            requestId = saved.getString("id");
            verifier = saved.getString("verifier");
            expires = saved.getLong("expires");
            if (!valid(requestId) || !valid(verifier) || expires <= System.currentTimeMillis()) clear();
        } catch (Exception ignored) { clear(); }
    }

    synchronized boolean pending() {
        return valid(requestId) && valid(verifier) && expires > System.currentTimeMillis();
    }

    synchronized String id() { return requestId; }
    synchronized String url() { return "https://family-app.example/android-login?request=" + requestId; }

    String start(String device) throws Exception {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String code = hex(random);
        // Only the hash of the verifier is sent when starting; the verifier itself is kept for polling.
        JSONObject response = api.post("/api/native-login", FamilyData.json(
                "action", "start", "challenge", challenge(code), "deviceName", device));
        String id = response.getString("id");
        long timeout = response.getLong("expiresAt");
        // A server id that is not 64 hex characters, or an expiry already past, is rejected before
        // anything is stored.
        if (!valid(id) || timeout <= System.currentTimeMillis()) throw new Exception("Permintaan login tidak valid.");
        // Storage and all three fields change together under the lock, so pending never sees a mix
        // of old and new values.
        synchronized (this) {
            storage.save(FamilyData.json("id", id, "verifier", code, "expires", timeout).toString());
            requestId = id;
            verifier = code;
            expires = timeout;
            return url();
        }
    }

    /**
     * Values are copied under the lock and posted outside it, so a slow request does not block
     * pending or clear. A lapsed request returns "expired" without contacting the server.
     */
    String poll() throws Exception {
        String id;
        String code;
        synchronized (this) {
            if (!pending()) return "expired";
            id = requestId;
            code = verifier;
        }
        return api.post("/api/native-login", FamilyData.json("action", "poll", "id", id, "verifier", code))
                .getString("status");
    }

    synchronized void clear() {
        requestId = "";
        verifier = "";
        expires = 0L;
        storage.clear();
    }

    /**
     * Exactly 64 lowercase hex characters are required, the length hex produces for 32 random
     * bytes or a SHA-256 digest.
     */
    static boolean valid(String value) {
        return value != null && value.matches("[a-f0-9]{64}");
    }

    static String challenge(String verifier) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        // Masking keeps negative bytes to two digits, so a byte of -1 becomes "ff".
        for (byte b : value) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }
}
