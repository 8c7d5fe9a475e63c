/*
 * Declares an empty final class with no fields or methods.
 */
package com.eltator.sase.utils;

public final class UtilityHolder {
}
