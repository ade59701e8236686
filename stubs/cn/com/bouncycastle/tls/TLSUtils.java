/*
 * Stand-in for the maker's GM-TLS library, which can't be had here. It builds a JDK TLS socket factory that trusts
 * exactly the given certificates; "GMTLSV1.1" (TLCP, which neither the JDK nor BouncyCastle offers) falls back to
 * standard TLS.
 */
package cn.com.bouncycastle.tls;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;

public final class TLSUtils {

    private TLSUtils() {
    }

    /**
     * @param protocol the TLS protocol, such as "TLSv1.2" or "GMTLSV1.1"
     * @param trustCerts the trusted certificates, Base64 DER
     */
    public static SSLSocketFactory createSSLSocketFactory(String protocol, String[] trustCerts)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (int i = 0; trustCerts != null && i < trustCerts.length; i++) {
            store.setCertificateEntry("trusted-" + i, factory.generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(trustCerts[i]))));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("GMTLSV1.1".equalsIgnoreCase(protocol) ? "TLS" : protocol);
        context.init(null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }
}
