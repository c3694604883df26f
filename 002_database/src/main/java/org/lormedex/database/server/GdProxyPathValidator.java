/*
 * Checks an X.509 proxy certificate path against a set of trusted CA certificates, then hands the
 * possibly extended path to the inherited proxy validation. validate reverses the end-entity-first
 * path, and verifyCertChain walks it from the root side. For each certificate, verifyCertChain
 * checks the issuer name, the signature, the validity dates and a length limit. The chain it
 * returns begins with the matching trusted CA, so extra CA certificates found that way are
 * appended to the path passed on. CertBytesHolder supplies the raw DER encoding and the issuer and
 * subject name bytes that isRoot and signedByRoot compare byte for byte.
 */
package org.lormedex.database.server;

import COM.claymoresystems.cert.CertContext;

import cryptix.asn1.encoding.BaseCoder;
import cryptix.asn1.encoding.CoderOperations;
import cryptix.asn1.lang.ASNObject;
import cryptix.asn1.lang.SimpleNode;
import cryptix.util.core.ArrayUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.globus.gsi.CertUtil;
import org.globus.gsi.SigningPolicy;
import org.globus.gsi.TrustedCertificates;
import org.globus.gsi.proxy.ProxyPathValidator;
import org.globus.gsi.proxy.ProxyPathValidatorException;

public class GdProxyPathValidator extends ProxyPathValidator {

    /**
     * A null path is rejected before any work; a chain that cannot be tied to a trusted CA ends as
     * a ProxyPathValidatorException with code 4.
     */
    public void validate(X509Certificate[] certPath, X509Certificate[] trustedCerts)
            throws ProxyPathValidatorException {

        if (certPath == null) {
            throw new IllegalArgumentException("certs == null");
        }

        TrustedCertificates trustedCertificates = null;
        Vector validatedChain = null;

        try {
            // The path comes end entity first; verifyCertChain walks it from the root side.
            Vector userCerts = new Vector(certPath.length);
            for (int i = certPath.length - 1; i >= 0; i--) {
                userCerts.addElement(certPath[i]);
            }

            Vector root_list = new Vector(trustedCerts.length);
            for (int i = 0; i < trustedCerts.length; i++) {
                root_list.addElement(trustedCerts[i]);
            }
            if (trustedCerts != null) {
                // jglobus 2 refuses a CA without a signing policy: each trusted CA may sign any subject.
                SigningPolicy[] policies = new SigningPolicy[trustedCerts.length];
                for (int i = 0; i < trustedCerts.length; i++) {
                    policies[i] = new SigningPolicy(trustedCerts[i].getSubjectX500Principal(), new String[] {"*"});
                }
                trustedCertificates = new TrustedCertificates(trustedCerts, policies);
            }

            // validate cert path and get full certificate path (user + proxy
            // with full cert chain)
            validatedChain = this.verifyCertChain(root_list, userCerts);

        }
        catch (GeneralSecurityException e) {
            // Both catches wrap the cause with code -1, so callers see only
            // ProxyPathValidatorException from the local checks.
            throw new ProxyPathValidatorException(-1, e);
        }
        catch (Exception e) {
            throw new ProxyPathValidatorException(-1, e);
        }

        // The returned chain holds the root plus every certificate after it, so a size below the
        // input length means leading certificates were skipped before any CA matched.
        if (validatedChain == null || validatedChain.size() < certPath.length) {
            throw new ProxyPathValidatorException(4, null, "Unknown CA");
        }

        // check if full certificate path is returned by the cert retrieving
        // code
        int size = validatedChain.size();
        // Example: a path [proxy, user] whose user certificate names a trusted CA as issuer yields
        // the chain [CA, user, proxy] of size 3, so the path becomes [proxy, user, CA].
        if (size != certPath.length) {
            X509Certificate[] newCertPath = new X509Certificate[size];
            System.arraycopy(certPath, 0, newCertPath, 0, certPath.length);

            try {
                // The extra entries are taken from the front of the chain, the root side, and are
                // re-read from their DER bytes through CertUtil.
                for (int i = 0; i < (size - certPath.length); i++) {
                    X509Certificate cert = (X509Certificate) validatedChain.elementAt(i);
                    ByteArrayInputStream in = new ByteArrayInputStream(new CertBytesHolder(cert).getDER());
                    newCertPath[i + certPath.length] = CertUtil.loadCertificate(in);
                }
            }
            catch (GeneralSecurityException e) {
                throw new ProxyPathValidatorException(-1, e);
            }

            certPath = newCertPath;
        }

        // The inherited check receives the extended path and the wildcard signing policies built
        // above.
        super.validate(certPath, trustedCertificates);
    }

