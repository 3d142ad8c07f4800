// Stand-in for strongSwan's TrustedCertificateManager: load() reads the certificates of the local store.
package org.strongswan.android.logic;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TrustedCertificateManager {
    private static final TrustedCertificateManager INSTANCE = new TrustedCertificateManager();
    private Map<String, Certificate> certificates = new HashMap<>();

    public static TrustedCertificateManager getInstance() {
        return INSTANCE;
    }

    public TrustedCertificateManager load() {
        try {
            // Only the local store is read; strongSwan's manager also loads the system and user CA
            // certificates from AndroidCAStore.
            KeyStore store = KeyStore.getInstance("LocalCertificateStore");
            store.load(null, null);
            Map<String, Certificate> loaded = new HashMap<>();
            for (String alias : Collections.list(store.aliases())) {
                loaded.put(alias, store.getCertificate(alias));
            }
            certificates = loaded;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
}
