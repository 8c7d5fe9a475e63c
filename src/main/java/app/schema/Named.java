/*
 * Gives an implementing object a string name through one getter.
 */
package app.schema;

public interface Named
{
   String getName ();
}
