/*
 * Declares four overloads that build a PageDescriptor. Three take a page name, a page class and
 * the flags s and newPage, optionally adding scopeName and isPrim. The fourth builds one from an
 * existing descriptor orign.
 */
package com.lanritec.belvarex.generation.external.assembly;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.PageDescriptor;

/**
 ******************************************************************************
 * Factory to create PageDescriptors
 ******************************************************************************
 */

public interface PageDescriptorFactory
{
    public static final String VERSION =
        ModuleVersion.register ("$Id: PageDescriptorFactory.java 69724 2013-09-24 19:19:02Z DevUserB $");

    public abstract PageDescriptor createPageDescriptor (String pageName, String pageClass, boolean s, boolean newPage);

    public abstract PageDescriptor createPageDescriptor (String pageName, String scopeName, String pageClass,
                                                         boolean s, boolean newPage);

    public abstract PageDescriptor createPageDescriptor (PageDescriptor orign);

    /**
     * The widest overload, which takes every argument the other three-to-five-argument overloads
     * use plus isPrim.
     */
    public abstract PageDescriptor createPageDescriptor (String pageName, String scopeName, String pageClass,
                                                         boolean s, boolean newPage, boolean isPrim);

}
