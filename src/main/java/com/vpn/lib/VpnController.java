/*
 * Contract through which the plug-in drives a VPN: set the server, credentials, certificate and
 * app list, ask for permission, then connect or disconnect, with state changes pushed to one
 * Listener.
 */
package com.vpn.lib;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public interface VpnController {

    interface Listener {
        void onStateChanged(VpnController controller, VpnState state);
    }

    VpnState getState();

    void setListener(Listener listener);

    void setPackages(String[] packages);

    void setPackage(String[] packages);

    void setServerName(String serverName);

    // "username:password"
    void setProfile(String profile);

    // A PEM-encoded CA certificate
    void setConfig(String config) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

    /**
     * connect tells whether a granted permission should be followed at once by a connection.
     */
    void requestPermission(Runnable prepare, Boolean connect);

    void connect(Boolean connect);

    void onPermissionGranted();

    void onPermissionDenied();
}
