/*
 * Error state the IPsec test expects for an unreachable server.
 */
package com.vpn.lib.error;

import com.vpn.lib.VpnState;

public class NoConnectionError extends VpnState.Error {
}
