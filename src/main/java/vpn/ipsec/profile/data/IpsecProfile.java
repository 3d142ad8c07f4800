/*
 * Mutable record of one IPsec VPN profile as IpsecProfileStore reads and writes it. It holds the
 * row id, display name, type, gateway, username and password, remote id and the alias of the
 * certificate it uses.
 */
package vpn.ipsec.profile.data;

public class IpsecProfile {
    /**
     * Stays 0 until insertProfile stores the profile and copies the generated row id here.
     */
    private long id;
    private String name;
    /**
     * May be null; the store then writes and reads a NULL vpn_type.
     */
    private IpsecVpnType vpnType;
    private String gateway;
    private String username;
    private String password;
    private String remoteId;
    private String certificateAlias;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IpsecVpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(IpsecVpnType vpnType) {
        this.vpnType = vpnType;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getCertificateAlias() {
        return certificateAlias;
    }

    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }
}
