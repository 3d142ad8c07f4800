/*
 * Starts a one-time install referrer lookup unless a referrer is already stored under
 * ReferrerHost.referrerKey. The result arrives asynchronously in InstallReferrerCallback, which
 * ends the connection. Exceptions from building or connecting are swallowed.
 */
package com.norvitix.free;

import android.content.SharedPreferences;

import com.android.installreferrer.api.InstallReferrerClient;

public final class InstallReferrerFetcher {

    public static void fetchReferrer(ReferrerHost host) {
        SharedPreferences preferences = host.getSharedPreferences();
        if (preferences.contains(ReferrerHost.referrerKey)) {
            return;
        }

        try {
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(host.getApplication()).build();
            referrerClient.startConnection(new InstallReferrerCallback(host, referrerClient, preferences));
        } catch (Exception ignored) {
        }
    }

    /**
     * The same in-place XOR as the other decodeString helpers; ReferrerHost builds its key with
     * this one.
     */
    public static String decodeString(byte[] strBytes, int keyByte) {
        for (int i = 0; i < strBytes.length; i++) {
            strBytes[i] ^= keyByte;
        }
        return new String(strBytes);
    }
}
