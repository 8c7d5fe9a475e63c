/*
 * Shared small BigInteger values; ECPointUtil compares a field's characteristic against TWO when
 * testing for a binary field.
 */
package app.crypto.ec;

import java.math.BigInteger;

/**
 * BigInteger Constants
 */
public interface BigIntegerConstants {
    BigInteger ZERO = BigInteger.valueOf(0);
    BigInteger ONE = BigInteger.valueOf(1);
    BigInteger TWO = BigInteger.valueOf(2);
    BigInteger THREE = BigInteger.valueOf(3);
    BigInteger FOUR = BigInteger.valueOf(4);
    BigInteger EIGHT = BigInteger.valueOf(8);
}
