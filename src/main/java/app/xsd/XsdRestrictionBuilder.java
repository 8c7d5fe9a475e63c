package app.xsd;

import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.XSDatatype;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.XSDatatypeImpl;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.k_2;

import datatype.TypeBuilder;
import datatype.TypeDefinition;
import datatype.ValueContext;

/**
 * Collects facets onto a restriction of the base type that XsdDatatypeLibrary.newBuilder passes
 * in.
 */
class XsdRestrictionBuilder implements TypeBuilder {

    private k_2 restriction;

    XsdRestrictionBuilder(XSDatatype base) {
        this.restriction = new k_2(base);
    }

    @Override
    public TypeDefinition build() throws DatatypeException {
        return this.restriction.d(null, null);
    }

    @Override
    public void addFacet(String facetLocalName, String enumValue, ValueContext ctxt)
    throws DatatypeException {
        // Enumeration is refused with a localized not-applicable error before anything is added to
        // the restriction.
        if (facetLocalName.equals("enumeration"))
            throw new DatatypeException(XSDatatypeImpl.localize(
                "BadTypeException.NotApplicableFacet",facetLocalName));
        this.restriction.a(facetLocalName, enumValue, false, ctxt);

        // each pattern facet is derived on its own so that several patterns are all enforced
        if (facetLocalName.equals("pattern")) {
            this.restriction = new k_2(this.restriction.d(null, null));
        }
    }
}
