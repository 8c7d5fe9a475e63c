/*
 * Holds one of three elliptic-curve parameter forms as a single ASN.1 value: a named-curve OID, an
 * ASN.1 NULL for implicitlyCA, or an explicit parameter block. As an ASN1Choice it encodes as the
 * held primitive itself, with no wrapper, and the two type tests check the held value's runtime
 * class.
 */
package app.crypto;

import org.bouncycastle.asn1.ASN1Choice;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x9.X9ECParameters;

public class CurveChoice extends ASN1Object implements ASN1Choice
{
    private ASN1Primitive value;

    public CurveChoice(ASN1ObjectIdentifier id)
    {
        this.value = id;
    }


    /**
     * getInstance uses this to wrap an already decoded primitive of any kind, so an
     * explicit-parameters sequence ends up here and answers false to both isImplicitlyCA and
     * isNamedCurve.
     */
    private CurveChoice(ASN1Primitive choice)
    {
        this.value = choice;
    }

    public CurveChoice(
            ASN1Null implicitCA)
    {
        this.value = implicitCA;
    }

    public CurveChoice(X9ECParameters ecSpec)
    {
        this.value = null;
        this.value = ecSpec.toASN1Primitive();
    }


    /**
     * Null input returns null. A byte[] holding a DER-encoded OID decodes to an
     * ASN1ObjectIdentifier, giving a choice whose isNamedCurve is true. Any decode failure becomes
     * an IllegalArgumentException.
     */
    public static CurveChoice getInstance(Object obj)
    {
        if (obj == null || obj instanceof CurveChoice)
        {
            return (CurveChoice)obj;
        }
        else if (obj instanceof ASN1Primitive)
        {
            return new CurveChoice((ASN1Primitive)obj);
        }
        else if (obj instanceof byte[])
        {
            try
            {
                return new CurveChoice(
                      ASN1Primitive.fromByteArray((byte[])obj));
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("unable to parse encoded data: " + e.getMessage());
            }
        }

        throw new IllegalArgumentException("unknown object in getInstance()");
    }


    public ASN1Primitive getValue()
    {
        return value;
    }

    public boolean isImplicitlyCA()
    {
        return value instanceof ASN1Null;
    }

    public boolean isNamedCurve()
    {
        return value instanceof ASN1ObjectIdentifier;
    }

    @Override
    public ASN1Primitive toASN1Primitive()
    {
        return value;
    }
}
