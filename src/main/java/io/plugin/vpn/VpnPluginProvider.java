/*
 * Lets VpnPrepareActivity reach the plugin through the Application, which must implement this
 * interface.
 */
package io.plugin.vpn;

public interface VpnPluginProvider {
    VpnFlutterPlugin getPlugin();
}
