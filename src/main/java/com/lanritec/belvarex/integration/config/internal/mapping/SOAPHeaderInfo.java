/*
 * Pairs a WSDL header name with its connector property. The property is passed to the
 * MappedProperty constructor, and the inherited mapSource field is set after it.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.integration.config.internal.mapping.RuleGeneratorCommon.MappingPropertyInfo;

/**
 * A SOAP header of an operation, request or response side, with the connector property that
 * holds it.
 */
class SOAPHeaderInfo extends MappedProperty
{
    /** The header (part) name as the WSDL names it. */
    final String headerName;

    SOAPHeaderInfo(String aHeaderName, String aMapSource, MappingPropertyInfo aProperty)
    {
        super(aProperty);
        headerName = aHeaderName;
        // mapSource is an inherited field, so it is assigned here after the superclass constructor
        // has run.
        mapSource = aMapSource;
    }
}
