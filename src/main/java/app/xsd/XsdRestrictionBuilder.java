/*
 * Turns a base XML Schema type and a sequence of facet parameters into a derived datatype, using a
 * TypeIncubator that is replaced after every pattern facet.
 */
package app.xsd;

import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.XSDatatype;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.XSDatatypeImpl;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.TypeIncubator;

import com.ctc.wstx.shaded.msv.relaxng_datatype.Datatype;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeBuilder;
import com.ctc.wstx.shaded.msv.relaxng_datatype.ValidationContext;

/**
 * Collects facets onto a restriction of the base type that XsdDatatypeLibrary.createDatatypeBuilder passes
 * in.
 */
class XsdRestrictionBuilder implements DatatypeBuilder {

    /**
     * After each pattern it is replaced by a fresh incubator over the latest derived type, so it
     * holds only the facets added since the last pattern.
     */
    private TypeIncubator restriction;

    XsdRestrictionBuilder(XSDatatype base) {
        this.restriction = new TypeIncubator(base);
    }

    @Override
    public Datatype createDatatype() throws DatatypeException {
        // Both null arguments derive an anonymous type from the base plus the facets collected so
        // far.
        return this.restriction.derive(null, null);
    }

    @Override
    public void addParameter(String facetLocalName, String enumValue, ValidationContext ctxt)
    throws DatatypeException {
        // Enumeration facets are refused with the library's localized not-applicable-facet message
        // before anything is added.
        if (facetLocalName.equals("enumeration"))
            throw new DatatypeException(XSDatatypeImpl.localize(
                "BadTypeException.NotApplicableFacet",facetLocalName));
        // Non-pattern facets accumulate in the current incubator and take effect only when derive
        // is next called.
        this.restriction.addFacet(facetLocalName, enumValue, false, ctxt);

        // each pattern facet is derived on its own so that several patterns are all enforced
        if (facetLocalName.equals("pattern")) {
            this.restriction = new TypeIncubator(this.restriction.derive(null, null));
        }
    }
}
