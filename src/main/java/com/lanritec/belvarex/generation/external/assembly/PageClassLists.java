package com.lanritec.belvarex.generation.external.assembly;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 ******************************************************************************
 * The purpose of this file and class is to hold lists in sync: the list of
 * page names, page classes and page references.
 ******************************************************************************
 */
public interface PageClassLists
{
    /**
     * The three lists are parallel: the entry at an index in each list describes the same page.
     */
    public static final String VERSION =
        ModuleVersion.register ("$Id: PageClassLists.java 38302 2012-11-02 15:22:41Z DevUserD $");

    List getPageNames();

    List getPageClasses();

    List getPageReferences();

    /**
     * Adds a name and class together so the parallel lists stay in step.
     */
    public void add (String aPageName, String aPageClass);

}
