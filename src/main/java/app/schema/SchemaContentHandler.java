/*
 * Marks a SAX ContentHandler subtype that adds no methods of its own.
 */
package app.schema;

import org.xml.sax.ContentHandler;

public interface SchemaContentHandler extends ContentHandler
{
}
