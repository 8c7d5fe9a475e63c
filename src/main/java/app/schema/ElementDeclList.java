/*
 * Returns an array of Named entries, each read through getName.
 */
package app.schema;

public interface ElementDeclList
{
   Named[] getElementDecls ();
}
