/*
 * Runs Android's VPN consent flow and reports the outcome to the controller. prepareVpn grants at
 * once when no consent is needed. Otherwise it starts this activity and arms a three-second
 * fallback denial. onCreate cancels that fallback and asks the system again before showing the
 * consent dialog. The dialog's result returns through onActivityResult and reaches the controller
 * via the Application's plugin, after which the activity finishes.
 */
package io.plugin.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.vpn.lib.VpnController;

public final class VpnPrepareActivity extends Activity {
    /**
     * Static so prepareVpn and the activity instance share the pending timeout. It is null when no
     * timeout is pending.
     */
    private static Handler delayHandler;

    private void handlePrepareResult(int resultCode) {
        // The Application must implement VpnPluginProvider, otherwise this cast throws.
        VpnController controller = ((VpnPluginProvider) getApplication()).getPlugin().getController();
        if (controller != null) {
            if (RESULT_OK == resultCode) {
                controller.onPermissionGranted();
            } else {
                controller.onPermissionDenied();
            }
        }
        // Finishes whether or not a controller was found.
        finish();
    }

    public static void prepareVpn(Context context, VpnController controller) {
        try {
            // VpnService.prepare returns null when the app already holds VPN consent.
            Intent intent = VpnService.prepare(context);
            if (intent != null) {
                // Reports a denial if the activity has not started within three seconds
                delayHandler = new Handler(Looper.getMainLooper());
                delayHandler.postDelayed(() -> {
                    controller.onPermissionDenied();
                    delayHandler = null;
                }, 3_000);
                context.startActivity(new Intent(context, VpnPrepareActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                controller.onPermissionGranted();
            }
        } catch (Exception ignored) {
            // Any failure cancels a pending fallback before reporting denial, so the controller is
            // not told twice.
            if (delayHandler != null) {
                delayHandler.removeCallbacksAndMessages(null);
                delayHandler = null;
            }
            controller.onPermissionDenied();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code passed to startActivityForResult in onCreate; other results are
        // ignored.
        if (0x3E9 == requestCode) {
            handlePrepareResult(resultCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reaching onCreate means the activity started in time, so the fallback denial is
        // cancelled.
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }
        try {
            // Checked again here; a null result now is reported as granted without showing the
            // dialog.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, 0x3E9);
            } else {
                handlePrepareResult(RESULT_OK);
            }
        } catch (Exception ignored) {
            // An exception while preparing is reported as a denial and the activity finishes.
            handlePrepareResult(RESULT_CANCELED);
        }
    }
}
