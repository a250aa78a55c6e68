/*
 * Holds one immutable snapshot of the proposition hierarchy as a tree: a root issue node whose
 * children are issue nodes, each holding group nodes. Groups come in two kinds: unversioned groups
 * carry their proposition pages, while versioned groups carry a DecisionDataDelegate that supplies
 * propositions on each request. The builders assemble the tree bottom-up, and the constructor then
 * walks it once to index every node by class name and to map each versioned group class to its
 * decision data rule. Reads walk the tree or use the index and never change its structure.
 */
package com.lanritec.decision.dsm.strategy.proposition;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanritec.decision.dsm.strategy.clipboard.DSMPegaAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CacheData {

    public static final String COPYRIGHT = "Copyright (c) 2015  Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: CacheData.java 0 2019-10-10 14:59:40Z - $");


    private static final LogHelper oLog = new LogHelper(CacheData.class);


    /**
     * Synthetic top node over all issues; reading from it gathers every proposition.
     */
    private final IssueItem root;
    /**
     * Class name to issue or group node, the root included; built once in the constructor.
     */
    private final ImmutableMap<String, CacheItem> classItems;
    /**
     * Only groups whose info has a decision data rule appear here.
     */
    private final ImmutableMap<String, String> groupClassToDecisionDataRule;


    static Builder builder() {
        return new Builder();
    }


    static IssueBuilder issueBuilder(PropositionTools.IssueGroupInfo info) {
        return new IssueBuilder(info);
    }


    static UnversionedGroupBuilder unversionedGroupBuilder(PropositionTools.IssueGroupInfo info) {
        return new UnversionedGroupBuilder(info);
    }


    /**
     * Versioned counterpart of unversionedGroupBuilder: no propositions are collected, since the
     * delegate supplies them when read.
     */
    static GroupItem createVersionedGroup(PropositionTools.IssueGroupInfo info, DecisionDataDelegate delegate) {
        return GroupItem.createVersioned(info, delegate);
    }


    /**
     * Collects issues in the order added; build works after any number of additions, including
     * none, which gives a root with no children.
     */
    static final class Builder {
        private final ImmutableList.Builder<IssueItem> issues = ImmutableList.builder();


        private Builder() {
        }


        Builder addIssue(IssueItem issue) {
            Preconditions.checkNotNull(issue);
            issues.add(issue);
            return this;
        }


        CacheData build() {
            return new CacheData(issues.build());
        }
    }


    static final class IssueBuilder {
        private final PropositionTools.IssueGroupInfo info;
        private final ImmutableList.Builder<GroupItem> groups = ImmutableList.builder();


        private IssueBuilder(PropositionTools.IssueGroupInfo info) {
            Preconditions.checkNotNull(info);
            this.info = info;
        }


        IssueBuilder addGroup(GroupItem group) {
            Preconditions.checkNotNull(group);
            groups.add(group);
            return this;
        }


        /**
         * Groups keep the order in which addGroup was called.
         */
        IssueItem build() {
            return IssueItem.createIssue(info, groups.build());
        }
    }


    static final class UnversionedGroupBuilder {
        private final PropositionTools.IssueGroupInfo info;
        private final ImmutableList.Builder<ClipboardPage> propositions = ImmutableList.builder();


        private UnversionedGroupBuilder(PropositionTools.IssueGroupInfo info) {
            Preconditions.checkNotNull(info);
            this.info = info;
        }


        UnversionedGroupBuilder addProposition(ClipboardPage proposition) {
            Preconditions.checkNotNull(proposition);
            // Stores the page returned by PropositionTools.duplicate, not the page passed in.
            propositions.add(PropositionTools.duplicate(proposition));
            return this;
        }


        GroupItem build() {
            // Fails if info carries a decision data rule; such groups must go through
            // createVersionedGroup.
            return GroupItem.createUnversioned(info, propositions.build());
        }
    }


    static abstract class CacheItem {
        private final PropositionTools.IssueGroupInfo info;
        /**
         * Starting size for the result list, raised to the largest result seen so far and never
         * lowered; for example after a call returning 25 pages, later calls start with room for
         * 25.
         */
        private int initialCapacity = 10;


        protected CacheItem(PropositionTools.IssueGroupInfo info) {
            Preconditions.checkNotNull(info);
            this.info = info;
        }


        PropositionTools.IssueGroupInfo info() {
            return info;
        }


        List<ClipboardPage> getPropositions(DSMPegaAPI dsmTools, boolean excludeVersioned) {
            // A new list on every call, so callers may change the returned list without touching
            // the tree.
            List<ClipboardPage> accumulator = new ArrayList<ClipboardPage>(initialCapacity);
            addPropositionsTo(dsmTools, excludeVersioned, accumulator);
            initialCapacity = Math.max(initialCapacity, accumulator.size());

            return accumulator;
        }


        /**
         * Appends depth-first, children in the order they were added.
         */
        protected abstract void addPropositionsTo(DSMPegaAPI dsmTools, boolean excludeVersioned, List<ClipboardPage> accumulator);
    }


    static final class IssueItem extends CacheItem {


        /**
         * Children: issues under the root, groups under an issue.
         */
        private final ImmutableList<? extends CacheItem> items;


        /**
         * Uses IssueGroupInfo.ROOT as its info, so the root is also indexed under that object's
         * class name.
         */
        static IssueItem createRoot(ImmutableList<? extends CacheItem> items) {
            return new IssueItem(PropositionTools.IssueGroupInfo.ROOT, items);
        }


        static IssueItem createIssue(PropositionTools.IssueGroupInfo info, ImmutableList<? extends CacheItem> items) {
            return new IssueItem(info, items);
        }


        private IssueItem(PropositionTools.IssueGroupInfo info, ImmutableList<? extends CacheItem> items) {
            super(info);
            Preconditions.checkNotNull(items);
            this.items = items;
        }


        @Override
        public void addPropositionsTo(DSMPegaAPI dsmTools, boolean excludeVersioned, List<ClipboardPage> accumulator) {
            for (CacheItem item : items) {
                item.addPropositionsTo(dsmTools, excludeVersioned, accumulator);
            }
        }
    }


    static final class GroupItem extends CacheItem {


        private static final String NAME_PROPERTY = "pyName";


        /**
         * Present exactly for versioned groups; the static factories check this against info's
         * decision data rule.
         */
        private final Optional<DecisionDataDelegate> delegate;
        /**
         * Always empty for versioned groups.
         */
        private final ImmutableList<ClipboardPage> unversionedPropositions;
        private final ImmutableMap<String, ClipboardPage> unversionedByName;


        private static GroupItem createUnversioned(PropositionTools.IssueGroupInfo info, ImmutableList<ClipboardPage> unversionedPropositions) {
            Preconditions.checkArgument(!info.decisionDataRule().isPresent());
            return new GroupItem(info, Optional.<DecisionDataDelegate>absent(), unversionedPropositions);
        }


        private static GroupItem createVersioned(PropositionTools.IssueGroupInfo info, DecisionDataDelegate delegate) {
            Preconditions.checkArgument(info.decisionDataRule().isPresent());
            Preconditions.checkNotNull(delegate);
            return new GroupItem(info, Optional.of(delegate), ImmutableList.<ClipboardPage>of());
        }


        private GroupItem(PropositionTools.IssueGroupInfo info, Optional<DecisionDataDelegate> delegate, ImmutableList<ClipboardPage> unversionedPropositions) {
            super(info);
            Preconditions.checkNotNull(unversionedPropositions);
            Preconditions.checkNotNull(delegate);
            this.delegate = delegate;
            this.unversionedPropositions = unversionedPropositions;
            // Keyed by pyName and built once, so name lookups do not scan the list.
            this.unversionedByName = mapByName(unversionedPropositions);
        }


        private ClipboardPage getProposition(DSMPegaAPI dsmTools, String propositionName) {
            // Versioned groups ask the delegate on every call; unversioned ones look up the name
            // and return what PropositionTools.duplicate gives for the stored page.
            if (delegate.isPresent()) {
                return delegate.get().getVersionedProposition(dsmTools, info(), propositionName);
            }
            return PropositionTools.duplicate(unversionedByName.get(propositionName));
        }


        @Override
        public void addPropositionsTo(DSMPegaAPI dsmTools, boolean excludeVersioned, List<ClipboardPage> accumulator) {
            // With excludeVersioned set, a versioned group adds its empty unversioned list, that
            // is nothing; otherwise it defers to the delegate. Unversioned groups add a duplicate
            // of each stored page in stored order either way.
            if (excludeVersioned || !delegate.isPresent()) {
                for (ClipboardPage proposition : unversionedPropositions) {
                    accumulator.add(PropositionTools.duplicate(proposition));
                }
            } else {
                delegate.get().addVersionedPropositionsTo(dsmTools, info(), accumulator);
            }
        }


        private static ImmutableMap<String, ClipboardPage> mapByName(ImmutableList<ClipboardPage> propositions) {
            ImmutableMap.Builder<String, ClipboardPage> unversionedByNameBuilder = ImmutableMap.builder();
            for (ClipboardPage proposition : propositions) {
                // ImmutableMap.Builder rejects duplicate keys when build runs, so every page in
                // one group needs a distinct pyName or the group cannot be created.
                unversionedByNameBuilder.put(proposition.getString(NAME_PROPERTY), proposition);
            }
            return unversionedByNameBuilder.build();
        }
    }


    private CacheData(ImmutableList<IssueItem> issues) {
        // The root must exist before the two maps, since both are built by walking it.
        this.root = IssueItem.createRoot(issues);
        this.classItems = mapByClass(root);
        this.groupClassToDecisionDataRule = mapGroupsToDecisionDataRules(root);
    }


    ClipboardPage getProposition(DSMPegaAPI dsmTools, String groupClass, String propositionName) {
        CacheItem item = classItems.get(groupClass);
        // Only group nodes can answer; a class naming the root or an issue, or an unknown class,
        // gives null.
        return (item != null && item instanceof GroupItem ? ((GroupItem) item).getProposition(dsmTools, propositionName) : null);
    }


    List<ClipboardPage> getPropositions(DSMPegaAPI dsmTools, boolean excludeVersioned) {
        return root.getPropositions(dsmTools, excludeVersioned);
    }


    List<ClipboardPage> getClassPropositions(DSMPegaAPI dsmTools, String className, boolean excludeVersioned) {
        CacheItem classItem = classItems.get(className);
        // An issue class gathers the propositions of all its groups; an unknown class gives an
        // empty, immutable list.
        return classItem == null ? Collections.<ClipboardPage>emptyList() : classItem.getPropositions(dsmTools, excludeVersioned);
    }


    Map<String, String> getGroupClassToDecisionDataRuleMap() {
        return groupClassToDecisionDataRule;
    }


    private static ImmutableMap<String, CacheItem> mapByClass(IssueItem item) {
        // A HashMap first so a later duplicate can replace an earlier entry, which
        // ImmutableMap.Builder would reject; copied to an ImmutableMap at the end.
        Map<String, CacheItem> accumulator = new HashMap<String, CacheItem>();
        mapByClassAcc(item, accumulator);

        return ImmutableMap.copyOf(accumulator);
    }


    private static void mapByClassAcc(CacheItem item, Map<String, CacheItem> accumulator) {
        String className = item.info().className();

        // On a repeated class name an issue is skipped together with its whole subtree, keeping
        // the first node, while a group falls through and replaces the earlier entry.
        if (accumulator.containsKey(className)) {
            if (oLog.isWarnEnabled()) {
                oLog.warn("Duplicate class name encountered in proposition hierarchy, this might indicate " +
                        "an incorrect application/proposition class hierarchy: " + className);
            }
            if (item instanceof IssueItem) {
                return;
            }
        }

        accumulator.put(className, item);

        // Groups are leaves; only issue nodes are descended into.
        if (item instanceof IssueItem) {
            IssueItem issue = (IssueItem) item;
            for (CacheItem child : issue.items) {
                mapByClassAcc(child, accumulator);
            }
        }
    }


    private static ImmutableMap<String, String> mapGroupsToDecisionDataRules(IssueItem item) {
        ImmutableMap.Builder<String, String> accumulator = ImmutableMap.builder();
        mapGroupsToDecisionDataRulesAcc(item, accumulator);

        return accumulator.build();
    }


    private static void mapGroupsToDecisionDataRulesAcc(CacheItem item, ImmutableMap.Builder<String, String> accumulator) {
        // Any node that is not a GroupItem is treated as an IssueItem; these are the only two
        // subclasses of CacheItem here.
        if (item instanceof GroupItem) {
            PropositionTools.IssueGroupInfo group = ((GroupItem) item).info();
            // Unversioned groups are left out of the map.
            if (group.decisionDataRule().isPresent()) {
                accumulator.put(group.className(), group.decisionDataRule().get());
            }
        } else {
            IssueItem issue = (IssueItem) item;
            for (CacheItem child : issue.items) {
                mapGroupsToDecisionDataRulesAcc(child, accumulator);
            }
        }
    }


    /**
     * Serves versioned groups: their propositions are fetched through it on each read rather than
     * stored in the snapshot.
     */
    interface DecisionDataDelegate {


        void addVersionedPropositionsTo(DSMPegaAPI dsmTools, PropositionTools.IssueGroupInfo group, List<ClipboardPage> accumulator);


        ClipboardPage getVersionedProposition(DSMPegaAPI dsmTools, PropositionTools.IssueGroupInfo group, String propositionName);
    }
}
