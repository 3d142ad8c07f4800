/*
 * Base for VPN connections that implements the controller contract on top of hooks a subclass
 * supplies: credentials, connectVpn and disconnectVpn. It keeps the last reported state and one
 * listener, and subclasses report progress through updateState. Settings arrive as strings: a
 * profile is split into username and password, and a config is passed on as a PEM CA certificate.
 * Permission handling remembers whether a connect should follow the grant.
 */
package com.vpn.lib;

import android.content.Context;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public abstract class VpnConnection implements VpnController {

    public interface StateListener {
        void onStateChanged(VpnState state);
    }

    protected final Context context;
    /**
     * Starts as Disconnected, so getState never returns null before the first update.
     */
    private VpnState state = new VpnState.Disconnected();
    private StateListener stateListener;
    private String serverAddress;
    private String[] packages;
    private boolean connectWhenGranted;

    protected VpnConnection(Context context) {
        this.context = context;
    }

    protected abstract String getUsername();

    protected abstract String getPassword();

    protected abstract void connectVpn();

    protected abstract void disconnectVpn();

    public abstract void setUsername(String username);

    public abstract void setPassword(String password);

    public abstract void setCaCertificate(String pem)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    protected void updateState(VpnState newState) {
        // The state is stored before the listener runs, so a listener that calls getState sees the
        // new value.
        state = newState;
        if (stateListener != null) {
            stateListener.onStateChanged(newState);
        }
    }

    protected String getServerAddress() {
        return serverAddress;
    }

    @Override
    public VpnState getState() {
        return state;
    }

    @Override
    public void setListener(Listener listener) {
        // The controller listener is wrapped so that it also receives this connection; null clears
        // the listener.
        setStateListener(listener == null ? null : newState -> listener.onStateChanged(this, newState));
    }

    // The app list is kept on the controller; no connection here reads it yet.
    @Override
    public void setPackages(String[] packages) {
        this.packages = packages;
    }

    @Override
    public void setPackage(String[] packages) {
        this.packages = packages;
    }

    @Override
    public void setServerName(String serverName) {
        serverAddress = serverName;
    }

    @Override
    public void setProfile(String profile) {
        // Splits at the first colon only, so "user:sec:ret" gives username "user" and password
        // "sec:ret". With no colon the whole text is the username and the password is null.
        // profile must not be null.
        int colon = profile.indexOf(':');
        setUsername(colon < 0 ? profile : profile.substring(0, colon));
        setPassword(colon < 0 ? null : profile.substring(colon + 1));
    }

    @Override
    public void setConfig(String config)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        setCaCertificate(config);
    }

    @Override
    public void requestPermission(Runnable prepare, Boolean connect) {
        // A null connect counts as false, and the flag is set before prepare runs so a grant
        // reported during prepare already sees it.
        connectWhenGranted = Boolean.TRUE.equals(connect);
        prepare.run();
    }

    @Override
    public void onPermissionGranted() {
        if (connectWhenGranted) {
            connect(true);
        }
    }

    @Override
    public void onPermissionDenied() {
        updateState(new VpnState.Disconnected());
    }

    @Override
    public void connect(Boolean connect) {
        // Only Boolean.TRUE connects; false and null both disconnect.
        if (Boolean.TRUE.equals(connect)) {
            connectVpn();
        } else {
            disconnectVpn();
        }
    }
}
