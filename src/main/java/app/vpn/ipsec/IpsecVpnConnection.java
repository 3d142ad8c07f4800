/*
 * Adapts a strongSwan charon IKEv2 client to the library's VpnConnection contract. A single stored
 * profile with row id 1 is loaded or created at construction. The username, password, remote id
 * and CA certificate setters write through to that profile. connectVpn stamps the server address
 * into the profile and starts CharonVpnService with the profile id and credentials as extras.
 * Setting a state listener binds to VpnStateService, and its callbacks are translated into
 * VpnState values, with an unreachable flag carried between callbacks to reclassify a later
 * authentication failure.
 */
package app.vpn.ipsec;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.vpn.lib.VpnConnection;
import com.vpn.lib.VpnState;
import com.vpn.lib.error.AuthenticationError;
import com.vpn.lib.error.CertificateError;
import com.vpn.lib.error.NoConnectionError;
import com.vpn.lib.error.NotInitializedError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.security.LocalCertificateKeyStoreProvider;
import org.strongswan.android.security.LocalCertificateStore;

import vpn.ipsec.profile.data.IpsecProfile;
import vpn.ipsec.profile.data.IpsecProfileStore;
import vpn.ipsec.profile.data.IpsecVpnType;

public final class IpsecVpnConnection extends VpnConnection implements ServiceConnection, VpnStateService.VpnStateListener
{

    private Intent serviceIntent;
    private VpnStateService vpnStateService;
    /**
     * Set when the service reports UNREACHABLE and cleared on the next CONNECTING state; it is
     * read only when AUTH_FAILED arrives.
     */
    private boolean unreachable;
    private final IpsecProfileStore profileStore;

    private IpsecProfile profile;

    static {
        // Registered once at class load, ahead of the KeyStore lookup by type name in
        // setCaCertificate.
        Security.addProvider(new LocalCertificateKeyStoreProvider());
    }

    public IpsecVpnConnection(Context context)
    {
        super(context);
        LocalCertificateStore.setContext(context);
        profileStore = new IpsecProfileStore(context);
        profileStore.open();
        // Always row id 1. If that row is absent, a default profile with an empty gateway is
        // inserted, and the returned object, which carries the assigned id, replaces the local
        // one. The name falls back to "IPSec" when the app has no label resource.
        profile = profileStore.getProfile(1L);
        if (profile == null) {
            profile = new IpsecProfile();
            profile.setName(context.getApplicationInfo().labelRes > 0 ? context.getString(context.getApplicationInfo().labelRes) : "IPSec");
            profile.setVpnType(IpsecVpnType.IKEV2_EAP);
            profile.setGateway("");
            profile = profileStore.insertProfile(profile);
        }
        // The store is kept open only around each access; saveProfile reopens and closes it again.
        profileStore.close();
    }

    /**
     * Writes only profiles whose id is above zero, meaning ones already inserted; any other
     * profile changes only in memory.
     */
    private void saveProfile(IpsecProfile profile)
    {
        if (profile.getId() > 0) {
            profileStore.open();
            profileStore.updateProfile(profile);
            profileStore.close();
        }
    }

    @Override
    protected String getPassword()
    {
        return profile != null ? profile.getPassword() : null;
    }

    @Override
    protected String getUsername()
    {
        return profile != null ? profile.getUsername() : null;
    }

    @Override
    protected void connectVpn()
    {
        if (profile == null) {
            return;
        }

        // The gateway is persisted here because stateChanged later reports profile.getGateway() as
        // the connected address.
        profile.setGateway(getServerAddress());
        saveProfile(profile);

        serviceIntent = new Intent(context, CharonVpnService.class);
        Bundle bundle = new Bundle();
        bundle.putLong("_id", profile.getId());
        bundle.putString("username", profile.getUsername());
        bundle.putString("password", profile.getPassword());
        serviceIntent.putExtras(bundle);
        CharonVpnService.startCharonVpnService(context, serviceIntent);
    }

