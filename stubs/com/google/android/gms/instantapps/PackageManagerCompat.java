// Stand-in for Google Play services' instant-app cookie client: the cookie is kept in the app's own
// preferences; getInstantAppCookie() reads it, setInstantAppCookie(bytes) stores it and a null clears it.
package com.google.android.gms.instantapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public final class PackageManagerCompat {
    private static final String KEY = "cookie";
    private final SharedPreferences preferences;

    PackageManagerCompat(Context context) {
        preferences = context.getSharedPreferences("instant_app_cookie", Context.MODE_PRIVATE);
    }

    public byte[] getInstantAppCookie() {
        String cookie = preferences.getString(KEY, null);
        return cookie == null ? null : Base64.decode(cookie, Base64.NO_WRAP);
    }

    public void setInstantAppCookie(byte[] cookie) {
        if (cookie == null) {
            preferences.edit().remove(KEY).apply();
        } else {
            preferences.edit().putString(KEY, Base64.encodeToString(cookie, Base64.NO_WRAP)).apply();
        }
    }
}
