/*
 * Declares one entry of a property info conclusion: the property's information, its feature bits,
 * and whether it is a transient or a link property.
 */
package com.lanritec.belvarex.data.external.dictionary;

import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

/**
 * One property definition held by a property info conclusion: the property as defined on one
 * class.
 */
public interface PropertyInfoDatum
{
    /**
     * Bits of the features that apply to the property (1 declare expressions, 2 declare
     * constraints, 4 and 8 further declarative features; see the implementation).
     */
    int getFeaturesApplicable();

    /**
     * The property information of the definition on that one class.
     */
    ImmutablePropertyInfo getPropertyInfo();

    boolean isTransientProperty();

    boolean isLinkProperty();
}
