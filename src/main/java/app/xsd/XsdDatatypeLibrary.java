/*
 * Exposes the built-in XML Schema datatypes to a RELAX NG datatype-library lookup. On the factory
 * side it returns this same object for either XML Schema namespace URI. On the library side it
 * resolves a type name through DatatypeFactory and either returns the type directly or wraps it in
 * an XsdRestrictionBuilder so facets can be added.
 */
package app.xsd;

import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.XSDatatype;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.DatatypeFactory;

import com.ctc.wstx.shaded.msv.relaxng_datatype.Datatype;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeBuilder;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeLibrary;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeLibraryFactory;

public class XsdDatatypeLibrary implements DatatypeLibrary, DatatypeLibraryFactory {

    private XSDatatype getType(String namespaceUri) throws DatatypeException {
        return DatatypeFactory.getTypeByName(namespaceUri);
    }

    @Override
    public DatatypeBuilder createDatatypeBuilder(String namespaceUri) throws DatatypeException {
        return new XsdRestrictionBuilder(getType(namespaceUri));
    }

    @Override
    public Datatype createDatatype(String typeLocalName) throws DatatypeException {
        return getType(typeLocalName);
    }

    @Override
    public DatatypeLibrary createDatatypeLibrary(String namespaceUri) {
        if (namespaceUri.equals("http://www.w3.org/2001/XMLSchema") ||
            namespaceUri.equals("http://www.w3.org/2001/XMLSchema-datatypes")) {
            return this;
        }
        // Null tells the caller this factory does not serve the namespace.
        return null;
    }
}
