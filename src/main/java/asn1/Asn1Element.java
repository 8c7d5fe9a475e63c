package asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An ASN.1 value held as its Bouncy Castle primitive; Asn1Wrapper stores toAsn1() and rebuilds an
 * element from it with fromAsn1.
 */
public class Asn1Element {
    private final ASN1Primitive primitive;

    private Asn1Element(ASN1Primitive primitive) {
        this.primitive = primitive;
    }

    public static Asn1Element fromAsn1(ASN1Primitive primitive) {
        return new Asn1Element(primitive);
    }

    public ASN1Primitive toAsn1() {
        return primitive;
    }
}
