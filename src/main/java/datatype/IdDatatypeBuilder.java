package datatype;

import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.IDREFType;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.IDType;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.f_2;

import relaxng.TypeBuilder;
import relaxng.TypeDefinition;
import relaxng.TypeLibrary;

/**
 * Library for "ID", "IDREF" and "IDREFS"; every builder it returns wraps one fixed type and
 * accepts no parameters.
 */
public class IdDatatypeBuilder
        implements TypeLibrary {

    @Override
    public TypeBuilder createBuilder(String name)
            throws DatatypeException {
        return new BuiltinTypeBuilder(createType(name));
    }

    /**
     * Names match exactly and case-sensitively; any other name throws DatatypeException, and
     * createBuilder fails the same way.
     */
    @Override
    public TypeDefinition createType(String typeName) throws DatatypeException {
        // built-in datatypes.
        if (typeName.equals("ID"))
            return IDType.theInstance;
        if (typeName.equals("IDREF"))
            return IDREFType.theInstance;
        if (typeName.equals("IDREFS"))
            return f_2.f("IDREFS");

        throw new DatatypeException("undefined built-in type:" + typeName);
    }
}
