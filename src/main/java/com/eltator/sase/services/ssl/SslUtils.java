/*
 * Declares a final class with no members, so it holds nothing and cannot be subclassed.
 */
package com.eltator.sase.services.ssl;

public final class SslUtils {
}
