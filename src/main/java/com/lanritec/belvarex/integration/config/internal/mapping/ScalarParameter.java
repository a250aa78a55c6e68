/*
 * Holds only the part name, with no schema element or type to resolve for it.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

/**
 * A message part of a built-in XML Schema type (xsd:string, xsd:int, ...): it maps to a value
 * property of the connector class and needs no schema lookup.
 */
class ScalarParameter extends MethodParameter
{
    ScalarParameter(String aParameterName)
    {
        super(aParameterName);
    }
}
