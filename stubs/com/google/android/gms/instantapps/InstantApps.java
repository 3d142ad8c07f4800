// Stand-in for Google Play services' instant-app API entry point: gives the cookie client.
package com.google.android.gms.instantapps;

import android.content.Context;

public final class InstantApps {
    public static PackageManagerCompat getPackageManagerCompat(Context context) {
        return new PackageManagerCompat(context.getApplicationContext());
    }
}
