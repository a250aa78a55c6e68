/*
 * Declares read-only accessors over one property or function reference. They give class
 * information, page descriptors for the page and its parent, the leaf property's name and info, a
 * mode character and several boolean tests. There are no setters, so whoever builds an instance
 * sets its contents.
 */
package com.lanritec.belvarex.generation.external.assembly;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.PageDescriptor;

/**
 ******************************************************************************
 * This interface is used for collecting information about property/function
 * references
 ******************************************************************************
 */
public interface ReferenceInformation
{
    public static final String VERSION =
        ModuleVersion.register ("$Id: ReferenceInformation.java 31293 2012-07-17 13:34:40Z dev.user.e@mail.example $");

    public abstract ClassInfo getClassLeafIsDefinedOn();

    public abstract PageDescriptor getPageDesc();

    public abstract PageDescriptor getParentsPageDesc();

    public abstract boolean isLeafOnTheStepPage();

    public abstract boolean isStepPage();

    public abstract boolean doWeKnowExactClassLeafIsDefinedOn();

    public abstract ClassInfo getInitialClass();

    public abstract ImmutablePropertyInfo getLeafPropertyInfo();

    public abstract boolean isRelative();

    public abstract boolean isSomePageMode();

    /**
     * Mode is one char, and this interface declares no constants for its values.
     */
    public abstract char getMode();

    public abstract ClassInfo getPageClass();

    /**
     * Gives the class as a name, alongside getPageClass, which returns ClassInfo.
     */
    public abstract String getPageClassName();

    public abstract String getLeafProperty();

    public abstract boolean isSimpleNamedPage();

    public abstract String getReference();
}
