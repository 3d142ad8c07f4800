/*
 * Tests IpsecVpnConnection under Robolectric. It covers how settings reach the stored profile, how
 * connect and disconnect start the charon daemon service, and how daemon errors become error
 * states. It also checks that a CA certificate replaces what the local certificate store holds.
 * Reported states are collected in states as class names, with Connected also showing its info.
 * Daemon starts are read back from the shadow application's started-service queue.
 */
package app.vpn.ipsec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.vpn.lib.VpnState;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;

import vpn.ipsec.profile.data.IpsecProfile;
import vpn.ipsec.profile.data.IpsecProfileStore;
import vpn.ipsec.profile.data.IpsecVpnType;

@RunWith(RobolectricTestRunner.class)
public class IpsecVpnConnectionTest {
    /**
     * Two distinct CA certificates in PEM form, used to show that the second one replaces the
     * first.
     */
    static final String CA_A = """
-----BEGIN CERTIFICATE-----
MIIBMDCB2KADAgECAgkAiVt42NG/EJ8wCgYIKoZIzj0EAwIwDDEKMAgGA1UEAxMB
YTAgFw0yNjEyMTUwMzM3MjhaGA8yMTI2MTEyMTAzMzcyOFowDDEKMAgGA1UEAxMB
YTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABAT3+JLSskffcd5hrqffGpevZh8I
5jqWg0vOJEJz9wa0oIsonaNnt38YuX93zK4aaDL3iTGoYx5aWEc1Dst88G2jITAf
MB0GA1UdDgQWBBSd8qksv1ZrZ5bPniU/ihi5WSj7fzAKBggqhkjOPQQDAgNHADBE
AiAU376Nh61RUzgtyiNBe8N8l9AhJA1NjXyE4suQJL1cYwIgC6CaiIqOgZR9cQNQ
Mbz45QSLht+GYuG5kl2UTJUAMwI=
-----END CERTIFICATE-----
            """;
    static final String CA_B = """
-----BEGIN CERTIFICATE-----
MIIBMDCB16ADAgECAghj1ohvt+082TAKBggqhkjOPQQDAjAMMQowCAYDVQQDEwFi
MCAXDTI2MTIxNTAzMzcyOVoYDzIxMjYxMTIxMDMzNzI5WjAMMQowCAYDVQQDEwFi
MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEX1HH+gYAQa5NJ5nEt3HAqzCfCsLq
FeRgCSYukiTf735zuMPyPNNXslDYWMXsnVzS/RWXBjst7VM8HkrO47kJ4aMhMB8w
HQYDVR0OBBYEFNvU2xDEoyXSySHbzTF2N8PDDc67MAoGCCqGSM49BAMCA0gAMEUC
IQDBvI5+jJoSfWyBY1+wmf3SDFTf5wjw9L2YXFqkkJsu8AIgKZCHpk1cH4z6Vxrx
G+t2fO32PeIdpwxvxZU4J1LgYdo=
-----END CERTIFICATE-----
            """;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by listen(); a Connected state with info gw.example is recorded as
     * "Connected(gw.example)".
     */
    final List<String> states = new ArrayList<>();
    IpsecVpnConnection connection;

    // The daemon's states and errors as a test sets them.
    static class DaemonStates extends VpnStateService {
        /**
         * Start as a disabled daemon with no error; a test changes these fields and then calls
         * stateChanged.
         */
        State state = State.DISABLED;
        ErrorState error = ErrorState.NO_ERROR;

        @Override
        public State getState() {
            return state;
        }

        @Override
        public ErrorState getErrorState() {
            return error;
        }
    }

    @Before
    public void setUp() {
        connection = new IpsecVpnConnection(app);
    }

    /**
     * Reads profile 1, the only one the connection keeps, and closes the store even when the read
     * throws.
     */
    IpsecProfile storedProfile() {
        IpsecProfileStore store = new IpsecProfileStore(app);
        store.open();
        try {
            return store.getProfile(1);
        } finally {
            store.close();
        }
    }

