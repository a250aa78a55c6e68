/*
 * Works out, once and in the constructor, whether a document-style part's element has simple
 * content. When it does, the part's type is set to an XML Schema base type name. The namespace of
 * the element's type reference is kept in parameterNS. getNameSpaceURI reports the element's own
 * namespace, not that one.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.integration.config.internal.mapping.xsd.XSDUtils;
import com.lanritec.belvarex.pub.services.xsd.XSDElementDeclaration;
import com.lanritec.belvarex.pub.services.xsd.XSDSimpleTypeDefinition;
import com.lanritec.belvarex.pub.services.xsd.XSDTypeDefinition;

import javax.xml.namespace.QName;

/**
 * A message part that refers to a global element of the schema (document style). The part is
 * simple when the element's type is a simple type or a built-in one other than anyType; then
 * {@link #parameterType} holds its XML Schema base type.
 */
class XMLElementDetails extends MethodParameter
{
    final XSDElementDeclaration elementDeclaration;

    private final boolean mIsSimple;

    XMLElementDetails(String aParameterName, XSDElementDeclaration aElementDeclaration)
    {
        super(aParameterName);
        elementDeclaration = aElementDeclaration;

        XSDTypeDefinition typeDef = aElementDeclaration.getTypeDefinition();
        QName typeRef = aElementDeclaration.getTypeReferenceValue();
        // A simple type defined in the schema is reduced to its built-in base type by
        // RuleGeneratorUtils.
        if (typeDef instanceof XSDSimpleTypeDefinition)
        {
            parameterType = RuleGeneratorUtils.resolveXSDBaseType(typeDef);
            mIsSimple = true;
        }
        else if (typeDef == null && typeRef != null && XSDUtils.isSchemaXSD(typeRef.getNamespaceURI())
                 && ! "anyType".equals(typeRef.getLocalPart()))
        {
            parameterType = typeRef.getLocalPart();
            mIsSimple = true;
        }
        else
        {
            // Any other element, including one typed anyType or one whose type is complex or
            // unresolved, maps as a page.
            mIsSimple = false;
        }
        // parameterNS is changed only when the reference carries a namespace, so a part with no
        // type reference keeps its inherited value.
        if (typeRef != null && typeRef.getNamespaceURI() != null)
        {
            parameterNS = typeRef.getNamespaceURI();
        }
    }

    boolean isSimple()
    {
        return mIsSimple;
    }

    /** The element's own namespace. */
    @Override
    String getNameSpaceURI()
    {
        return elementDeclaration.getNamespaceURI();
    }
}
