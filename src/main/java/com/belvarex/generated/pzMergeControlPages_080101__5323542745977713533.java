/*
 * Builds a control definition page by combining a merge page with a source page. The merge page's
 * .pyModes and .pyGeneratedDefinition are put onto an output page first. The source page's
 * versions of those two properties are then put onto it, with every mode's .pyBehaviors stripped.
 * When behavior merging is requested and the source had any behaviors, each source mode's
 * behaviors are reinserted, by position, into the matching output mode. invoke unpacks a
 * four-element argument array for the static method, which gets its PublicAPI from the current
 * thread's ThreadContainer entry.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

public class pzMergeControlPages_080101__5323542745977713533 extends pega_uiengine_pzcontrol implements Function {
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

    @Override
    public Object invoke(Object[] aArgs) throws Exception {
        // The four arguments are the source page, the merge page, the merge-behaviors flag and the
        // output page name, in that order; a null third element fails when the Boolean is unboxed.
        ClipboardPage pzReturnValue = pzMergeControlPages08_01_01((ClipboardPage)aArgs[0], (ClipboardPage)aArgs[1], (Boolean)aArgs[2], (String)aArgs[3]);
        return pzReturnValue;
    }

    /**
     * Returns mergePage itself when sourcePage is null, otherwise the output page; mergePage may
     * be null, and then only the source data reaches the output.
     */
    public static final ClipboardPage pzMergeControlPages08_01_01(ClipboardPage sourcePage, ClipboardPage mergePage, boolean mergeBehaviors, String outputPageName) {
        PRThread thrHandle = ThreadContainer.get();
        PublicAPI tools = thrHandle.getPublicAPI();
        ClipboardPage outputPage;
        // A null or empty name yields a fresh unnamed page; a non-empty name reuses the page
        // already found under that name, keeping its other content, and creates the page only when
        // none exists.
        if(outputPageName != null && !outputPageName.equals("")) {
            outputPage = tools.findPage(outputPageName);
            if(outputPage == null) {
                outputPage = tools.createPage("Rule-HTML-Property", outputPageName);
            }
        } else {
            outputPage = tools.createPage("Rule-HTML-Property", "");
        }

        if(mergePage != null) {
            outputPage.put(mergePage.getProperty(".pyModes"));
            outputPage.put(mergePage.getProperty(".pyGeneratedDefinition"));
        }

        if(sourcePage == null) {
            return mergePage;
        } else {
            // The source modes are staged on a scratch page, where behaviors are stripped; the
            // later reinsertion step reads its behaviors from sourcePage itself, not from this
            // page.
            ClipboardPage tempPage = tools.createPage("Rule-HTML-Property", "");
            tempPage.put(sourcePage.getProperty(".pyModes"));
            tempPage.put(sourcePage.getProperty(".pyGeneratedDefinition"));
            boolean hasAnyBehaviors = false;
            ClipboardProperty modes = tempPage.getProperty(".pyModes");
            Iterator modesIterator = modes.iterator();

            // Strip behaviors from the copied modes, remembering whether any existed
            while(modesIterator.hasNext()) {
                ClipboardProperty mode = (ClipboardProperty)modesIterator.next();
                // The flag is set before the removal, so it records whether any source mode had at
                // least one behavior; with none, the merge step is skipped even when
                // mergeBehaviors is true.
                if(mode.getProperty(".pyBehaviors").size() > 0) {
                    hasAnyBehaviors = true;
                }

                mode.remove(".pyBehaviors");
            }

            if(outputPage == null) {
                outputPage = tempPage.copy();
            } else {
                outputPage.putAll(tempPage, (byte)0);
            }

            if(mergeBehaviors && hasAnyBehaviors) {
                ClipboardProperty mergeModePageList = outputPage.getProperty(".pyModes");
                Iterator mergeModesIterator = mergeModePageList.iterator();
                ClipboardProperty sourceModePageList = sourcePage.getProperty(".pyModes");
                Iterator sourceModesIterator = sourceModePageList.iterator();

                // Modes are paired by position, first with first and so on; when one list is
                // longer, its extra modes get no behaviors because the loop stops at the end of
                // the shorter list.
                while(mergeModesIterator.hasNext() && sourceModesIterator.hasNext()) {
                    ClipboardProperty mergeMode = (ClipboardProperty)mergeModesIterator.next();
                    ClipboardPage mergeModePage = mergeMode.getPageValue();
                    ClipboardProperty sourceMode = (ClipboardProperty)sourceModesIterator.next();
                    ClipboardPage sourceModePage = sourceMode.getPageValue();
                    ClipboardProperty behaviors = mergeModePage.getProperty(".pyBehaviors");

                    // Lists are indexed from 1, so each source behavior goes to the next position
                    // in turn: source behaviors A, B, C land at positions 1, 2, 3, keeping their
                    // order ahead of any entries already in the list.
                    int count = 1;
                    ClipboardProperty sourceBehaviors = sourceModePage.getProperty(".pyBehaviors");
                    Iterator sourceBehaviorsIterator = sourceBehaviors.iterator();

                    while(sourceBehaviorsIterator.hasNext()) {
                        ClipboardProperty sourceBehavior = (ClipboardProperty)sourceBehaviorsIterator.next();
                        sourceBehavior.getPageValue();
                        behaviors.add(count, sourceBehavior);
                        ++count;
                    }
                }
            }

            return outputPage;
        }
    }

    @Override
    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    private static final String[] pzMetadataString = new String[]{"pzMergeControlPages","RULE-UTILITY-FUNCTION PZCONTROL PZMERGECONTROLPAGES #20180713T133346.497 GMT","08-01-01","20180713T133346.497 GMT","Pega-UIEngine","Final"};

    /**
     * Returns elements 4 and 2 of the metadata array, in that order, as the ruleset and version
     * pair.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }
}
