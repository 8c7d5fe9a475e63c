/*
 * Declares an empty final class that has no fields or methods.
 */
package com.eltator.sase.activities;

public final class ReservedActivityStubQ {
}
