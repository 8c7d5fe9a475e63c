package app.crypto.ec;

/**
 * Marker type for an elliptic curve. AbstractCurve implements it; no caller uses a member of it,
 * so it declares none.
 */
public interface Curve {
}