    // Binding the state service is recorded as a start too: skip those.
    Intent nextDaemonStart() {
        Intent intent;
        // The empty loop body only drains the queue; null means no daemon start is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null
                && !intent.getComponent().getClassName().equals(CharonVpnService.class.getName())) {
        }
        return intent;
    }

    void listen() {
        connection.setListener((controller, state) -> states.add(state.getClass().getSimpleName()
                + (state instanceof VpnState.Connected ? "(" + ((VpnState.Connected) state).getInfo() + ")" : "")));
    }

    @Test
    public void defaultProfileIsKeptAndSettingsAreStored() {
        // Three parts test the split at the first colon.
        connection.setProfile("user:sec:ret");
        connection.setRemoteId("vpn.example");
        // A second connection on the same app must reuse the stored profile rather than add one,
        // which the lookup of id 2 below checks.
        new IpsecVpnConnection(app);
        IpsecProfile profile = storedProfile();
        assertEquals(1, profile.getId());
        assertEquals("IPSec", profile.getName());
        assertEquals(IpsecVpnType.IKEV2_EAP, profile.getVpnType());
        assertEquals("user", profile.getUsername());
        assertEquals("sec:ret", profile.getPassword());
        assertEquals("vpn.example", profile.getRemoteId());
        IpsecProfileStore store = new IpsecProfileStore(app);
        store.open();
        assertNull(store.getProfile(2));
        store.close();
    }

    @Test
    public void connectStartsTheDaemonAndDisconnectStopsIt() {
        // A real state service is bound so the connection can learn daemon states; idling the main
        // looper lets the bind finish before connect.
        VpnStateService stateService = Robolectric.buildService(VpnStateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class), stateService.onBind(null));
        listen();
        shadowOf(Looper.getMainLooper()).idle();
        connection.setServerName("gw.example");
        connection.setProfile("user:secret");
        connection.connect(true);
        Intent start = nextDaemonStart();
        // The daemon is told which stored profile to use and receives the credentials as extras.
        assertEquals(1L, start.getLongExtra("_id", 0));
        assertEquals("user", start.getStringExtra("username"));
        assertEquals("secret", start.getStringExtra("password"));
        assertEquals("gw.example", storedProfile().getGateway());
        // Running the daemon with the start intent and then idling delivers its state changes to
        // the listener.
        Robolectric.buildService(CharonVpnService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Connecting", "Connected(gw.example)"), states);

        states.clear();
        connection.connect(false);
        // Disconnecting also starts the daemon service. A second disconnect starts nothing, and
        // the two disconnects and the daemon run together report Disconnected three times.
        Robolectric.buildService(CharonVpnService.class, nextDaemonStart()).create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        connection.connect(false);
        assertNull(nextDaemonStart());
        assertEquals(List.of("Disconnected", "Disconnected", "Disconnected"), states);
    }

    @Test
    public void daemonErrorsMapToTheirStates() {
        DaemonStates daemon = new DaemonStates();
        listen();
        // The binder is passed straight to onServiceConnected, so no real service binding takes
        // place.
        connection.onServiceConnected(null, daemon.new LocalBinder());
        // Error steps keep the current state, while a State step clears the error first. The
        // expected list shows that AUTH_FAILED right after UNREACHABLE, with no state change
        // between, gives no report; after CONNECTING each new error is reported.
        for (Object step : new Object[]{ErrorState.UNREACHABLE, ErrorState.AUTH_FAILED, State.CONNECTING,
                ErrorState.AUTH_FAILED, ErrorState.PEER_AUTH_FAILED, ErrorState.NOT_INITIALIZED}) {
            if (step instanceof State) {
                daemon.error = ErrorState.NO_ERROR;
                daemon.state = (State) step;
            } else {
                daemon.error = (ErrorState) step;
            }
            connection.stateChanged();
        }
        assertEquals(List.of("NoConnectionError", "Connecting", "AuthenticationError", "CertificateError",
                "NotInitializedError"), states);
    }

    @Test
    public void caCertificateReplacesTheStoredOnesAndBadTextThrows() throws Exception {
        // Two configs in a row; only the second certificate may remain.
        connection.setConfig(CA_A);
        connection.setConfig(CA_B);
        // Loading the LocalCertificateStore key store with null arguments reads what it currently
        // holds.
        KeyStore store = KeyStore.getInstance("LocalCertificateStore");
        store.load(null, null);
        List<String> aliases = Collections.list(store.aliases());
        assertEquals(1, aliases.size());
        assertEquals("CN=b", ((java.security.cert.X509Certificate) store.getCertificate(aliases.get(0))).getSubjectX500Principal().getName());
        // The profile points at the alias of the certificate now stored.
        assertEquals(aliases.get(0), storedProfile().getCertificateAlias());
        // Text without a certificate throws. The reload after it shows the store empty, so a
        // failed config removes the earlier certificate too.
        assertThrows(CertificateException.class, () -> connection.setConfig("no certificate"));
        store.load(null, null);
        assertEquals(0, store.size());
    }
}
