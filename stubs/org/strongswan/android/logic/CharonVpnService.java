// Plain stand-in for strongSwan's CharonVpnService, the IKE daemon's VpnService: no tunnel is built.
// A start carrying a profile's _id moves the state service to CONNECTING then CONNECTED; a start
// without it to DISCONNECTING then DISABLED, and the service stops.
package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;

public class CharonVpnService extends VpnService {
    public static void startCharonVpnService(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean connect = intent != null && intent.hasExtra("_id");
        bindService(new Intent(this, VpnStateService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                VpnStateService service = ((VpnStateService.LocalBinder) binder).getService();
                service.setState(connect ? VpnStateService.State.CONNECTING : VpnStateService.State.DISCONNECTING);
                // No error state is ever set here; in strongSwan the daemon's callbacks report
                // CONNECTED only after negotiation succeeds.
                service.setState(connect ? VpnStateService.State.CONNECTED : VpnStateService.State.DISABLED);
                unbindService(this);
                if (!connect) {
                    stopSelf();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, BIND_AUTO_CREATE);
        return START_NOT_STICKY;
    }
}
