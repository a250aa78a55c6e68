/*
 * Fills the shared rule details either with a stream name or with the page properties that a
 * generic rule reads at run time.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

import javax.xml.namespace.QName;

/**
 * Details of a stream rule (Rule-Obj-XML, MapFrom) to generate for a class: a connector names
 * it by its stream name.
 */
class StreamRuleDetails extends XMLRuleDetails
{
    StreamRuleDetails(String aName, QName aElementQName, boolean aIsSimple)
    {
        super(aName, aElementQName, null, aIsSimple);
    }

    /**
     * Details whose element name and namespace a page supplies at run time in the given
     * properties (generic rules of component classes).
     */
    StreamRuleDetails(String aNamespaceProperty, QName aElementQName, String aNameProperty, boolean aIsSimple)
    {
        // The arguments reach the superclass in a different order: the name property fills name
        // and the namespace property fills namespace.
        super(aNameProperty, aElementQName, aNamespaceProperty, aIsSimple);
    }
}
