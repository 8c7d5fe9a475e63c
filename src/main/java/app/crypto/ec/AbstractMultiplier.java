package app.crypto.ec;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECMultiplier;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Base class for an elliptic curve scalar multiplier.
 */
public abstract class AbstractMultiplier implements ECMultiplier {

    /**
     * checkValid throws IllegalStateException when the result is not a valid point.
     */
    protected ECPoint normalize(ECPoint p) {
        return ECPointUtil.checkValid(p);
    }

    /**
     * return k * p where k is an integer
     */
    public ECPoint multiply(ECPoint p, BigInteger k) {
        int sign = k.signum();
        // A zero scalar or the point at infinity yields infinity, since multiplyPositive only
        // accepts k > 0.
        if (sign == 0 || p.isInfinity()) {
            return p.getCurve().getInfinity();
        }

        ECPoint positive = multiplyPositive(p, k.abs());

        // For k = -3 this computes 3p and then negates it.
        return normalize(sign > 0 ? positive : positive.negate());
    }

    /**
     * return k * p where k is an integer &gt; 0
     *
     * @param p the point to multiply
     * @param k an integer &gt; 0
     * @return k * p.
     */
    protected abstract ECPoint multiplyPositive(ECPoint p, BigInteger k);
}
