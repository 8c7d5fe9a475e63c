/*
 * Models the ASN.1 description of an elliptic curve: coefficients a and b plus an optional seed.
 * It is built either from a live ECCurve or by decoding a field ID and an encoded curve sequence.
 * Both paths set fieldType, which toASN1Primitive uses to pick its branch. Encoding gives a DER
 * sequence of a and b, followed by the seed as a BIT STRING when a seed is held.
 */
package app.crypto;

import java.math.BigInteger;

import app.crypto.ec.ECPointUtil;
import org.bouncycastle.math.ec.ECCurve;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x9.X9FieldElement;
import org.bouncycastle.asn1.x9.X9FieldID;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.Arrays;

public class CurveParameters extends ASN1Object implements X9ObjectIdentifiers {
    private ECCurve curve;
	private byte[] seed;
	/**
	 * Once construction returns, this is either prime_field or characteristic_two_field, because
	 * any other curve or field type throws inside the constructor.
	 */
	private ASN1ObjectIdentifier fieldType = null;

	public CurveParameters(
    		ECCurve curve,
            byte[] seed)
    {
        this.curve = curve;
        this.seed = Arrays.clone(seed);
        // This has to run after curve is assigned, because it classifies that curve.
        setFieldType();
    }

    public CurveParameters(
    		X9FieldID fieldID,
    		BigInteger order,
            BigInteger cofactor,
    		ASN1Sequence curve)
    {
        this.fieldType = fieldID.getIdentifier();

        // Here the curve parameter hides the field, so curve.getObjectAt reads the encoded
        // sequence while this.curve receives the ECCurve that gets built.
        if (fieldType.equals(prime_field))
        {
            BigInteger p = ((ASN1Integer)fieldID.getParameters()).getValue();
            // Signum 1 reads the octets as unsigned big-endian, so a single 0xFF octet gives 255
            // rather than -1.
            BigInteger A = new BigInteger(1, ASN1OctetString.getInstance(curve.getObjectAt(0)).getOctets());
            BigInteger B = new BigInteger(1, ASN1OctetString.getInstance(curve.getObjectAt(1)).getOctets());

           this.curve = new ECCurve.Fp(p, A, B, order, cofactor);
        }
        else if (fieldType.equals(characteristic_two_field))
        {
            ASN1Sequence characteristicTwo = ASN1Sequence.getInstance(fieldID.getParameters());
            // The characteristic-two parameters are read in order as m, then a basis OID, then
            // basis data at index 2. intValueExact throws if a value does not fit in an int.
            int m = ((ASN1Integer)characteristicTwo.getObjectAt(0)).intValueExact();
            ASN1ObjectIdentifier parameters = (ASN1ObjectIdentifier)characteristicTwo.getObjectAt(1);

            int k1=0, k2=0, k3=0;

            // A trinomial basis supplies one exponent in k1 and leaves k2 and k3 at 0. A
            // pentanomial basis supplies a sequence of three.
            if (parameters.equals(tpBasis))
            {
                k1 =ASN1Integer.getInstance(characteristicTwo.getObjectAt(2)).intValueExact();
            }
            else if (parameters.equals(ppBasis))
            {
                ASN1Sequence Ks = ASN1Sequence.getInstance(characteristicTwo.getObjectAt(2));
                k1 =ASN1Integer.getInstance(Ks.getObjectAt(0)).intValueExact();
                k2 =ASN1Integer.getInstance(Ks.getObjectAt(1)).intValueExact();
                k3 =ASN1Integer.getInstance(Ks.getObjectAt(2)).intValueExact();
            }
			else
			{
				throw new IllegalArgumentException("This type of EC basis is not implemented");
			}

			BigInteger A = new BigInteger(1, ASN1OctetString.getInstance(curve.getObjectAt(0)).getOctets());
            BigInteger B = new BigInteger(1, ASN1OctetString.getInstance(curve.getObjectAt(1)).getOctets());

            this.curve = new ECCurve.F2m(m, k1, k2, k3, A, B, order, cofactor);
        }
        else
        {
            throw new IllegalArgumentException("This type of ECCurve is not implemented");
        }

        // A third element in the encoded curve is taken as the seed bit string. A two-element
        // sequence leaves seed null.
        if (curve.size() == 3)
        {
            this.seed = ((DERBitString)curve.getObjectAt(2)).getBytes();
        }
    }

	private void setFieldType()
	{
		if (ECPointUtil.isPrimeCurve(curve))
		{
			fieldType = prime_field;
		}
		else if (ECPointUtil.isBinaryCurve(curve))
		{
			fieldType = characteristic_two_field;
		}
		else
		{
			throw new IllegalArgumentException("This type of ECCurve is not implemented");
		}
	}

    public ECCurve getCurve()
	{
        return curve;
    }

    /**
     * Returns a copy, so callers cannot change the stored seed.
     */
    public byte[] getSeed()
	{
        return Arrays.clone(seed);
    }

    @Override
    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector v = new ASN1EncodableVector(3);

        if (fieldType.equals(prime_field))
        {
            v.add(new X9FieldElement(curve.getA()).toASN1Primitive());
            v.add(new X9FieldElement(curve.getB()).toASN1Primitive());
        }
        else if (fieldType.equals(characteristic_two_field))
        {
            v.add(new X9FieldElement(curve.getA()).toASN1Primitive());
            v.add(new X9FieldElement(curve.getB()).toASN1Primitive());
        }

        // With a null seed the result is a two-element sequence instead of three.
        if (seed != null)
        { 
            v.add(new DERBitString(seed));
        }

        return new DERSequence(v);
    }

}
