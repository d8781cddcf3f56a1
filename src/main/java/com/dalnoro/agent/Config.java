package com.dalnoro.agent;

import android.content.Context;
import android.content.SharedPreferences;

/** Persistent enrollment state.
 *
 *  saveEnrollment() stores "token"+"server"; saveCredentials() stores the
 *  credentials and drops the token.
 *  "token" and "server" present and "secret" absent = bootstrap pending. */
final class Config {

    private Config() {
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("dalnoro", Context.MODE_PRIVATE);
    }

    static boolean enrolled(Context c) {
        return prefs(c).contains("secret");
    }

    /** Bootstrap not finished yet: have token+server, no credentials. */
    static boolean pending(Context c) {
        return !enrolled(c) && prefs(c).contains("token")
                && prefs(c).contains("server");
    }

    /** @return false if already enrolled or for a non-https server or
     *  missing fields. */
    static boolean saveEnrollment(Context c, String server, String token, String pin) {
        if (enrolled(c) || server == null || token == null
                || !server.startsWith("https://")) {
            return false;
        }
        prefs(c).edit().putString("server", server).putString("token", token)
                .putString("pin", pin == null ? "" : pin.trim()).apply();
        return true;
    }

    static void saveCredentials(Context c, String deviceId, String secret) {
        prefs(c).edit().putString("device_id", deviceId)
                .putString("secret", secret).remove("token").apply();
    }

    static void clear(Context c) {
        prefs(c).edit().clear().apply();
    }
}