    /**
     * Expects certs ordered root side first and returns the chain starting at the trusted CA, or
     * null when no certificate matched a root.
     */
    private Vector verifyCertChain(Vector root_list, Vector certs) throws GdCertificateVerifyException,
            CertificateEncodingException {

        int num_certs = certs.size();
        Vector chain = new Vector();
        X509Certificate last = null;
        boolean found_root = false;
        // Counts down once per certificate verified past the root, so at most 255 such
        // certificates pass before the limit check throws.
        int pathLen = 255;
        // Walk down from each cert towards each user cert

        for (int i = 0; i < num_certs; i++) {
            X509Certificate cert = (X509Certificate) certs.elementAt(i);
            CertBytesHolder certHolder = new CertBytesHolder(cert);
            CertBytesHolder lastHolder = null;

            // Until a root is found, a certificate is either itself a trusted CA, added and then
            // used as the signer of the next one, or is issued by one.
            if (!found_root) {
                // Is this certificate a CA itself?
                if (isRoot(certHolder.getDER(), root_list)) {
                    last = cert;
                    chain.addElement(last);
                    found_root = true;
                    continue;
                } // otherwise, look for a root by name to sign it
                else {
                    // Matching here is by issuer name only; the signature against that root is
                    // checked further down in the same iteration.
                    lastHolder = signedByRoot(certHolder.getIssuerDER(), root_list);

                    // Certificates with no matching root are skipped without error, and last is
                    // reset so that a chain which never meets a root returns null.
                    if (lastHolder == null) {
                        last = null;
                        continue;
                    }
                    else {
                        last = lastHolder.getCert();
                        chain.addElement(last);
                        found_root = true;
                    }
                }
            }

            // On later iterations lastHolder is null, so the previous certificate is parsed again
            // to get its subject bytes.
            if (lastHolder == null) {
                lastHolder = new CertBytesHolder(last);
            }

            // check that last's id was me
            if (!ArrayUtil.areEqual(lastHolder.getSubjectDER(), certHolder.getIssuerDER())) {
                throw new GdCertificateVerifyException("Subject and issuer name don't match");
            }

            // check if crt signed by last
            try {
                cert.verify(last.getPublicKey());
            }
            catch (GeneralSecurityException e) {
                throw new GdCertificateVerifyException("Certificate signature doesn't match");
            }

            // check the date
            checkExpiry(cert, new Date());

            // Checked before the decrement, so the 256th verified certificate fails.
            if (pathLen < 1) {
                throw new GdCertificateVerifyException("No more certificates allowed. Ran out of pathLen");
            }
            pathLen--;

            // advance
            last = cert;
            chain.addElement(cert);
        }

        return (last != null) ? chain : null;
    }

    /**
     * Uses strict before and after, so a time exactly equal to notBefore or notAfter still counts
     * as valid.
     */
    private void checkExpiry(X509Certificate cert, Date d) throws GdCertificateVerifyException {
        Date nb = cert.getNotBefore();
        Date na = cert.getNotAfter();
        if (d.before(nb)) {
            throw new GdCertificateVerifyException("Certificate not yet valid. Not before date " + nb);
        }
        if (d.after(na)) {
            throw new GdCertificateVerifyException("Certificate expired. Not after date " + na);
        }
    }

