// Stand-in for Google Play services' instant-app cookie client (renamed): the cookie is kept in the
// app's own preferences; b() reads it, a(bytes) stores it and a(null) clears it.
package e.b.b.d.f;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public final class b {
    private static final String KEY = "cookie";
    private final SharedPreferences preferences;

    b(Context context) {
        preferences = context.getSharedPreferences("instant_app_cookie", Context.MODE_PRIVATE);
    }

    public byte[] b() {
        String cookie = preferences.getString(KEY, null);
        return cookie == null ? null : Base64.decode(cookie, Base64.NO_WRAP);
    }

    public void a(byte[] cookie) {
        if (cookie == null) {
            preferences.edit().remove(KEY).apply();
        } else {
            preferences.edit().putString(KEY, Base64.encodeToString(cookie, Base64.NO_WRAP)).apply();
        }
    }
}
