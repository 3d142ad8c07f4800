/*
 * Checks under Robolectric how the VPN plug-in answers connect calls from Dart and which states it
 * pushes back. Each setUp clears the stubbed prepare result, so VpnService.prepare reports that
 * consent was already given. It also records every message the host sends on the tested channel
 * into toDart as method(arguments). attachController wires an IpsecVpnConnection into the
 * plug-in's handler and binds VpnStateService to a real instance. The tests then drive connect or
 * requestPermission and compare toDart with the one Disconnected message they expect.
 */
package io.plugin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.vpn.ipsec.IpsecVpnConnection;

import com.norvitix.free.App;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

@RunWith(RobolectricTestRunner.class)
public class VpnPluginTest {
    final App app = (App) RuntimeEnvironment.getApplication();
    final List<String> toDart = new ArrayList<>();
    DartExecutor dart;

    @Before
    public void setUp() {
        ShadowVpnService.setPrepareResult(null);
        dart = app.getFlutterEngine().getDartExecutor();
        dart.setDartListener((channel, call) -> {
            if ("".equals(channel)) {
                toDart.add(call.method + "(" + call.arguments + ")");
            }
        });
    }

    /**
     * Sends a call with an empty method name and the flag as its argument, then returns what the
     * Result received; the one-element array lets the anonymous class store the answer. Only an
     * answer given before callFromDart returns is seen, so a handler that replies later yields "no
     * answer".
     */
    Object callConnect(boolean connect) {
        Object[] answer = {"no answer"};
        dart.callFromDart("", new MethodCall("", connect), new MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; }
            public void error(String code, String message, Object details) { answer[0] = "error " + code; }
            public void notImplemented() { answer[0] = "not implemented"; }
        });
        return answer[0];
    }

    @Test
    public void connectWithoutAControllerSendsDisconnectedAndAnswers() {
        // With no controller attached, connect still answers with null and pushes exactly one
        // Disconnected message.
        assertNull(callConnect(true));
        assertEquals(List.of("({=Disconnected})"), toDart);
    }

    // The controller as the plug-in's init handler attaches it (that handler's name is hidden).
    IpsecVpnConnection attachController() throws Exception {
        // Reflection reaches the private channelHandler field of the plug-in that App holds, so
        // the test can set its vpnController directly.
        Field field = VpnFlutterPlugin.class.getDeclaredField("channelHandler");
        field.setAccessible(true);
        VpnChannelHandler handler = (VpnChannelHandler) field.get(app.getPlugin());
        IpsecVpnConnection controller = new IpsecVpnConnection(app);
        handler.vpnController = controller;
        // With this registration, a bindService call for VpnStateService connects to the binder of
        // a freshly created instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class),
                Robolectric.buildService(VpnStateService.class).create().get().onBind(null));
        controller.setListener(handler);
        // Delivers anything the bind or the listener posted to the main thread. Clearing started
        // services afterwards means later assertions see only services started by the test itself.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        return controller;
    }

    @Test
    public void connectWithAControllerAnswersAndADetachedPluginSendsNoMoreStates() throws Exception {
        IpsecVpnConnection controller = attachController();
        assertNull(callConnect(false));
        // After the plug-in detaches, with a null binding, the controller's next connect must add
        // nothing, so toDart still holds a single entry.
        app.getPlugin().onDetachedFromEngine(null);
        controller.connect(false);
        assertEquals(List.of("({=Disconnected})"), toDart);
    }

    /**
     * Plays the user's answer to the system VPN dialog. It takes the prepare intent the controller
     * started, builds VpnPrepareActivity from it, and feeds resultCode back for the activity that
     * VpnPrepareActivity started for a result. If VpnPrepareActivity started no activity for a
     * result, systemDialog is null and the next line throws NullPointerException.
     */
    void consent(int resultCode) {
        Intent prepare = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(VpnPrepareActivity.class, prepare).setup().get();
        ShadowActivity.IntentForResult systemDialog = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(systemDialog.intent, resultCode, null);
    }

    @Test
    public void consentGrantedConnectsAndAnyOtherResultDenies() throws Exception {
        IpsecVpnConnection controller = attachController();
        // A non-null prepare result means consent is still needed, so VpnService.prepare hands
        // back this intent for the dialog.
        ShadowVpnService.setPrepareResult(new Intent("system VPN consent"));
        controller.requestPermission(() -> VpnPrepareActivity.prepareVpn(app, controller), true);
        consent(Activity.RESULT_OK);
        // RESULT_OK leads to CharonVpnService being started.
        assertEquals(CharonVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        controller.requestPermission(() -> VpnPrepareActivity.prepareVpn(app, controller), true);
        // Any result other than RESULT_OK starts no service, and toDart gains nothing beyond the
        // single Disconnected message.
        consent(Activity.RESULT_CANCELED);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of("({=Disconnected})"), toDart);
    }

    @Test
    public void consentAlreadyGivenGrantsAtOnceAndAPrepareThatNeverStartsDenies() throws Exception {
        IpsecVpnConnection controller = attachController();
        // prepare still returns null from setUp, so permission is granted at once and the service
        // starts without any activity.
        controller.requestPermission(() -> VpnPrepareActivity.prepareVpn(app, controller), true);
        assertEquals(CharonVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ShadowVpnService.setPrepareResult(new Intent("system VPN consent"));
        controller.requestPermission(() -> VpnPrepareActivity.prepareVpn(app, controller), true);
        // Consent is now needed, but consent() is never called, so VpnPrepareActivity is never
        // created. The test expects the request to count as denied, with Disconnected sent, once
        // three seconds of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("({=Disconnected})"), toDart);
    }
}
