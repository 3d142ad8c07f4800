/*
 * Contract for a lifecycle host that receives install referrer results; referrerKey is the
 * preferences key under which the referrer is stored.
 */
package com.norvitix.free;

public interface ReferrerHost extends LifecycleHost {

    /**
     * Both ReferrerReceiver and InstallReferrerCallback write this key, and fetchReferrer skips
     * its lookup once the key exists.
     */
    static final String referrerKey = InstallReferrerFetcher.decodeString(new byte[]{}, 89);

    void onReferrerReceived(String referrer);

    void onReferrerFetchDone();
}
