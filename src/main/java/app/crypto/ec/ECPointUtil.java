package app.crypto.ec;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.field.ExtensionField;
import org.bouncycastle.math.field.FiniteField;

import java.math.BigInteger;

/**
 * Utility class for ECPoints.
 */
public class ECPointUtil {

    /*
     * Check the validity of an ECPoint.
     */
    static ECPoint checkValid(ECPoint p) {

        if (!p.isValid()) {
            throw new IllegalStateException("Invalid result");
        }

        return p;
    }

    /**
     * Only a point from the same curve is accepted; it is then imported into the given curve.
     */
    public static ECPoint validatePoint(ECCurve curve, ECPoint p) {
        if (!curve.equals(p.getCurve())) {
            throw new IllegalArgumentException("Point must be on the same curve");
        }

        return curve.importPoint(p);

    }

    public static boolean isBinaryCurve(ECCurve ec) {
        return isBinaryField(ec.getField());
    }

    public static boolean isBinaryField(FiniteField field) {

        // All three must hold: dimension above 1, characteristic 2, and an ExtensionField.
        return (field.getDimension() > 1) && (field.getCharacteristic().equals(BigIntegerConstants.TWO)) && (field instanceof ExtensionField);
    }

    public static boolean isPrimeCurve(ECCurve ec) {
        return isPrimeField(ec.getField());
    }

    public static boolean isPrimeField(FiniteField field) {
        return (field.getDimension() == 1);
    }

    /**
     * Replaces each of elements[off, off + len) with its inverse using a single field inversion.
     * When a multiplier is given, each result is also multiplied by the multiplier's inverse.
     *
     * @param elements   the elements to invert.
     * @param off        the offset within elements to start.
     * @param len        the number of elements to invert.
     * @param multiplier optional factor whose inverse scales every result, may be null.
     */
    public static void batchMultiply(ECFieldElement[] elements, int off, int len, ECFieldElement multiplier) {

        // len must be at least 1, because products[0] is read unconditionally. A zero element
        // makes the full product zero, which has no inverse.
        ECFieldElement[] products = new ECFieldElement[len];

        products[0] = elements[off];

        int i = 1;
        for (; i < len; ++i) {
            products[i] = products[i - 1].multiply(elements[off + i]);
        }

        // i now indexes the last element, len - 1.
        --i;

        if (multiplier != null) {
            // Fold the multiplier into the full product before inverting.
            products[i] = products[i].multiply(multiplier);
        }

        // Worked example with a, b, c: products are a, ab, abc, and this computes (abc)^-1, or
        // (abc·m)^-1 with a multiplier m.
        ECFieldElement lastInverse = products[i].invert();

        while (i > 0) {
            ECFieldElement tmp = elements[off + i];

            elements[off + i] = products[i - 1].multiply(lastInverse);

            // Multiplying by the original element just consumed strips it from the running
            // inverse, e.g. (abc)^-1·c = (ab)^-1.
            lastInverse = lastInverse.multiply(tmp);

            --i;
        }

        // After the loop only a's inverse remains, scaled by the multiplier's inverse when one is
        // given.
        elements[off] = lastInverse;
    }

    public static ECPoint multiplyByScalar(ECPoint p, BigInteger n) {
        BigInteger k = n.abs();
        ECPoint q = p.getCurve().getInfinity();
        // Double-and-add from the lowest bit on |n|. For n = 5 (101): q = p, then p doubles to 2p
        // and to 4p, giving q = 5p. For n = 0 the result is infinity.
        int t = k.bitLength();
        if (t > 0) {
            if (k.testBit(0)) {
                q = p;
            }
            for (int i = 1; i < t; i++) {
                p = p.twice();
                if (k.testBit(i)) {
                    q = q.add(p);
                }
            }
        }
        // The sign is applied once, at the end.
        return n.signum() < 0 ? q.negate() : q;
    }
}
