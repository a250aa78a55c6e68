/*
 * Pairs a message part with the connector property made for it: the property goes to
 * MappedProperty, and name and type queries are answered from the wrapped part.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.integration.config.internal.mapping.RuleGeneratorCommon.MappingPropertyInfo;

/**
 * A parameter (message part) of a SOAP operation bound to the connector property generated for
 * it.
 */
class SOAPMethodParameter extends MappedProperty
{
    private final MethodParameter mParam;

    SOAPMethodParameter(MethodParameter aParam, MappingPropertyInfo aProperty)
    {
        super(aProperty);
        mParam = aParam;
    }

    MethodParameter getWrappedParam()
    {
        return mParam;
    }

    /** The part name of the WSDL message. */
    String getParamName()
    {
        return mParam.parameterName;
    }

    /** The schema type of the part (the local name of a built-in type for a scalar part). */
    String getParamType()
    {
        // Read from the part on each call, so a type the part gets after this wrapper is made is
        // still seen here.
        return mParam.parameterType;
    }
}
