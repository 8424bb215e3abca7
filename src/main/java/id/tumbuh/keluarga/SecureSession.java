package id.tumbuh.keluarga;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One string kept in the app's private storage under a name ("session" by default), so only this
 * app can read it.
 */
final class SecureSession {
    private final SharedPreferences store;

    SecureSession(Context context) { this(context, "session"); }

    SecureSession(Context context, String name) {
        store = context.getSharedPreferences("tumbuh_secure_" + name, Context.MODE_PRIVATE);
    }

    String load() { return store.getString("value", ""); }

    void save(String value) throws Exception {
        if (!store.edit().putString("value", value).commit()) throw new Exception("Penyimpanan sesi gagal.");
    }

    void clear() { store.edit().clear().commit(); }
}
