/*
 * Registers two Flutter method handlers for Play in-app updates and sends two notifications back
 * to Dart. The first handler lazily creates the shared AppUpdateManager in
 * InAppUpdateHost.UpdateState, fetches update info and passes it to UpdateState.onUpdateInfo,
 * which answers the call. The second completes an update that has been downloaded.
 * notifyInstallComplete and notifyUpdateCancelled invoke the channel directly, without the
 * pending-call queue.
 */
package com.norvitix.free;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public final class InAppUpdateChannel {

    public static void registerChannelHandlers(InAppUpdateHost host) {
        host.addMethodHandler(decodeString(new byte[]{}, 118), (call, result) -> {
            Boolean reload = call.argument(decodeString(new byte[]{}, 69));
            // With reload true, the call answers false without querying Play again when no earlier
            // check exists or the last check found no update; a missing or false reload always
            // queries.
            if (reload != null && reload && (InAppUpdateHost.UpdateState.updateInfo == null
                    || UpdateAvailability.UPDATE_NOT_AVAILABLE == InAppUpdateHost.UpdateState.updateInfo.updateAvailability())) {
                result.success(false);
                return;
            }
            if (InAppUpdateHost.UpdateState.updateManager == null) {
                InAppUpdateHost.UpdateState.updateManager = AppUpdateManagerFactory.create(host.getApplication());
            }
            Task<AppUpdateInfo> appUpdateInfoTask = InAppUpdateHost.UpdateState.updateManager.getAppUpdateInfo();
            appUpdateInfoTask.addOnSuccessListener(info -> InAppUpdateHost.UpdateState.onUpdateInfo(host, call, result, info));
            // A failure reaches Dart as an error carrying the exception message; the success path
            // answers through onUpdateInfo.
            appUpdateInfoTask.addOnFailureListener(e -> result.error(decodeString(new byte[]{}, 75), e.getMessage(), null));
        });
        host.addMethodHandler(decodeString(new byte[]{}, 16), (call, result) -> {
            // Before any check the manager is null, and the call just answers null.
            if (null != InAppUpdateHost.UpdateState.updateManager) {
                InAppUpdateHost.UpdateState.updateManager.completeUpdate();
            }
            result.success(null);
        });
    }

    public static void notifyInstallComplete(InAppUpdateHost host) {
        host.getMethodChannel().invokeMethod(decodeString(new byte[]{}, 123), null);
    }

    public static void notifyUpdateCancelled(InAppUpdateHost host) {
        host.getMethodChannel().invokeMethod(decodeString(new byte[]{}, 120), null);
    }

    public static String decodeString(byte[] strBytes, int keyByte) {
        for (int i = 0; i < strBytes.length; i++) {
            strBytes[i] ^= keyByte;
        }
        return new String(strBytes);
    }
}
