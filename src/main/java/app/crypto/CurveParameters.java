package app.crypto;

import java.math.BigInteger;

import app.crypto.ec.ECPointUtil;
import app.crypto.ec.EllipticCurve;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.Arrays;

/**
 * Encodes curve coefficients a and b, followed by the seed when one is present.
 */
public class CurveParameters extends ASN1Object implements ECConstants {
    private EllipticCurve curve;
	private byte[] seed;
	private ASN1ObjectIdentifier fieldType = null;

	/**
	 * The seed is cloned, so later changes to the caller's array do not reach this object.
	 * setFieldType throws for a curve that is neither prime nor binary.
	 */
	public CurveParameters(
    		EllipticCurve curve,
            byte[] seed)
    {
        this.curve = curve;
        this.seed = Arrays.clone(seed);
        setFieldType();
    }

    /**
     * In this constructor, curve means the ASN1Sequence parameter, which shadows the field. Only
     * this.curve refers to the field.
     */
    public CurveParameters(
    		FieldID fieldID,
    		BigInteger order,
            BigInteger cofactor,
    		ASN1Sequence curve)
    {
        this.fieldType = fieldID.getIdentifier();

        if (fieldType.equals(PRIME_FIELD))
        {
            BigInteger p = ((ASN1Integer)fieldID.getParameters()).b0();
            // Signum 1 reads the octets as unsigned. For example, a single octet 0xFF gives 255,
            // not -1.
            BigInteger A = new BigInteger(1, ASN1OctetString.getInstance(curve.getObjectAt(0)).getOctets());
            BigInteger B = new BigInteger(1, ASN1OctetString.getInstance(curve.getObjectAt(1)).getOctets());

           this.curve = new EllipticCurve.PrimeFieldCurve(p, A, B, order, cofactor);
        }
        else if (fieldType.equals(CHARACTERISTIC_TWO_FIELD))
        {
            ASN1Sequence characteristicTwo = ASN1Sequence.getInstance(fieldID.getParameters());
            int m = ((ASN1Integer)characteristicTwo.getObjectAt(0)).g0();
            ASN1ObjectIdentifier parameters = (ASN1ObjectIdentifier)characteristicTwo.getObjectAt(1);

            // Unused values stay 0, and a trinomial basis sets only k1.
            int k1=0, k2=0, k3=0;

            // A trinomial basis holds one integer at index 2, while a pentanomial basis holds a
            // nested sequence of three.
            if (parameters.equals(TRINOMIAL_BASIS))
            {
                k1 =ASN1Integer.getInstance(characteristicTwo.getObjectAt(2)).g0();
            }
            else if (parameters.equals(PENTANOMIAL_BASIS))
            {
                ASN1Sequence Ks = ASN1Sequence.getInstance(characteristicTwo.getObjectAt(2));
                k1 =ASN1Integer.getInstance(Ks.getObjectAt(0)).g0();
                k2 =ASN1Integer.getInstance(Ks.getObjectAt(1)).g0();
                k3 =ASN1Integer.getInstance(Ks.getObjectAt(2)).g0();
            }
			else
			{
				throw new IllegalArgumentException("This type of EC basis is not implemented");
			}

			BigInteger A = new BigInteger(1, ASN1OctetString.getInstance(curve.getObjectAt(0)).getOctets());
            BigInteger B = new BigInteger(1, ASN1OctetString.getInstance(curve.getObjectAt(1)).getOctets());

            this.curve = new EllipticCurve.BinaryFieldCurve(m, k1, k2, k3, A, B, order, cofactor);
        }
        else
        {
            throw new IllegalArgumentException("This type of ECCurve is not implemented");
        }

        // The seed is optional and is present only as a third element. That element must be a
        // DERBitString, or the cast throws.
        if (curve.size() == 3)
        {
            this.seed = ((DERBitString)curve.getObjectAt(2)).Y();
        }
    }

	private void setFieldType()
	{
		if (ECPointUtil.isPrimeCurve(curve))
		{
			fieldType = PRIME_FIELD;
		}
		else if (ECPointUtil.isBinaryCurve(curve))
		{
			fieldType = CHARACTERISTIC_TWO_FIELD;
		}
		else
		{
			throw new IllegalArgumentException("This type of ECCurve is not implemented");
		}
	}

    public EllipticCurve getCurve()
	{
        return curve;
    }

    /**
     * Returns a copy, so callers cannot alter the stored seed. The result is null when there is no
     * seed.
     */
    public byte[] getSeed()
	{
        return Arrays.clone(seed);
    }

    @Override
    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector v = new ASN1EncodableVector(3);

        // Both constructors throw for any other field type, so exactly one branch always runs.
        if (fieldType.equals(PRIME_FIELD))
        {
            v.add(new FieldElement(curve.getA()).toASN1Primitive());
            v.add(new FieldElement(curve.getB()).toASN1Primitive());
        }
        else if (fieldType.equals(CHARACTERISTIC_TWO_FIELD))
        {
            v.add(new FieldElement(curve.getA()).toASN1Primitive());
            v.add(new FieldElement(curve.getB()).toASN1Primitive());
        }

        // The seed is written third, matching the size() == 3 check in the parsing constructor.
        if (seed != null)
        { 
            v.add(new DERBitString(seed));
        }

        return new DERSequence(v);
    }

}
