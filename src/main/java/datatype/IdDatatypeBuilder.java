/*
 * Resolves the names "ID", "IDREF" and "IDREFS" to XSD identity datatypes and wraps the result in
 * the same parameterless builder the built-in library uses. Unlike that library, it offers no
 * shared instance and is created with new.
 */
package datatype;

import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.IDREFType;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.IDType;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.DatatypeFactory;

import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeBuilder;
import com.ctc.wstx.shaded.msv.relaxng_datatype.Datatype;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeLibrary;

public class IdDatatypeBuilder
        implements DatatypeLibrary {

    @Override
    public DatatypeBuilder createDatatypeBuilder(String name)
            throws DatatypeException {
        // Resolution happens first, so an unrecognised name fails before any builder is created.
        return new BuiltinTypeBuilder(createDatatype(name));
    }

    /**
     * Names match exactly and case-sensitively; any other name throws DatatypeException, and
     * createDatatypeBuilder fails the same way.
     */
    @Override
    public Datatype createDatatype(String typeName) throws DatatypeException {
        // built-in datatypes.
        if (typeName.equals("ID"))
            return IDType.theInstance;
        if (typeName.equals("IDREF"))
            return IDREFType.theInstance;
        if (typeName.equals("IDREFS"))
            return DatatypeFactory.getTypeByName("IDREFS");

        // The message has no space after the colon, e.g. "idref" gives "undefined built-in
        // type:idref".
        throw new DatatypeException("undefined built-in type:" + typeName);
    }
}
