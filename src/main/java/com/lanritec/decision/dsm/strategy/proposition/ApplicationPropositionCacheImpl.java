/*
 * Implements the proposition cache for one top-level class, holding a lazily built, immutable
 * CacheData snapshot in an atomic reference. Issue and group lookups do not touch the snapshot:
 * they query PropositionTools on every call and wrap each result as a name/value page. Proposition
 * lookups and the decision-parameter map go through getCacheData, which builds the snapshot with
 * CacheFactory on first use. refresh and invalidate replace or clear the snapshot under a lock on
 * the reference, so a reader gets either the old snapshot or the new one as a whole.
 */
package com.lanritec.decision.dsm.strategy.proposition;

import com.lanritec.decision.dsm.strategy.clipboard.DSMPegaAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class ApplicationPropositionCacheImpl implements ApplicationPropositionCache {


    public static final String COPYRIGHT = "Copyright (c) 2015  Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ApplicationPropositionCacheImpl.java 0 2019-10-10 14:59:40Z - $");
    /**
     * Class whose children are the issues; every snapshot is built from it.
     */
    private final String topLevelClass;
    /**
     * Null means no snapshot yet or a cleared one; the reference object itself is also the lock
     * for every build and clear.
     */
    private final AtomicReference<CacheData> cacheData = new AtomicReference<CacheData>();


    ApplicationPropositionCacheImpl(String topLevelClass) {
        this.topLevelClass = topLevelClass;
    }


    @Override
    public ClipboardPage[] getIssues() {
        // Issues are found the same way as groups, one level down from the top-level class.
        return getGroups(topLevelClass);
    }


    @Override
    public ClipboardPage[] getGroups(String issueClass) {
        DSMPegaAPI dsmTools = getDSMTools();
        // Not read from the snapshot: each call asks PropositionTools again.
        List<PropositionTools.IssueGroupInfo> groups = PropositionTools.retrieveIssuesOrGroups(
                dsmTools, issueClass);
        return asClipboardPages(dsmTools, groups);
    }


    @Override
    public ClipboardPage[] getUnversionedGroups(String issueClass) {
        DSMPegaAPI dsmTools = getDSMTools();
        List<PropositionTools.IssueGroupInfo> groups = PropositionTools.retrieveIssuesOrGroups(
                dsmTools, issueClass);
        // Keeps only groups without a decision data rule, the same test CacheFactory uses to
        // decide which groups have their propositions loaded into the snapshot.
        List<PropositionTools.IssueGroupInfo> unversionedGroups =
                filterVersioned(groups);
        return asClipboardPages(dsmTools, unversionedGroups);
    }


    @Override
    public ClipboardPage[] getPropositions(String groupOrIssueClass) {
        return getPropositions(groupOrIssueClass, false);
    }


    @Override
    public ClipboardPage[] getPropositions(String groupOrIssueClass, boolean onlyUnversioned) {
        DSMPegaAPI dsmTools = getDSMTools();
        CacheData cacheData = getCacheData(dsmTools);
        List<ClipboardPage> propositions;

        // A null class means every proposition under the root; a class unknown to the snapshot
        // yields an empty array rather than null.
        if (groupOrIssueClass == null) {
            propositions = cacheData.getPropositions(dsmTools, onlyUnversioned);
        } else {
            propositions = cacheData.getClassPropositions(dsmTools, groupOrIssueClass, onlyUnversioned);
        }

        return propositions.toArray(new ClipboardPage[propositions.size()]);
    }


    @Override
    public ClipboardPage getProposition(String groupClass, String propositionName) {
        DSMPegaAPI dsmTools = getDSMTools();
        CacheData cacheData = getCacheData(dsmTools);
        // Returns null when the class is not in the snapshot or names an issue rather than a
        // group.
        return cacheData.getProposition(dsmTools, groupClass, propositionName);
    }


    @Override
    public void refresh() {
        DSMPegaAPI dsmTools = getDSMTools();
        String retValue = dsmTools.getSystemSettings().getDynamic(
                "Pega-DecisionEngine", "dsm/propositioncache/reloadonsave");
        // Only the literal value false, in any case, skips the rebuild and just clears the
        // snapshot so the next reader rebuilds it; a missing setting or any other value rebuilds
        // at once.
        if (retValue != null && retValue.equalsIgnoreCase("false")) {
            invalidate();
        } else {
            synchronized (cacheData) {
                // Built while holding the lock, so a concurrent getCacheData waits for it instead
                // of starting a second build.
                CacheData newCache = CacheFactory.create(dsmTools, topLevelClass);
                cacheData.set(newCache);
            }
        }

    }


    @Override
    public Map<String, String> getDecisionParameters() {
        DSMPegaAPI dsmTools = getDSMTools();
        CacheData cacheData = getCacheData(dsmTools);
        // Returned as the snapshot holds it; it is an ImmutableMap, so callers cannot change it.
        return cacheData.getGroupClassToDecisionDataRuleMap();
    }

    @Override
    public ClipboardPage[] getPropositionHierarchyGroups(String clsName, boolean refreshPropositionHierarchyCache) {
        // Clearing affects only later proposition reads; the groups returned below come from a
        // fresh lookup either way.
        if (refreshPropositionHierarchyCache) {
            invalidate();
        }
        return getGroups(clsName);
    }


    private CacheData getCacheData(DSMPegaAPI dsmTools) {
        //this is double-locking, but AtomicRef makes it safe
        CacheData cache = cacheData.get();
        if (cache == null) {
            synchronized (cacheData) {
                // Re-read under the lock: a thread that waited here while another built the
                // snapshot finds it set and does not build it again.
                cache = cacheData.get();
                if (cache == null) {
                    cache = CacheFactory.create(dsmTools, topLevelClass);
                    cacheData.set(cache);
                }
            }
        }


        return cache;
    }

    private void invalidate() {
        // Takes the same lock as building, so a clear cannot land in the middle of a rebuild and
        // then be overwritten by it.
        synchronized (cacheData) {
            cacheData.set(null);
        }
    }


    private static DSMPegaAPI getDSMTools() {
        // A new wrapper on each call around the current thread's public API, so the cache holds no
        // API object of its own.
        return new DSMPegaAPI((PegaAPI) ThreadContainer.get().getPublicAPI());
    }


    /**
     * Each item becomes one page in input order, with pyName set to the item's name and pyValue to
     * its class name; for example an item named Sales with class X gives pyName=Sales, pyValue=X.
     */
    private static ClipboardPage[] asClipboardPages(DSMPegaAPI dsmTools, List<PropositionTools.IssueGroupInfo> items) {
        int count = items.size();
        ClipboardPage[] pages = new ClipboardPage[count];
        for (int i = 0; i < count; i++) {
            PropositionTools.IssueGroupInfo info = items.get(i);
            ClipboardPage page = dsmTools.createPage("Embed-NameValuePair", "");
            page.putString("pyName", info.name());
            page.putString("pyValue", info.className());
            pages[i] = page;
        }

        return pages;
    }

    /**
     * Returns a new list in input order; an empty input gives an empty list.
     */
    private static List<PropositionTools.IssueGroupInfo> filterVersioned(List<PropositionTools.IssueGroupInfo> groups) {
        List<PropositionTools.IssueGroupInfo> unversionedGroups = new ArrayList<PropositionTools.IssueGroupInfo>();
        for (PropositionTools.IssueGroupInfo group : groups) {
            if (!group.decisionDataRule().isPresent()) {
                unversionedGroups.add(group);
            }
        }
        return unversionedGroups;
    }

}
