package app.crypto;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Each lookup tries its registries in a fixed order, and the first non-null answer wins. A name or
 * OID known to several registries therefore resolves to the earliest one.
 */
public class CurveRegistry {

    /**
     * Returns null when no registry knows the name.
     */
    public static ECNamedCurve getCurve(String name) {
        ECNamedCurve curve = NamedCurves.getByName(name);
        if (curve == null) {
            curve = sec.SecCurves.getByName(name);
        }
        if (curve == null) {
            curve = nist.NistCurves.getByName(name);
        }
        if (curve == null) {
            curve = teletrust.TeleTrustCurves.getByName(name);
        }
        if (curve == null) {
            curve = anssi.AnssiCurves.getByName(name);
        }
        if (curve == null) {
            curve = gost.GostCurves.getByName(name);
        }
        if (curve == null) {
            curve = gm.GmCurves.getByName(name);
        }

        return curve;
    }

    public static ECCurveDefinition getCurveByOid(ASN1ObjectIdentifier oid) {
        ECCurveDefinition curve = NamedCurves.getByOid(oid);
        if (curve == null) {
            curve = sec.SecCurves.getByOid(oid);
        }
        if (curve == null) {
            curve = teletrust.TeleTrustCurves.getByOid(oid);
        }
        if (curve == null) {
            curve = anssi.AnssiCurves.getByOid(oid);
        }
        if (curve == null) {
            curve = gost.GostCurves.getByOid(oid);
        }
        if (curve == null) {
            curve = gm.GmCurves.getByOid(oid);
        }

        return curve;
    }

    /**
     * Unlike the other lookups, this one also consults CustomCurves as a last resort.
     */
    public static String getCurveName(
            ASN1ObjectIdentifier oid) {
        String name = NamedCurves.getName(oid);
        if (name == null) {
            name = sec.SecCurves.getName(oid);
        }
        if (name == null) {
            name = nist.NistCurves.getName(oid);
        }
        if (name == null) {
            name = teletrust.TeleTrustCurves.getName(oid);
        }
        if (name == null) {
            name = anssi.AnssiCurves.getName(oid);
        }
        if (name == null) {
            name = gost.GostCurves.getName(oid);
        }
        if (name == null) {
            name = gm.GmCurves.getName(oid);
        }
        if (name == null) {
            name = custom.CustomCurves.getName(oid);
        }

        return name;
    }

    public static ASN1ObjectIdentifier getOid(
            String curveName) {
        ASN1ObjectIdentifier oid = NamedCurves.getOid(curveName);
        if (oid == null) {
            oid = sec.SecCurves.getOid(curveName);
        }
        if (oid == null) {
            oid = nist.NistCurves.getOid(curveName);
        }
        if (oid == null) {
            oid = teletrust.TeleTrustCurves.getOid(curveName);
        }
        if (oid == null) {
            oid = anssi.AnssiCurves.getOid(curveName);
        }
        if (oid == null) {
            oid = gost.GostCurves.getOid(curveName);
        }
        if (oid == null) {
            oid = gm.GmCurves.getOid(curveName);
        }
        // curve25519 is matched only after every registry misses, and only by the exact,
        // case-sensitive name.
        if (oid == null && curveName.equals("curve25519")) {
            oid = oids.CurveOids.CURVE25519;
        }

        return oid;
    }
}
