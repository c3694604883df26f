// Stand-in for Cryptix ASN.1's cryptix.asn1.lang.SimpleNode (no registry serves Cryptix ASN.1): a module of
// SEQUENCE types whose components stay undecoded (ANY); getComponent(type) gives a fresh object of that type.
package cryptix.asn1.lang;

import java.util.HashMap;
import java.util.Map;

public class SimpleNode {

    private final Map<String, String[]> types = new HashMap<String, String[]>();

    /** Components in order; a name starting with "[n]" is an OPTIONAL component with context tag n. */
    public void define(String type, String[] components) {
        types.put(type, components);
    }

    public ASNObject getComponent(String type) {
        String[] components = types.get(type);
        return components == null ? null : new ASNObject(type, components);
    }
}
