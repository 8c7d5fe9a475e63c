package org.codehaus.stax2.evt;

import java.io.Writer;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;

/**
 * Extended version of {@link javax.xml.stream.events.DTD} interface,
 * which also extends {@link javax.xml.stream.events.XMLEvent}.
 *<p>
 * Added methods give access to additional DTD information.
 */
public interface DTD2
    extends javax.xml.stream.events.DTD
{
    /**
     * The declarations from here to getSchemaType restate methods that XMLEvent and DTD already
     * declare. They add no new contract, so an implementation satisfies them through the base
     * interfaces alone.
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

    /**
     * This one comes from DTD rather than XMLEvent and returns the whole declaration as one
     * string.
     */
    public String getDocumentTypeDeclaration();

    public QName getSchemaType();

    /**
     * Method for writing this event as Unicode-encoded characters.
     */
    public void writeAsEncodedUnicode(Writer w)
        throws XMLStreamException;

    /**
     * Accessor to the name of the DTD root element, if any.
     */
    public String getRootName();

    /**
     * Accessor for the PUBLIC id of the external DTD subset, if known.
     */
    public String getPublicId();

    /**
     * Accessor for the SYSTEM id of the external DTD subset, if specified.
     */
    public String getSystemId();

    /**
     * Accessor for the entity declarations that are declared as part of this DTD.
     */
    public List getEntities();

    /**
     * Accessor for the internal subset of the DTD.
     */
    public String getInternalSubset();
    
    /**
     * Accessor for the notation declarations that are declared as part of this DTD.
     */
    public List getNotations();

    /**
     * Accessor for the location of the event.
     */
    public Location getLocation();

    /**
     * Accessor for the processed DTD object, if any.
     */
    public Object getProcessedDTD();
}
