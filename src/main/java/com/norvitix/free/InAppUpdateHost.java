/*
 * Contract for a channel host that takes part in Play in-app updates, plus static state that all
 * callers share: the AppUpdateManager, the last AppUpdateInfo and one install listener.
 * handleUpdateInfo answers the channel result once. It answers true when an update is already
 * downloaded, the value of startUpdateFlowForResult when a flow is launched, an error if launching
 * throws, and false otherwise. For a flexible update it swaps in a listener that calls
 * onUpdateDownloaded when the download finishes.
 */
package com.norvitix.free;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public interface InAppUpdateHost extends ChannelHost {

    /**
     * Request code for startUpdateFlowForResult; MainActivity forwards every activity result, this
     * one included, to App.handleActivityResult.
     */
    int UPDATE_REQUEST_CODE = 111;

    void onUpdateStarted();

    void onUpdateDownloaded();

    void onUpdateFailed();

    static class UpdateState {

        static AppUpdateManager updateManager;
        static AppUpdateInfo updateInfo;
        static InstallStateUpdatedListener installListener;

        static void onUpdateInfo(InAppUpdateHost host, MethodCall call, MethodChannel.Result result, AppUpdateInfo info) {
            handleUpdateInfo(host, call, result, info);
        }

        private static void handleUpdateInfo(InAppUpdateHost host, MethodCall call, MethodChannel.Result result, AppUpdateInfo info) {
            // Stored before answering so that InAppUpdateChannel's reload check can use it on
            // later calls.
            UpdateState.updateInfo = info;
            if (InstallStatus.DOWNLOADED == info.installStatus()) {
                result.success(true);
                host.onUpdateDownloaded();
                return;
            } else if (UpdateAvailability.UPDATE_AVAILABLE == info.updateAvailability()) {
                // With no resumed activity no flow can start, and the call falls through to false.
                Activity activity = host.getCurrentActivity();
                if (activity != null) {
                    try {
                        Integer updateType = call.argument(InAppUpdateChannel.decodeString(new byte[]{}, 61));
                        if (updateType != null && updateManager != null) {
                            // A flexible update downloads in the background; report when it is ready to install
                            if (updateType == AppUpdateType.FLEXIBLE) {
                                // Only one listener is kept; removing the old one stops repeated
                                // requests from reporting the same download twice.
                                if (installListener != null) {
                                    updateManager.unregisterListener(installListener);
                                }
                                updateManager.registerListener(installListener = new InstallStateUpdatedListener() {
                                    @Override
                                    public void onStateUpdate(InstallState state) {
                                        if (InstallStatus.DOWNLOADED == state.installStatus()) {
                                            // The listener unregisters itself on DOWNLOADED, so it
                                            // reports once, although installListener still points
                                            // to it afterwards.
                                            updateManager.unregisterListener(this);
                                            host.onUpdateDownloaded();
                                        }
                                    }
                                });
                            }
                            // Any type other than flexible registers no listener; Dart receives
                            // whatever startUpdateFlowForResult returns.
                            result.success(updateManager.startUpdateFlowForResult(info, updateType, activity, UPDATE_REQUEST_CODE));
                            return;
                        }
                    } catch (IntentSender.SendIntentException e) {
                        result.error(InAppUpdateChannel.decodeString(new byte[]{}, 115), e.getMessage(), null);
                        return;
                    }
                }
            }
            result.success(false);
        }
    }
}
