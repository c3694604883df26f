/*
 * Checks GdProxyPathValidator against certificate chains built in memory. These are a self-signed
 * test CA, a second unrelated CA, a user certificate issued by the test CA, and an impersonation
 * proxy of that user. makeCertificates builds them once for the class, and each test passes a
 * chain, end entity first, with one trusted CA. An accepted chain must report the user certificate
 * as the identity. A refused chain must raise ProxyPathValidatorException with the expected error
 * code or cause.
 */
package org.lormedex.database.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.globus.gsi.GSIConstants;
import org.globus.gsi.bc.BouncyCastleCertProcessingFactory;
import org.globus.gsi.proxy.ProxyPathValidatorException;
import org.junit.BeforeClass;
import org.junit.Test;

public class GdProxyPathValidatorTest {

    /**
     * Milliseconds in a day, used for validity windows and to shift them into the past.
     */
    static final long DAY = 24L * 3600 * 1000;
    static KeyPair caKeys, otherCaKeys, userKeys, proxyKeys;
    static X509Certificate ca, otherCa, user, proxy;

    @BeforeClass
    public static void makeCertificates() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        // Four RSA key pairs, one for each certificate role.
        caKeys = gen.generateKeyPair();
        otherCaKeys = gen.generateKeyPair();
        userKeys = gen.generateKeyPair();
        proxyKeys = gen.generateKeyPair();
        // Both CAs are self-signed: the subject equals the issuer, and each is signed with its own
        // private key.
        ca = cert("CN=Test CA,O=Lormedex", caKeys, "CN=Test CA,O=Lormedex", caKeys.getPrivate(), true, 0);
        otherCa = cert("CN=Other CA,O=Lormedex", otherCaKeys, "CN=Other CA,O=Lormedex", otherCaKeys.getPrivate(), true, 0);
        // The user certificate names the test CA as issuer and is signed with its key, so it
        // chains to ca and not to otherCa.
        user = cert("CN=Test User,O=Lormedex", userKeys, "CN=Test CA,O=Lormedex", caKeys.getPrivate(), false, 0);
        // The proxy is signed with the user's private key.
        proxy = proxyOf(user, userKeys.getPrivate());
    }

    /** A certificate valid for a day either side of now, moved by shift milliseconds (also used by the client's tests). */
    public static X509Certificate cert(String subject, KeyPair keys, String issuer, PrivateKey signer, boolean isCA, long shift)
            throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // The serial comes from nanoTime so that certificates made one after another get different
        // numbers.
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setSubjectDN(new X500Principal(subject));
        gen.setIssuerDN(new X500Principal(issuer));
        // Validity runs from a day before now to a day after, both moved by shift. With shift -3
        // days the window is -4 to -2 days, so the certificate has already expired.
        gen.setNotBefore(new Date(System.currentTimeMillis() - DAY + shift));
        gen.setNotAfter(new Date(System.currentTimeMillis() + DAY + shift));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        if (isCA) {
            // The constraint is marked critical and is added only for CAs; end-entity certificates
            // carry no extension.
            gen.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        return gen.generate(signer);
    }

    static X509Certificate proxyOf(X509Certificate issuer, PrivateKey key) throws Exception {
        // Every proxy carries proxyKeys' public key whatever its issuer, so a proxy of a proxy is
        // signed with proxyKeys' private key.
        return BouncyCastleCertProcessingFactory.getDefault().createProxyCertificate(issuer, key, proxyKeys.getPublic(),
                3600, GSIConstants.GSI_4_IMPERSONATION_PROXY, null, null);
    }

    /**
     * Returns the exception for a refused chain. If the chain is accepted, fail ends the test, so
     * the trailing return is never reached.
     */
    static ProxyPathValidatorException refused(X509Certificate[] path, X509Certificate trusted) {
        try {
            new GdProxyPathValidator().validate(path, new X509Certificate[] {trusted});
        }
        catch (ProxyPathValidatorException e) {
            return e;
        }
        fail("chain accepted");
        return null;
    }

    @Test
    public void proxyChainOfTrustedCAValidates() throws Exception {
        GdProxyPathValidator pv = new GdProxyPathValidator();
        pv.validate(new X509Certificate[] {proxy, user}, new X509Certificate[] {ca});
        assertEquals(user, pv.getIdentityCertificate());
        // a proxy of the proxy, end entity first as ServiceHandler passes it
        pv = new GdProxyPathValidator();
        // The second-level proxy's signature matches the public key in proxy; the identity must
        // still be user, two certificates below the end entity.
        pv.validate(new X509Certificate[] {proxyOf(proxy, proxyKeys.getPrivate()), proxy, user}, new X509Certificate[] {ca});
        assertEquals(user, pv.getIdentityCertificate());
    }

    @Test
    public void chainOfUntrustedCAIsUnknown() {
        // The chain is intact, but the only trusted certificate is otherCa, which signed nothing
        // in it.
        ProxyPathValidatorException e = refused(new X509Certificate[] {proxy, user}, otherCa);
        assertEquals(ProxyPathValidatorException.UNKNOWN_CA, e.getErrorCode());
        assertTrue(e.getMessage(), e.getMessage().contains("Unknown CA"));
    }

    @Test
    public void expiredOrUnlinkedChainsFail() throws Exception {
        // Shifted three days back, the user certificate's validity ended a day ago, so the chain
        // built on it must be refused with a cause starting Certificate expired.
        X509Certificate expired = cert("CN=Test User,O=Lormedex", userKeys, "CN=Test CA,O=Lormedex", caKeys.getPrivate(),
                false, -3 * DAY);
        ProxyPathValidatorException e = refused(new X509Certificate[] {proxyOf(expired, userKeys.getPrivate()), expired}, ca);
        assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().startsWith("Certificate expired"));

        // otherUser is issued by the test CA but has another subject. The proxy's issuer therefore
        // does not match the next certificate's subject, and the cause must name the mismatch.
        X509Certificate otherUser = cert("CN=Other User,O=Lormedex", userKeys, "CN=Test CA,O=Lormedex", caKeys.getPrivate(),
                false, 0);
        e = refused(new X509Certificate[] {proxy, otherUser}, ca);
        assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("Subject and issuer name don't match"));
    }
}