    @Override
    protected void disconnectVpn()
    {
        // A non-null serviceIntent marks a connection started by connectVpn. Otherwise no service
        // call is made, and Disconnected is reported directly.
        if (serviceIntent != null) {
            serviceIntent = null;
            // A start request without profile extras stops the running connection
            context.startService(new Intent(context, CharonVpnService.class));
        } else {
            updateState(new VpnState.Disconnected());
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
        vpnStateService = ((VpnStateService.LocalBinder) iBinder).getService();
        vpnStateService.registerListener(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
        // Requires a bound service; setStateListener checks vpnStateService for null before
        // calling this with a null component.
        vpnStateService.unregisterListener(this);
        vpnStateService = null;
    }

    @Override
    public void setStateListener(VpnConnection.StateListener listener)
    {
        super.setStateListener(listener);
        // A null listener unregisters from and unbinds the state service. Unbinding when not bound
        // throws IllegalArgumentException, which is caught here.
        if (listener == null) {
            if (vpnStateService != null) {
                onServiceDisconnected(null);
            }
            try {
                context.unbindService(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            // Once bound, onServiceConnected registers this object for stateChanged callbacks.
            context.bindService(new Intent(context, VpnStateService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void setPassword(String password)
    {
        if (profile != null) {
            profile.setPassword(password);
            saveProfile(profile);
        }
    }

    @Override
    public void stateChanged()
    {
        VpnState newState;
        // CONNECTED maps to Connected with the stored gateway, and DISABLED and DISCONNECTING map
        // to Disconnected. CONNECTING maps to Connecting and also clears the unreachable flag. Any
        // other state returns without an update.
        if (VpnStateService.ErrorState.NO_ERROR == vpnStateService.getErrorState()) {
            switch (vpnStateService.getState()) {
                case CONNECTED:
                    newState = new VpnState.Connected(profile.getGateway());
                    break;
                case DISABLED:
                case DISCONNECTING:
                    newState = new VpnState.Disconnected();
                    break;
                case CONNECTING:
                    unreachable = false;
                    newState = new VpnState.Connecting("Connecting");
                    break;
                default:
                    return;
            }
        } else {
            switch (vpnStateService.getErrorState()) {
                case UNREACHABLE:
                    // No state is emitted for this. For example, UNREACHABLE followed by
                    // AUTH_FAILED yields NoConnectionError, while AUTH_FAILED alone, or after a
                    // CONNECTING reset, yields AuthenticationError.
                    unreachable = true;
                    return;
                case AUTH_FAILED:
                    // An authentication failure after the peer was unreachable is reported as a missing connection
                    newState = unreachable ? new NoConnectionError() : new AuthenticationError();
                    break;
                case PEER_AUTH_FAILED:
                    newState = new CertificateError();
                    break;
                case NOT_INITIALIZED:
                    newState = new NotInitializedError();
                    break;
                default:
                    // Error states not listed above all collapse to a generic VpnState.Error.
                    newState = new VpnState.Error();
                    break;
            }
        }
        updateState(newState);
    }

    @Override
    public void setCaCertificate(String pem)
            throws IOException,
            KeyStoreException,
            NoSuchAlgorithmException,
            CertificateException
    {
        // Every existing alias is deleted first, so afterwards the local store holds only the new
        // certificate.
        KeyStore localStore = KeyStore.getInstance("LocalCertificateStore");
        localStore.load(null, null);
        Enumeration<String> aliases = localStore.aliases();
        while (aliases.hasMoreElements()) {
            localStore.deleteEntry(aliases.nextElement());
        }

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // If the PEM cannot be parsed, the CertificateException propagates after the old entries
        // have already been deleted and before the profile changes.
        X509Certificate cert = (X509Certificate)factory.generateCertificate(
                new ByteArrayInputStream(pem.getBytes())
        );
        // The entry is added with a null alias, and the alias the store assigns is read back on
        // the next line and recorded in the profile.
        localStore.setCertificateEntry(null, cert);
        String alias = localStore.getCertificateAlias(cert);
        profile.setCertificateAlias(alias);
        saveProfile(profile);
        // Reloads the trusted-certificate manager's cache so that it reflects the replaced store
        // contents.
        TrustedCertificateManager.getInstance().load();
    }

    @Override
    public void setUsername(String username)
    {
        if (profile != null) {
            profile.setUsername(username);
            saveProfile(profile);
        }
    }

    /**
     * This setter is not part of the base contract; it persists like the other setters and does
     * nothing when no profile is loaded.
     */
    public void setRemoteId(String remoteId)
    {
        if (profile != null) {
            profile.setRemoteId(remoteId);
            saveProfile(profile);
        }
    }

}
