// Stand-in for Cryptix ASN.1's cryptix.asn1.lang.ASNObject (no registry serves Cryptix ASN.1): a SEQUENCE
// value filled by a coder; each component's value is the DER encoding of that part.
package cryptix.asn1.lang;

import java.io.IOException;

import cryptix.asn1.encoding.CoderOperations;

public class ASNObject {

    private final String name;
    private final ASNObject[] components;
    private final int[] tags;
    private Object value;

    ASNObject(String name, String[] spec) {
        this.name = name;
        components = new ASNObject[spec.length];
        tags = new int[spec.length];
        for (int i = 0; i < spec.length; i++) {
            String c = spec[i];
            tags[i] = c.startsWith("[") ? Integer.parseInt(c.substring(1, c.indexOf(']'))) : -1;
            components[i] = new ASNObject(name + "." + c.substring(c.indexOf(']') + 1), new String[0]);
        }
    }

    public Object accept(CoderOperations coder, Object data) throws IOException {
        return coder.visit(this, data);
    }

    /** The component named "Type.component", or null. */
    public ASNObject getComponent(String name) {
        for (int i = 0; i < components.length; i++) {
            if (components[i].name.equals(name)) {
                return components[i];
            }
        }
        return null;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int size() {
        return components.length;
    }

    public ASNObject componentAt(int i) {
        return components[i];
    }

    /** The context tag of an OPTIONAL component, or -1 for a required one. */
    public int tagAt(int i) {
        return tags[i];
    }
}
