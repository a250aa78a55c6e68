/*
 * Adds nothing to XMLRuleDetails except its own type; the constructor passes name, element,
 * namespace and simplicity straight through.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

import javax.xml.namespace.QName;

/**
 * Details of a parse rule (Rule-Parse-XML) to generate for a class: it is keyed by namespace and
 * element name, and a connector names it as "namespace name".
 */
class ParseRuleDetails extends XMLRuleDetails
{
    ParseRuleDetails(String aName, QName aElementQName, String aNamespace, boolean aIsSimple)
    {
        super(aName, aElementQName, aNamespace, aIsSimple);
    }
}
