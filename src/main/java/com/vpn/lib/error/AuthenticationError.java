/*
 * Error state the IPsec test expects for a failed login.
 */
package com.vpn.lib.error;

import com.vpn.lib.VpnState;

public class AuthenticationError extends VpnState.Error {
}
