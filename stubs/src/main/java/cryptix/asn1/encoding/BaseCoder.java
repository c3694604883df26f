// Stand-in for Cryptix ASN.1's cryptix.asn1.encoding.BaseCoder (no registry serves Cryptix ASN.1): the "DER"
// coder, decoding with BouncyCastle's ASN.1 classes.
package cryptix.asn1.encoding;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

import cryptix.asn1.lang.ASNObject;

public class BaseCoder implements CoderOperations {

    private ASN1InputStream in;

    public static CoderOperations getInstance(String encoding) {
        if (!"DER".equals(encoding)) {
            throw new IllegalArgumentException("Unsupported encoding: " + encoding);
        }
        return new BaseCoder();
    }

    public void init(InputStream is) {
        in = new ASN1InputStream(is);
    }

    /** Reads a SEQUENCE and gives each component the DER bytes of its element; OPTIONAL tagged ones may be absent. */
    public Object visit(ASNObject node, Object data) throws IOException {
        ASN1Primitive obj = in.readObject();
        if (!(obj instanceof ASN1Sequence)) {
            throw new IOException(node.getName() + ": SEQUENCE expected");
        }
        ASN1Encodable[] elements = ((ASN1Sequence) obj).toArray();
        int e = 0;
        for (int i = 0; i < node.size(); i++) {
            int tag = node.tagAt(i);
            boolean present = e < elements.length && (tag < 0
                    || elements[e] instanceof ASN1TaggedObject && ((ASN1TaggedObject) elements[e]).getTagNo() == tag);
            if (present) {
                node.componentAt(i).setValue(elements[e++].toASN1Primitive().getEncoded(ASN1Encoding.DER));
            }
            else if (tag < 0) {
                throw new IOException(node.getName() + ": missing " + node.componentAt(i).getName());
            }
        }
        if (e != elements.length) {
            throw new IOException(node.getName() + ": unexpected element");
        }
        node.setValue(obj.getEncoded(ASN1Encoding.DER));
        return node;
    }
}
