// Stand-in for PureTLS's COM.claymoresystems.cert.CertContext (no registry serves PureTLS): only getSpec(),
// the ASN.1 module with the "Useful" certificate types that keep their parts as raw DER.
package COM.claymoresystems.cert;

import cryptix.asn1.lang.SimpleNode;

public class CertContext {

    private static final SimpleNode SPEC = new SimpleNode();

    static {
        SPEC.define("UsefulCertificate", new String[] {"tbsCertificate", "signatureAlgorithm", "signature"});
        SPEC.define("UsefulTBSCertificate", new String[] {"[0]version", "serialNumber", "signature", "issuer",
                "validity", "subject", "subjectPublicKeyInfo", "[1]issuerUniqueID", "[2]subjectUniqueID", "[3]extensions"});
    }

    public static SimpleNode getSpec() {
        return SPEC;
    }
}
