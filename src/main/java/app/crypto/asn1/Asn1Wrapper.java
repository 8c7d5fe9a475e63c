/*
 * Wraps an ASN.1 element as its bouncycastle primitive encoding, so equality and hashing compare
 * encodings and cloning rebuilds an element from that encoding.
 */
package app.crypto.asn1;

import asn1.Asn1Element;

import org.bouncycastle.asn1.ASN1Primitive;

public class Asn1Wrapper implements Cloneable {

    final ASN1Primitive encoded;

    public Asn1Wrapper(Asn1Element object) {
        encoded = object.toAsn1();
    }

    @Override
    public Object clone() {
        return new Asn1Wrapper(Asn1Element.fromAsn1(encoded));
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof Asn1Wrapper)) {
            return false;
        }

        Asn1Wrapper other = (Asn1Wrapper) o;

        // Wrappers built from different element objects are equal when their encodings are equal.
        return this.encoded.equals(other.encoded);
    }

    public int hashCode() {
        return this.encoded.hashCode();
    }

}
