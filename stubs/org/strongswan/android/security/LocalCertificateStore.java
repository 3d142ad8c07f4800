// Stand-in for strongSwan's LocalCertificateStore: one DER file per certificate in the app's files
// folder, under an alias derived from the certificate's SHA-1 digest.
package org.strongswan.android.security;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

public class LocalCertificateStore {
    private static final String ALIAS_PREFIX = "local:";
    private static Context context;

    /**
     * strongSwan's store gets its context from the application instead; here this must run before
     * any other call, since directory() reads the field.
     */
    public static void setContext(Context context) {
        LocalCertificateStore.context = context;
    }

    private static File directory() {
        File dir = new File(context.getFilesDir(), "certificates");
        dir.mkdirs();
        return dir;
    }

    private static File file(String alias) {
        return new File(directory(), alias.startsWith(ALIAS_PREFIX) ? alias.substring(ALIAS_PREFIX.length()) : alias);
    }

    private static String alias(Certificate cert) throws CertificateEncodingException {
        try {
            StringBuilder alias = new StringBuilder(ALIAS_PREFIX);
            for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
                alias.append(String.format("%02x", b));
            }
            return alias.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String addCertificate(Certificate cert) throws CertificateEncodingException {
        String alias = alias(cert);
        try (FileOutputStream out = new FileOutputStream(file(alias))) {
            out.write(cert.getEncoded());
        } catch (IOException e) {
            throw new CertificateEncodingException(e.getMessage());
        }
        return alias;
    }

    public Certificate getCertificate(String alias) {
        try {
            byte[] der = Files.readAllBytes(file(alias).toPath());
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean deleteCertificate(String alias) {
        File file = file(alias);
        return file.isFile() && file.delete();
    }

    public boolean containsAlias(String alias) {
        return file(alias).isFile();
    }

    public List<String> aliases() {
        List<String> aliases = new ArrayList<>();
        for (String name : directory().list()) {
            aliases.add(ALIAS_PREFIX + name);
        }
        return aliases;
    }

    public String getCertificateAlias(Certificate cert) {
        try {
            String alias = alias(cert);
            return containsAlias(alias) ? alias : null;
        } catch (CertificateEncodingException e) {
            return null;
        }
    }
}