    // is this cert equal to some root?
    private boolean isRoot(byte[] cert, Vector root_list) throws CertificateEncodingException {
        // Compares the full DER encoding, so only an identical certificate counts as a root, not
        // one with the same name.
        for (int i = 0; i < root_list.size(); i++) {
            byte[] root = ((X509Certificate) root_list.elementAt(i)).getEncoded();
            if (ArrayUtil.areEqual(cert, root)) {
                return true;
            }
        }
        return false;
    }

    // is this cert signed by some root?
    private CertBytesHolder signedByRoot(byte[] issuer, Vector root_list) throws CertificateEncodingException {
        // Returns the first root whose subject bytes equal the issuer bytes; if several roots
        // share that name, later ones are never tried.
        for (int i = 0; i < root_list.size(); i++) {
            X509Certificate root = (X509Certificate) root_list.elementAt(i);
            CertBytesHolder rootHolder = new CertBytesHolder(root);
            byte subject[] = rootHolder.getSubjectDER();
            if (ArrayUtil.areEqual(issuer, subject)) {
                return rootHolder;
            }
        }

        return null;
    }

    /** Holds a certificate's DER encoding together with its parsed issuer and subject. */
    private class CertBytesHolder {

        private X509Certificate cert;
        private byte DER[];

        private byte unsignedCertDER[];
        private byte subjectDER[];
        private byte issuerDER[];
        private byte signature[];

        ASNObject signedCert;
        ASNObject unsignedCert;
        ASNObject issuer;
        ASNObject subject;
        ASNObject sigAlg;
        ASNObject sig;
        String signatureAlgorithm;
        PublicKey pubKey;
        Vector extensions = null;

        /**
         * Parses the certificate twice with the DER coder: first the whole signed structure, then
         * its to-be-signed part, which holds the names.
         */
        public CertBytesHolder(X509Certificate cert) throws CertificateEncodingException {
            this.cert = cert;
            DER = cert.getEncoded();

            ASNObject x509 = ((SimpleNode) CertContext.getSpec()).getComponent("UsefulCertificate");
            CoderOperations der_coder = BaseCoder.getInstance("DER");
            InputStream is = new ByteArrayInputStream(DER);
            der_coder.init(is);
            // Parse the certificate structure
            try {
                x509.accept(der_coder, null);
                this.signedCert = x509;

                // The to-be-signed part is taken as raw bytes and decoded separately with its own
                // specification.
                ASNObject tbsCertificate = x509.getComponent("UsefulCertificate.tbsCertificate");
                unsignedCertDER = (byte[]) tbsCertificate.getValue();

                // setup unsignedCert
                unsignedCert = ((SimpleNode) CertContext.getSpec()).getComponent("UsefulTBSCertificate");
                is = new ByteArrayInputStream(unsignedCertDER);
                der_coder.init(is);
                unsignedCert.accept(der_coder, null);

                // get issuer
                issuer = unsignedCert.getComponent("UsefulTBSCertificate.issuer");
                // Issuer and subject are kept as raw encoded bytes, so name comparisons elsewhere
                // are exact byte matches with no normalising.
                issuerDER = (byte[]) issuer.getValue();

                // get subject
                subject = unsignedCert.getComponent("UsefulTBSCertificate.subject");
                subjectDER = (byte[]) subject.getValue();
            }
            catch (IOException e) {
                throw new CertificateEncodingException(e.toString());
            }
        }

        public byte[] getDER() {
            return DER;
        }

        public byte[] getIssuerDER() {
            return issuerDER;
        }

        public byte[] getSubjectDER() {
            return subjectDER;
        }

        public X509Certificate getCert() {
            return this.cert;
        }
    }

}
