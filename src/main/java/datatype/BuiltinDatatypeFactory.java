package datatype;

import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.StringType;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.TokenType;

import relaxng.TypeBuilder;
import relaxng.TypeDefinition;
import relaxng.TypeLibrary;

/**
 * Shared library for the two built-in types "string" and "token"; use theInstance, since the
 * constructor is protected.
 */
public class BuiltinDatatypeFactory
        implements TypeLibrary {

    protected BuiltinDatatypeFactory() {
    }

    public static final BuiltinDatatypeFactory theInstance =
            new BuiltinDatatypeFactory();

    @Override
    public TypeBuilder createBuilder(String name)
            throws DatatypeException {
        return new BuiltinTypeBuilder(createType(name));
    }

    /**
     * Names match exactly and case-sensitively, so "String" or any other name throws
     * DatatypeException, and so does createBuilder.
     */
    @Override
    public TypeDefinition createType(String typeName) throws DatatypeException {
        // built-in datatypes.
        if (typeName.equals("string"))
            return StringType.theInstance;
        if (typeName.equals("token"))
            return TokenType.theInstance;

        throw new DatatypeException("undefined built-in type:" + typeName);
    }
}
