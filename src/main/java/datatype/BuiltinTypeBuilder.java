/*
 * Holds a datatype that a library has already resolved and hands it back unchanged, while every
 * parameter is rejected with a localized message. As a result, a datatype obtained through this
 * builder never carries facets.
 */
package datatype;

import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeBuilder;
import com.ctc.wstx.shaded.msv.relaxng_datatype.ValidationContext;
import com.ctc.wstx.shaded.msv.relaxng_datatype.Datatype;

class BuiltinTypeBuilder implements DatatypeBuilder {
    BuiltinTypeBuilder(Datatype type) {
        this.type = type;
    }

    private final Datatype type;

    /**
     * Looks up the bundle on each call and fills the pattern found under key with args; a key
     * absent from the bundle makes getString throw MissingResourceException.
     */
    protected String formatMessage(String key, Object[] args) {
        ResourceBundle rb = ResourceBundle.getBundle(
                "com.ctc.wstx.shaded.msv_core.grammar.relaxng.Messages");
        return MessageFormat.format(rb.getString(key), args);
    }

    @Override
    public Datatype createDatatype() {
        return type;
    }

    @Override
    public void addParameter(String localName, String value, ValidationContext context)
            throws DatatypeException {
        // Any localName, value or context is refused, and null args means no values are
        // substituted into the message pattern.
        throw new DatatypeException(formatMessage(
                "DataTypeBuilderImpl.ParameterUnsupported", null));
    }
}
