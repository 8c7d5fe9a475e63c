/*
 * Resolves elliptic-curve names, OIDs and parameter sets against the Bouncy Castle named-curve
 * tables. Each method asks the tables one after another in a fixed order and returns the first
 * non-null answer, or null when none matches. A name known to an earlier table therefore shadows
 * the same name in a later one. The four methods do not ask the same tables: NIST is not asked by
 * getCurveByOid, CustomNamedCurves is asked only by getCurveName, and getOid ends with a literal
 * curve25519 fallback.
 */
package app.crypto;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.anssi.ANSSINamedCurves;
import org.bouncycastle.asn1.cryptlib.CryptlibObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.teletrust.TeleTrusTNamedCurves;
import org.bouncycastle.asn1.x9.X962NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;

public class CurveRegistry {

    /**
     * The GOST table is asked through its X9 variant, so the result has the same X9ECParameters
     * type as the other tables give.
     */
    public static X9ECParameters getCurve(String name) {
        X9ECParameters curve = X962NamedCurves.getByName(name);
        if (curve == null) {
            curve = SECNamedCurves.getByName(name);
        }
        if (curve == null) {
            curve = NISTNamedCurves.getByName(name);
        }
        if (curve == null) {
            curve = TeleTrusTNamedCurves.getByName(name);
        }
        if (curve == null) {
            curve = ANSSINamedCurves.getByName(name);
        }
        if (curve == null) {
            curve = ECGOST3410NamedCurves.getByNameX9(name);
        }
        if (curve == null) {
            curve = GMNamedCurves.getByName(name);
        }

        return curve;
    }

    /**
     * The order is X9.62, SEC, TeleTrusT, ANSSI, GOST, GM, and the first match wins.
     */
    public static X9ECParameters getCurveByOid(ASN1ObjectIdentifier oid) {
        X9ECParameters curve = X962NamedCurves.getByOID(oid);
        if (curve == null) {
            curve = SECNamedCurves.getByOID(oid);
        }
        if (curve == null) {
            curve = TeleTrusTNamedCurves.getByOID(oid);
        }
        if (curve == null) {
            curve = ANSSINamedCurves.getByOID(oid);
        }
        if (curve == null) {
            curve = ECGOST3410NamedCurves.getByOIDX9(oid);
        }
        if (curve == null) {
            curve = GMNamedCurves.getByOID(oid);
        }

        return curve;
    }

    public static String getCurveName(
            ASN1ObjectIdentifier oid) {
        String name = X962NamedCurves.getName(oid);
        if (name == null) {
            name = SECNamedCurves.getName(oid);
        }
        if (name == null) {
            name = NISTNamedCurves.getName(oid);
        }
        if (name == null) {
            name = TeleTrusTNamedCurves.getName(oid);
        }
        if (name == null) {
            name = ANSSINamedCurves.getName(oid);
        }
        if (name == null) {
            name = ECGOST3410NamedCurves.getName(oid);
        }
        if (name == null) {
            name = GMNamedCurves.getName(oid);
        }
        if (name == null) {
            // CustomNamedCurves is asked last, so a name from any standard table takes priority
            // over it.
            name = CustomNamedCurves.getName(oid);
        }

        return name;
    }

    public static ASN1ObjectIdentifier getOid(
            String curveName) {
        ASN1ObjectIdentifier oid = X962NamedCurves.getOID(curveName);
        if (oid == null) {
            oid = SECNamedCurves.getOID(curveName);
        }
        if (oid == null) {
            oid = NISTNamedCurves.getOID(curveName);
        }
        if (oid == null) {
            oid = TeleTrusTNamedCurves.getOID(curveName);
        }
        if (oid == null) {
            oid = ANSSINamedCurves.getOID(curveName);
        }
        if (oid == null) {
            oid = ECGOST3410NamedCurves.getOID(curveName);
        }
        if (oid == null) {
            oid = GMNamedCurves.getOID(curveName);
        }
        // The match is exact and case-sensitive: "curve25519" gets the cryptlib OID, while
        // "Curve25519" falls through and returns null.
        if (oid == null && curveName.equals("curve25519")) {
            oid = CryptlibObjectIdentifiers.curvey25519;
        }

        return oid;
    }
}
