/*
 * Error state the IPsec test expects for failed peer authentication.
 */
package com.vpn.lib.error;

import com.vpn.lib.VpnState;

public class CertificateError extends VpnState.Error {
}
