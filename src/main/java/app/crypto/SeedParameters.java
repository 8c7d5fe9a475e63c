/*
 * Encodes and decodes a seed-and-counter pair as an ASN.1 sequence of a BIT STRING followed by an
 * INTEGER. Instances come from getInstance, which decodes any sequence-like input, or from the
 * public constructor, which wraps raw bytes and an int.
 */
package app.crypto;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;

public class SeedParameters
        extends ASN1Object
{
     /**
      * Null input returns null and an existing instance is returned unchanged. Anything else must
      * convert to a sequence of exactly two elements, or construction throws.
      */
     public static SeedParameters getInstance(Object obj)
    {
        if (obj instanceof SeedParameters)
        {
            return (SeedParameters)obj;
        }
        else if (obj != null)
        {
            return new SeedParameters(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    private ASN1BitString seed;

	private ASN1Integer counter;


    private SeedParameters(ASN1Sequence seq)
    {
        if (seq.size() != 2)
        {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }

        this.seed = ASN1BitString.getInstance(seq.getObjectAt(0));
        this.counter = ASN1Integer.getInstance(seq.getObjectAt(1));
    }

    public BigInteger getCounter()
	{
        // getPositiveValue reads the stored bytes as unsigned, so an encoded 0xFF gives 255, not
        // -1.
        return counter.getPositiveValue();
    }

	public byte[] getSeed()
	{
        return seed.getBytes();
    }

    @Override
    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector v = new ASN1EncodableVector(2);
        v.add(seed);
        v.add(counter);
        return new DERSequence(v);
    }

    public SeedParameters(
            byte[] seed,
            int counter)
    {
        if (seed == null)
        {
            throw new IllegalArgumentException("'seed' cannot be null");
        }
        this.seed = new DERBitString(seed);
        this.counter = new ASN1Integer(counter);
    }
}
