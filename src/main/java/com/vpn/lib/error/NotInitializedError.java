/*
 * Error state the IPsec test expects when the daemon is uninitialised.
 */
package com.vpn.lib.error;

import com.vpn.lib.VpnState;

public class NotInitializedError extends VpnState.Error {
}
