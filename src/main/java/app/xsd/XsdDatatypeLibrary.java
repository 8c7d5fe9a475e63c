package app.xsd;

import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.XSDatatype;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.f_2;

import datatype.TypeBuilder;
import datatype.TypeDefinition;
import datatype.TypeLibrary;
import datatype.TypeLibraryFactory;

/**
 * Serves as both the factory and the library, since forNamespace hands back this same instance.
 */
public class XsdDatatypeLibrary implements TypeLibrary, TypeLibraryFactory {

    private XSDatatype createDatatype(String namespaceUri) throws DatatypeException {
        return f_2.f(namespaceUri);
    }

    @Override
    public TypeBuilder newBuilder(String namespaceUri) throws DatatypeException {
        return new XsdRestrictionBuilder(createDatatype(namespaceUri));
    }

    @Override
    public TypeDefinition getDatatype(String typeLocalName) throws DatatypeException {
        return createDatatype(typeLocalName);
    }

    /**
     * Only the XML Schema namespace and its datatypes namespace map to this library; any other
     * namespace returns null, so callers must check for it.
     */
    @Override
    public TypeLibrary forNamespace(String namespaceUri) {
        if (namespaceUri.equals("http://www.w3.org/2001/XMLSchema") ||
            namespaceUri.equals("http://www.w3.org/2001/XMLSchema-datatypes")) {
            return this;
        }
        return null;
    }
}
