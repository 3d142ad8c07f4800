/*
 * Handles the Play install referrer connection that InstallReferrerFetcher starts. On an OK setup
 * it reads the referrer details and ends the connection. A non-empty referrer is then stored under
 * ReferrerHost.referrerKey and passed to host.onReferrerReceived. Any other response code, or a
 * RemoteException while reading, only ends the connection.
 */
package com.norvitix.free;

import android.content.SharedPreferences;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

class InstallReferrerCallback implements InstallReferrerStateListener {

    final ReferrerHost host;
    final InstallReferrerClient referrerClient;
    final SharedPreferences preferences;

    InstallReferrerCallback(ReferrerHost host, InstallReferrerClient referrerClient, SharedPreferences preferences) {
        this.host = host;
        this.referrerClient = referrerClient;
        this.preferences = preferences;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    // Ends the connection as soon as the details are read; every branch of this
                    // method ends it.
                    referrerClient.endConnection();

                    String referrer = response.getInstallReferrer();
                    // An empty referrer is not stored, so the key stays absent and fetchReferrer
                    // will try again on its next call.
                    if (!TextUtils.isEmpty(referrer)) {
                        preferences.edit().putString(ReferrerHost.referrerKey, referrer).apply();
                        host.onReferrerReceived(referrer);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    referrerClient.endConnection();
                }
                break;
            default:
                referrerClient.endConnection();
                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}
