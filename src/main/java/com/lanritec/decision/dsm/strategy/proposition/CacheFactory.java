/*
 * Builds a fresh CacheData snapshot for one top-level class by walking two levels below it: the
 * issues under the class, then the groups under each issue. Groups without a decision data rule
 * have their propositions listed from the database, tagged with their issue and group names,
 * copied onto pages of the group's class and stored in the snapshot; groups with a rule get the
 * default decision data delegate instead. Each instance serves a single build, started through
 * create.
 */
package com.lanritec.decision.dsm.strategy.proposition;

import com.lanritec.decision.dsm.strategy.clipboard.DSMPegaAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

final class CacheFactory {

    public static final String COPYRIGHT = "Copyright (c) 2015  Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: CacheFactory.java 0 2019-10-10 14:59:40Z - $");


    private static final LogHelper oLog = new LogHelper(CacheFactory.class);


    private final DSMPegaAPI dsmTools;
    private final String topLevelClass;


    static CacheData create(DSMPegaAPI dsmTools, String topLevelClass) {
        return new CacheFactory(dsmTools, topLevelClass).doCreate();
    }


    private CacheFactory(DSMPegaAPI dsmTools, String topLevelClass) {
        this.dsmTools = dsmTools;
        this.topLevelClass = topLevelClass;
    }


    private CacheData doCreate() {
        // Logged on every build, whether started lazily or by refresh.
        oLog.infoForced(String.format("Refresh proposition cache for top level class %s", topLevelClass));

        CacheData.Builder builder = CacheData.builder();

        for (PropositionTools.IssueGroupInfo issue : PropositionTools.retrieveIssuesOrGroups(dsmTools, topLevelClass)) {
            CacheData.IssueBuilder issueBuilder = CacheData.issueBuilder(issue);
            List<PropositionTools.IssueGroupInfo> groups = PropositionTools.retrieveIssuesOrGroups(dsmTools, issue.className());

            for (PropositionTools.IssueGroupInfo group : groups) {
                if (!group.decisionDataRule().isPresent()) {
                    CacheData.UnversionedGroupBuilder groupBuilder = CacheData.unversionedGroupBuilder(group);
                    ClipboardProperty propositions = loadPropositions(group.className());

                    int count = propositions.size();

                    // Positions run from 1 to count inclusive.
                    for (int i = 1; i <= count; i++) {
                        ClipboardPage proposition = propositions.getPageValue(i);
                        // Set on the loaded page before copying, so replace carries them onto the
                        // cached page.
                        proposition.getProperty("pyGroup").setValue(group.name());
                        proposition.getProperty("pyIssue").setValue(issue.name());

                        ClipboardPage cachedProposition = dsmTools.createPage(group.className(), "");
                        cachedProposition.replace(proposition);
						// Built from the copied page's values; for example issue Sales, group
						// Cards and name Gold give /Sales/Cards/Gold.
						cachedProposition.putString(
								"pxIdentifier", "/" + cachedProposition.getString("pyIssue") + "/"
								+ cachedProposition.getString("pyGroup") + "/" + cachedProposition.getString("pyName"));
                        groupBuilder.addProposition(cachedProposition);

                        if (oLog.isTraceEnabled()) {
                            oLog.trace(String.format("Proposition loaded into a cache: %s", proposition.getString("pxIdentifier")));
                        }
                    }

                    issueBuilder.addGroup(groupBuilder.build());
                } else {
                    // No propositions are loaded for versioned groups; the shared delegate
                    // supplies them at read time.
                    issueBuilder.addGroup(CacheData.createVersionedGroup(group, DefaultDecisionDataDelegate.INSTANCE));
                }
            }

            builder.addIssue(issueBuilder.build());
        }

        return builder.build();
    }


    private ClipboardProperty loadPropositions(String groupClass) {
        if (oLog.isDebugEnabled()) {
            oLog.debug(String.format("Loading propositions for group %s", groupClass));
        }

        PublicAPI pegaTools = dsmTools.getDelegate();
        ClipboardPage results = pegaTools.createPage("Code-Pega-List", "");
        // Lists instances of the group class.
        results.putString("pyObjClass", groupClass);
        results.putString("pyMaxRecords", "0");

        // A DatabaseException is logged, not rethrown, so the build carries on and the group is
        // built from whatever pxResults holds afterwards.
        try {
            pegaTools.getDatabase().list(results, false);
        } catch (DatabaseException e) {
            oLog.error(String.format("Failed to load propositions for group %s.", groupClass), e);
        }

        ClipboardProperty pxResults = results.getProperty("pxResults");

        if (oLog.isDebugEnabled()) {
            oLog.debug(String.format("Loaded %s propositions", pxResults.size()));
        }

        return pxResults;
    }
}
