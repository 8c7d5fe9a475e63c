/*
 * Maps a datatype name to one of two shared XSD datatype instances, "string" or "token", and wraps
 * that instance in a builder that accepts no parameters. The library itself is exposed as the
 * single instance theInstance, while the protected constructor still lets subclasses exist.
 */
package datatype;

import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.StringType;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.TokenType;

import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeBuilder;
import com.ctc.wstx.shaded.msv.relaxng_datatype.Datatype;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeLibrary;

public class BuiltinDatatypeFactory
        implements DatatypeLibrary {

    protected BuiltinDatatypeFactory() {
    }

    public static final BuiltinDatatypeFactory theInstance =
            new BuiltinDatatypeFactory();

    @Override
    public DatatypeBuilder createDatatypeBuilder(String name)
            throws DatatypeException {
        // The name is resolved before the builder is made, so an unknown name throws here and no
        // builder is ever created for it.
        return new BuiltinTypeBuilder(createDatatype(name));
    }

    /**
     * Names match exactly and case-sensitively, so "String" or any other name throws
     * DatatypeException, and so does createDatatypeBuilder.
     */
    @Override
    public Datatype createDatatype(String typeName) throws DatatypeException {
        // built-in datatypes.
        if (typeName.equals("string"))
            return StringType.theInstance;
        if (typeName.equals("token"))
            return TokenType.theInstance;

        // The name is appended with no space, e.g. "foo" gives "undefined built-in type:foo".
        throw new DatatypeException("undefined built-in type:" + typeName);
    }
}
