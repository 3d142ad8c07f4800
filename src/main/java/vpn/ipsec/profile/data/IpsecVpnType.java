/*
 * Supported IPsec VPN types, stored by name in the profile table.
 */
package vpn.ipsec.profile.data;

public enum IpsecVpnType {
    IKEV2_EAP
}
