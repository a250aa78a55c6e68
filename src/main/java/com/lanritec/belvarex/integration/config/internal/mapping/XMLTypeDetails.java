/*
 * Holds a type-style part whose schema type and simple flag the constructor leaves unset; its
 * namespace follows the type definition once one is set.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.pub.services.xsd.XSDTypeDefinition;

/**
 * A message part that refers to a named schema type (rpc style): a simple type maps to a value
 * property, a complex one to a page of the class generated for it.
 */
class XMLTypeDetails extends MethodParameter
{
    XSDTypeDefinition typeDefinition;

    boolean isSimpleType;

    XMLTypeDetails(String aParameterName)
    {
        super(aParameterName);
    }

    /** The namespace of the part's type. */
    @Override
    String getNameSpaceURI()
    {
        // Falls back to parameterNS while no type definition has been set.
        return typeDefinition != null ? typeDefinition.getNamespaceURI() : parameterNS;
    }
}
