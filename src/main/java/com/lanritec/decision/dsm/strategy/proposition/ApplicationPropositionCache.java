/*
 * Declares the read interface for a cache of propositions organised under a top-level class:
 * issues, the groups under an issue, and the propositions inside a group, each returned as
 * clipboard pages. Callers can ask for unversioned groups or propositions only, look up one
 * proposition by group and name, force a refresh, and read the group-to-decision-data mapping.
 */
package com.lanritec.decision.dsm.strategy.proposition;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public interface ApplicationPropositionCache {

    public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ApplicationPropositionCache.java 0 2019-10-10 14:59:40Z - $");

    public abstract ClipboardPage[] getIssues();

    public abstract ClipboardPage[] getGroups(String issue);

    public abstract ClipboardPage[] getUnversionedGroups(String issue);

    public abstract ClipboardPage[] getPropositions(String group);

    public abstract ClipboardPage[] getPropositions(String group, boolean onlyUnversioned);

    public abstract ClipboardPage getProposition(String group, String proposition);

    public abstract void refresh();

    public abstract Map<String,String> getDecisionParameters();
    public abstract ClipboardPage[] getPropositionHierarchyGroups(String clsName, boolean refreshNeeded);
}
