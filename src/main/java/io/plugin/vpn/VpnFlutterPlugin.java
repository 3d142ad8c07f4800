/*
 * Flutter plugin entry point that owns one VpnChannelHandler per engine attachment. It creates and
 * attaches the handler on attach, and detaches and drops it on detach.
 */
package io.plugin.vpn;

import com.vpn.lib.VpnController;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class VpnFlutterPlugin implements FlutterPlugin {
    private VpnChannelHandler channelHandler;

    /**
     * Only valid while attached; channelHandler is null otherwise.
     */
    VpnController getController() {
        return channelHandler.vpnController;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // A second attach is ignored while a handler exists.
        if (channelHandler == null) {
            channelHandler = new VpnChannelHandler(flutterPluginBinding.getApplicationContext());
            channelHandler.attach(flutterPluginBinding.getBinaryMessenger());
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        if (channelHandler != null) {
            channelHandler.detach();
            channelHandler = null;
        }
    }
}
