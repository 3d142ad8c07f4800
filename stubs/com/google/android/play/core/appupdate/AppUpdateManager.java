// Stand-in for the app store behind Play Core's AppUpdateManager. No update is available unless a
// test's own call to setUpdateAvailable offers a newer version code than the installed one. The flow
// opens the store's page for the app; a flexible update then reports itself downloaded.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    private final Context context;
    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    private long availableVersionCode;
    private int installStatus = InstallStatus.UNKNOWN;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    public void setUpdateAvailable(long versionCode) {
        availableVersionCode = versionCode;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        long installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            installed = 0;
        }
        return new Task<>(new AppUpdateInfo(availableVersionCode > installed
                ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE, installStatus));
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
            return false;
        }
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())), requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
        if (updateType == AppUpdateType.FLEXIBLE) {
            // This stub turns the status to DOWNLOADED on the next main-looper turn without the
            // user accepting or anything downloading. Play Core reports pending and downloading
            // states first, and only after the user accepts.
            new Handler(Looper.getMainLooper()).post(() -> setInstallStatus(InstallStatus.DOWNLOADED));
        }
        return true;
    }

    /**
     * Play Core's completeUpdate installs the update and restarts the app. Here it only marks
     * INSTALLED and withdraws the offered version, and it does nothing unless the status is
     * DOWNLOADED.
     */
    public void completeUpdate() {
        if (installStatus == InstallStatus.DOWNLOADED) {
            availableVersionCode = 0;
            setInstallStatus(InstallStatus.INSTALLED);
        }
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    private void setInstallStatus(int status) {
        installStatus = status;
        for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(new InstallState(status));
        }
    }
}
