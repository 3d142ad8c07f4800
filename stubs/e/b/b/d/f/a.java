// Stand-in for Google Play services' instant-app API entry point (renamed): gives the cookie client.
package e.b.b.d.f;

import android.content.Context;

public final class a {
    public static b a(Context context) {
        return new b(context.getApplicationContext());
    }
}
