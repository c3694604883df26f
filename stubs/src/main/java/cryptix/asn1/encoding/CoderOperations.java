// Stand-in for Cryptix ASN.1's cryptix.asn1.encoding.CoderOperations (no registry serves Cryptix ASN.1).
package cryptix.asn1.encoding;

import java.io.IOException;
import java.io.InputStream;

import cryptix.asn1.lang.ASNObject;

public interface CoderOperations {

    void init(InputStream in);

    /** Decodes the next value from the input into node. */
    Object visit(ASNObject node, Object data) throws IOException;
}
