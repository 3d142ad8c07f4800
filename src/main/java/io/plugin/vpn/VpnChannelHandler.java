/*
 * Bridges a Flutter method channel to a VPN controller. Each incoming call is looked up by method
 * name in a table built once in the constructor. Most handlers pass their argument to the current
 * controller and reply with success, and do nothing when no controller is attached. The init call
 * builds an IPsec connection and attaches it only when the supplied key matches the stored one.
 * After that, this object listens to the controller and pushes each state back over the channel.
 * attach must run first, because sendState and attachController write to the channel field.
 */
package io.plugin.vpn;

import android.content.Context;

import app.vpn.ipsec.IpsecVpnConnection;

import com.vpn.lib.VpnController;
import com.vpn.lib.VpnState;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class VpnChannelHandler implements MethodChannel.MethodCallHandler, VpnController.Listener {
    /**
     * Computed once at class load and compared against the init argument. It is also sent to Dart
     * when a controller is attached.
     */
    private static final String connectionKey = decode(new byte[]{}, 37);
    /**
     * Package-private so VpnFlutterPlugin can hand it to VpnPrepareActivity. It stays null until
     * an init call succeeds.
     */
    VpnController vpnController;
    private MethodChannel channel;
    /**
     * Method-name-to-handler table read by onMethodCall. Lambdas capture the constructor's
     * context, so every handler uses the same application context.
     */
    private final Map<String, MethodChannel.MethodCallHandler> handlers;

    VpnChannelHandler(Context context) {
        handlers = createHandlers(context);
    }

    /**
     * Given to the controller as a callback, so the controller decides when the system consent
     * flow starts.
     */
    private void requestPrepare(Context context) {
        VpnPrepareActivity.prepareVpn(context, vpnController);
    }

    /** XOR-decodes the given bytes in place. */
    static String decode(byte[] xord, int xorValue) {
        for (int i = 0; i < xord.length; i++)
            xord[i] ^= xorValue;
        return new String(xord);
    }

    /**
     * Returns true only when the controller was swapped in. If an IpsecVpnConnection is already
     * attached, a second init passes another IpsecVpnConnection, isInstance is true, and the old
     * one is kept. A different type is also refused while the current one is connected or
     * connecting.
     */
    private boolean attachController(VpnController controller, String connectionKey) {
        if (vpnController != null) {
            if (vpnController.getClass().isInstance(controller)) {
                return false;
            }
            else if (VpnState.isConnected(vpnController.getState()) || VpnState.isConnecting(vpnController.getState())) {
                return false;
            }
            // Unhooks the outgoing controller so its later state changes no longer reach the
            // channel.
            vpnController.setListener(null);
        }
        vpnController = controller;
        controller.setListener(this);
        channel.invokeMethod(decode(new byte[]{}, 26), connectionKey);
        // Pushes the starting state right away, so Dart has a state without waiting for the first
        // change.
        sendState(controller.getState());
        return true;
    }

    /**
     * Builds a map with the state's simple class name and sends it as a single channel call.
     */
    private void sendState(VpnState state) {
        Map<String, Object> data = new HashMap<>();
        data.put(decode(new byte[]{}, 67),
                state.getClass().getSimpleName());
        // Only Connected adds its info entry; every other state sends just the name.
        if (state instanceof VpnState.Connected) {
            data.put(decode(new byte[]{}, 12),
                    ((VpnState.Connected) state).getInfo());
        }
        channel.invokeMethod(decode(new byte[]{}, 52), data);
    }

    private Map<String, MethodChannel.MethodCallHandler> createHandlers(Context context) {
        Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

        handlers.put(decode(new byte[]{}, 120),
                (call, result) -> handleInit(context, call, result));

        handlers.put(decode(new byte[]{}, 40), (call, result) -> handleSetPackages(call, result));

        handlers.put(decode(new byte[]{}, 28),
                (call, result) -> handleSetPackage(call, result));

        handlers.put(decode(new byte[]{}, 58),
                (call, result) -> handleSetServerName(call, result));

        handlers.put(decode(new byte[]{}, 39),
                (call, result) -> handleSetProfile(call, result));

        handlers.put(decode(new byte[]{}, 83),
                (call, result) -> handleSetConfig(call, result));

        handlers.put(decode(new byte[]{}, 12),
                (call, result) -> handleSetRemoteId(call, result));

        handlers.put(decode(new byte[]{}, 119),
                (call, result) -> handleRequestPermission(context, call, result));

        handlers.put(decode(new byte[]{}, 10), this::handleConnect);

        return handlers;
    }

    private void handleInit(Context context, MethodCall call, MethodChannel.Result result) {
        // A non-String argument makes this cast throw ClassCastException before any reply is sent.
        String key = (String) call.arguments;
        if (connectionKey.equals(key)) {
            result.success(attachController(new IpsecVpnConnection(context), connectionKey));
        }
        else {
            // On a key mismatch, the error code is the received key itself.
            result.error(key, decode(new byte[]{}, 23), null);
        }
    }

    private void handleSetPackages(MethodCall call, MethodChannel.Result result) {
        if (vpnController != null) {
            @SuppressWarnings("unchecked")
            List<String> packages = (List<String>) call.arguments;
            // A null or empty list becomes null rather than an empty array. For example, [] gives
            // null and ["a","b"] gives a two-element array.
            vpnController.setPackages(packages != null && packages.size() > 0 ? packages.toArray(new String[0]) : null);
        }
        // Replies success even with no controller attached, so the caller cannot tell the call was
        // ignored.
        result.success(null);
    }

    private void handleSetPackage(MethodCall call, MethodChannel.Result result) {
        if (vpnController != null) {
            String packageName = (String) call.arguments;
            // Wraps the single name in a one-element array; null stays null.
            vpnController.setPackage(packageName != null ? new String[]{packageName} : null);
        }
        result.success(null);
    }

    private void handleSetServerName(MethodCall call, MethodChannel.Result result) {
        if (vpnController != null) {
            vpnController.setServerName((String) call.arguments);
        }
        result.success(null);
    }

    private void handleSetProfile(MethodCall call, MethodChannel.Result result) {
        if (vpnController != null) {
            vpnController.setProfile((String) call.arguments);
        }
        result.success(null);
    }

    private void handleSetConfig(MethodCall call, MethodChannel.Result result) {
        // Stays false unless a controller exists and setConfig returns normally. A non-byte-array
        // argument or an exception from setConfig also leaves the reply false.
        boolean configured = false;
        if (vpnController != null) {
            try {
                // The Dart side sends raw bytes, which are decoded as UTF-8 before being handed
                // over.
                vpnController.setConfig(new String((byte[]) call.arguments, StandardCharsets.UTF_8));
                configured = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        result.success(configured);
    }

    private void handleSetRemoteId(MethodCall call, MethodChannel.Result result) {
        // The remote id applies only to the IPsec controller type. instanceof is also false when
        // no controller is attached.
        if (vpnController instanceof IpsecVpnConnection) {
            ((IpsecVpnConnection) vpnController).setRemoteId((String) call.arguments);
        }
        result.success(null);
    }

    private void handleRequestPermission(Context context, MethodCall call, MethodChannel.Result result) {
        if (vpnController != null) {
            // The Boolean argument passes through unchanged. requestPrepare runs only if the
            // controller invokes the callback.
            vpnController.requestPermission(() -> requestPrepare(context), (Boolean) call.arguments);
        }
        result.success(null);
    }

    private void handleConnect(MethodCall call, MethodChannel.Result result) {
        if (vpnController != null) {
            vpnController.connect((Boolean) call.arguments);
        }
        else {
            // With no controller, Dart still gets a Disconnected state instead of silence.
            sendState(new VpnState.Disconnected());
        }
        result.success(null);
    }

    void attach(BinaryMessenger messenger) {
        if (channel != null) {
            // Re-attaching first tears down the existing channel and listener.
            detach();
        }
        channel = new MethodChannel(messenger,
                decode(new byte[]{}, 26));
        channel.setMethodCallHandler(this);
    }

    void detach() {
        // Returns at once when not attached, so repeated calls do nothing.
        if (channel == null) return;
        if (vpnController != null) {
            // Only the listener is cleared; the controller stays referenced and keeps running.
            vpnController.setListener(null);
        }
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onStateChanged(VpnController vpnController, VpnState state) {
        // Every controller update is forwarded as-is, on whatever thread the controller calls
        // from.
        sendState(state);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(call.method);
        if (handler != null) {
            handler.onMethodCall(call, result);
        }
        else {
            // Names missing from the table get notImplemented.
            result.notImplemented();
        }
    }
}
