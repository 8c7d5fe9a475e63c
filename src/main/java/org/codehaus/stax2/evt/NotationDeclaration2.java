package org.codehaus.stax2.evt;

import java.io.Writer;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;

/**
 * Extended version of {@link javax.xml.stream.events.NotationDeclaration}
 * interface.
 */
public interface NotationDeclaration2
    extends javax.xml.stream.events.NotationDeclaration
{
    /**
     * The declarations from here to getSchemaType restate methods that XMLEvent and
     * NotationDeclaration already declare. Implementations gain no extra obligation from them.
     */
    public int getEventType();

    public boolean isCharacters();
    
    public boolean isEndElement();

    public boolean isStartElement();

    public boolean isStartDocument();

    public boolean isEndDocument();

    public boolean isProcessingInstruction();

    public boolean isAttribute();
    
    public boolean isNamespace();

    public boolean isEntityReference();

    /**
     * Each as... accessor pairs with an is... check above. Call it only after that check returns
     * true.
     */
    public Characters asCharacters();

    public EndElement asEndElement();

    public StartElement asStartElement();

    public QName getSchemaType();

    /**
     * Method for writing this event as Unicode-encoded characters.
     */
    public void writeAsEncodedUnicode(Writer w)
        throws XMLStreamException;

    /**
     * Accessor to PUBLIC identifier of the notation declaration, if known.
     */
    public String getPublicId();
    
    /**
     * Accessor to SYSTEM identifier of the notation declaration.
     */
    public String getSystemId();

    /**
     * Accessor for the location of the event.
     */
    public Location getLocation();

    /**
     * Accessor to name of the notation being declared.
     */
    public String getName();

    /**
     * Accessor for xml:base for this event, if one is in effect.
     */
    public String getBaseURI();
}
