/*
 * Declares an abstract Curve base type with no members of its own.
 */
package app.crypto.ec;

public abstract class AbstractCurve implements Curve {
}
