/*
 * Wraps a generated MappingPropertyInfo so that connector code can read its name, type, simplicity
 * and element name through one object. The mapping source and key are kept alongside it. Every
 * getter reads through to the wrapped info, so changes to that info show here at once. mapSource
 * and mapKey stay null until package code sets them.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.integration.config.internal.mapping.RuleGeneratorCommon.MappingPropertyInfo;

import javax.xml.namespace.QName;

/**
 * A property of a connector class that a connector maps to or from its message: a SOAP
 * parameter or header. It wraps the generated property and carries how the connector maps it
 * (the source, "Clipboard", "XML Stream" or "XML ParseRule", and the key, the property
 * reference or the name of the stream or parse rule).
 */
abstract class MappedProperty
{
    /** The generated property of the connector class. */
    final MappingPropertyInfo mProperty;

    /** The mapping source of the connector ("Clipboard", "XML Stream", "XML ParseRule"). */
    String mapSource;

    /** The mapping key: property reference, stream rule name or "namespace element" of a parse rule. */
    String mapKey;

    MappedProperty(MappingPropertyInfo aProperty)
    {
        mProperty = aProperty;
    }

    MappingPropertyInfo getWrappedProperty()
    {
        return mProperty;
    }

    String getPropertyName()
    {
        return mProperty.getName();
    }

    /** The type of the property: a class name for a page, a property type for a value. */
    String getPropertyType()
    {
        return mProperty.propertyType;
    }

    boolean isSimple()
    {
        return mProperty.isSimple();
    }

    QName getElementQName()
    {
        // The namespace comes from the NodeNameSpaceURI qualifier when present, else from the
        // property's own field. The local name comes from NodeName, else from the original name.
        return mProperty.getElementQName();
    }
}
