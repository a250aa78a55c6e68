/*
 * Declares two checks of a clipboard page against the property encryption policy, one with no
 * result and one returning a boolean.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * I contain a property encrypt policy validator.
 */
public interface SecurityPolicyValidator
{
    /*
     * Version id
     */
    public static final String VERSION = "$Id:$";

    abstract void validatePropertyEncryptPolicy(PublicAPI oTools, com.lanritec.belvarex.pub.clipboard.ClipboardPage oPage);

    /**
     * Takes the page and the tools object in the reverse order from validatePropertyEncryptPolicy.
     */
    abstract boolean checkForEncryptedPropertyInPolicyConditions(com.lanritec.belvarex.pub.clipboard.ClipboardPage oPage, PublicAPI oTools);
}
