/*
 * Looks up an ElementDeclList by string and iterates entries untyped.
 */
package app.schema;

import java.util.Iterator;

public interface SchemaIndex
{
   ElementDeclList getElementDecl (String name);

   Iterator elementDeclIterator ();
}
