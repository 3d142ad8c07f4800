/*
 * Closed set of connection states as marker subclasses; only Connected exposes its info string,
 * and Error is subclassed for specific failures.
 */
package com.vpn.lib;

public abstract class VpnState {

    public static class Connected extends VpnState {
        private final String info;

        public Connected(String info) {
            this.info = info;
        }

        public String getInfo() {
            return info;
        }
    }

    public static class Connecting extends VpnState {
        private final String info;

        public Connecting(String info) {
            this.info = info;
        }
    }

    public static class Disconnected extends VpnState {
    }

    public static class Error extends VpnState {
    }

    /**
     * Returns false for null or any other state, since instanceof is false for null.
     */
    public static boolean isConnected(VpnState state) {
        return state instanceof Connected;
    }

    public static boolean isConnecting(VpnState state) {
        return state instanceof Connecting;
    }
}
