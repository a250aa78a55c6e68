/*
 * Extends the activity assembler context so that a collection rule has three step sections: pre
 * steps, main steps and post steps. The top-level flattenNestedSteps appends all three sections to
 * one list and records where each ends in mPreEnd and mMainEnd. The top-level assignStepNames then
 * uses those bounds to number each section on its own, so flattening must run before naming.
 * initializeNewDefinition also adds a message for any pages-and-classes entry whose name begins
 * with '.'.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.List;

/**
 *
 * Assembler Context for the CollectionRuleInstance
 *
 */
public class RuleCollectionAssemblerContext extends ActivityAssemblerContext
    {
    private static final String VERSION = ModuleVersion.register("$Id: RuleCollectionAssemblerContext.java 109935 2014-10-20 19:28:58Z DevUserB $");

     private static final LogHelper oLog
         = new LogHelper(RuleCollectionAssemblerContext.class);

    /** track the position in the mSteps list where Pre steps
     * end and regular steps begin
     */
    private int mPreEnd;

    /** track the position in the mSteps list where regular steps
     * end and Post steps begin
     */
    private int mMainEnd;

    /**
     * A null parent marks the top-level call; nested lists fall through to the inherited naming.
     */
    protected void assignStepNames(List<ActivityAssemblerStepContext> aStepsList, String aParentStepName)
        {
        if (aParentStepName == null)
            {
            // traverse preSteps
            assignStepNames(aStepsList,"Pre.",0,mPreEnd);
            // Example: with 2 pre, 3 main and 1 post step and no nesting, mPreEnd is 2, mMainEnd
            // is 5 and the size is 6, giving Pre.1, Pre.2, 1, 2, 3, Post.1.
            assignStepNames(aStepsList,"",mPreEnd,mMainEnd);
            assignStepNames(aStepsList,"Post.",mMainEnd,aStepsList.size());
            }
        else
            {
            super.assignStepNames(aStepsList,aParentStepName);
            }
        }

    /**
     * Numbers each step in [aStart, aEnd) from 1 under the prefix; stepNum restarts at 0 for every
     * section.
     */
    private void assignStepNames(List<ActivityAssemblerStepContext> aStepsList, String aPrefix, int aStart, int aEnd) 
        {
        int stepNum = 0;
        ActivityAssemblerStepContext stepCtx;
        for (int i = aStart; i < aEnd; ++i )
            {
            stepCtx = aStepsList.get(i);
            // Steps that have a parent are skipped, so only top-level steps use up a number.
            if (!stepCtx.mHasParentStep)
                {
                stepNum++;
                stepCtx.mStepName = aPrefix + stepNum;
                if (stepCtx.mHasNestedSteps && stepCtx.mNestedChildren != null)
                    {
                    // The children are named while the step still holds its plain name, so they
                    // build on "Pre.2" and not on "Pre.2.0".
                    assignStepNames(stepCtx.mNestedChildren, stepCtx.mStepName);
                    // A step with children then gets ".0" added, e.g. "Pre.2" becomes "Pre.2.0".
                    stepCtx.mStepName = StringUtils.concat(0, stepCtx.mStepName, ".0").intern();
                    }
                }
            }
        }

    protected void flattenNestedSteps(ClipboardProperty aTheSteps, 
                                      List aStepsContext, 
                                      boolean aIsNested, 
                                      ActivityAssemblerStepContext aParentCtx)
        {
        if (aParentCtx == null)
            {
            // The pre steps are appended first, so their count is the list size right after this
            // call.
            super.flattenNestedSteps(mActivityDefinition.getProperty("pyPreSteps"),aStepsContext,false,null);
            mPreEnd = aStepsContext.size();
            super.flattenNestedSteps(aTheSteps,aStepsContext,false,null);
            // mMainEnd counts pre plus main entries; the post steps fill the rest of the list.
            mMainEnd = aStepsContext.size();
            super.flattenNestedSteps(mActivityDefinition.getProperty("pyPostSteps"),aStepsContext,false,null);
            }
        else
            {
            // Nested calls keep the inherited behavior and leave both bounds unchanged.
            super.flattenNestedSteps(aTheSteps,aStepsContext,aIsNested,aParentCtx);
            }
        }

    public void initializeNewDefinition( ClipboardPage aDefinition, int aCircumCount )
        {
        super.initializeNewDefinition(aDefinition, aCircumCount);
        // verify page names.
        ClipboardProperty pagesAndClasses = aDefinition.getIfPresent("pyPagesAndClasses");
        if (pagesAndClasses!=null)
            {
            ClipboardPage thisPage;
            String thisName;
            Iterator li = pagesAndClasses.iterator();
            while (li.hasNext())
                {
                thisPage = ((ClipboardProperty) li.next()).getPageValue();
                thisName = thisPage.getString("pyPagesAndClassesPage");
                // Trimming means leading spaces cannot hide a dot, and the length check guards
                // charAt on an empty name.
                String useName = thisName.trim();
                if (useName.length()>0 && useName.charAt(0)=='.')
                    {
                    // The definition only gets a message; the loop goes on and checks every
                    // remaining entry.
                    aDefinition.addMessage(
                            "Collection pages and classes cannot have a page name starting with '.' "+
                            "please specify a page name or start with 'Primary.' if you are using the primary page.");
                    }

                }
            }
        }
    }
