/*
 * Flattens a collection's pre, main and post step lists into one ordered list and records where
 * each segment ends. It then names each top-level step by segment, with a "Pre." prefix, no
 * prefix, or a "Post." prefix, and numbers from 1 within each segment. It also adds a message to
 * the definition for any pages-and-classes entry whose page name starts with '.'. assignStepNames
 * depends on the bounds that flattenNestedSteps sets on the same context, so flattening must run
 * first. If the bounds are still 0, every top-level step is named under "Post.".
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.List;

public class RuleCollectionAssemblerContext extends ActivityAssemblerContext
{
  // Maintenance Markers
  public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register ("$Id: RuleCollectionAssemblerContext.java 0 2019-10-10 14:59:01Z - $");

  /*****************************************************************************
   *  Logging facility
   ****************************************************************************/
  private static final LogHelper oLog = new LogHelper(RuleCollectionAssemblerContext.class);

  /**
   * Size of the flattened list after the pre steps, which is also the index of the first main
   * step.
   */
  private int mPreEnd;

  /**
   * Size of the flattened list after the main steps, which is also the index of the first post
   * step.
   */
  private int mMainEnd;

  @Override
  protected void assignStepNames(List<ActivityAssemblerStepContext> aStepsList, String aParentStepName)
  {
    // A null parent marks the top-level call, so the list is split at the two recorded bounds.
    // Names of nested children come through the superclass path.
    if (aParentStepName == null)
    {
      // With 2 pre, 3 main and 1 post top-level steps, the names are Pre.1, Pre.2, 1, 2, 3,
      // Post.1.
      assignStepNames(aStepsList, "Pre.", 0, mPreEnd);
      assignStepNames(aStepsList, "", mPreEnd, mMainEnd);
      assignStepNames(aStepsList, "Post.", mMainEnd, aStepsList.size());
    }
    else
    {
      super.assignStepNames(aStepsList, aParentStepName);
    }
  }

  private void assignStepNames(List<ActivityAssemblerStepContext> aStepsList, String aPrefix, int aStart, int aEnd)
  {
    // The counter restarts for each segment, so each prefix numbers its steps independently.
    int stepNum = 0;
    for (int i = aStart; i < aEnd; ++i)
    {
      ActivityAssemblerStepContext stepCtx = aStepsList.get(i);
      // Entries marked as having a parent step are skipped without using a number. They are named
      // when their parent's children are named.
      if (stepCtx.mHasParentStep)
        continue;

      // The pre-increment makes the first step in a segment 1, not 0.
      String childPrefix = aPrefix + String.valueOf(++stepNum);

      stepCtx.mStepName = childPrefix;

      // Prepare and expand any nested children that may exist (if any) for this step.
      //
      if (stepCtx.mHasNestedSteps && stepCtx.mNestedChildren != null)
      {
        // A non-null parent name sends the children to the superclass naming, with this step's
        // name as their base.
        assignStepNames(stepCtx.mNestedChildren, childPrefix);

        // Make all nested parent steps having a '.0' suffix to reduce confusion.
        //
        stepCtx.mStepName = StringUtils.concat(0, stepCtx.mStepName, ".0").intern();
      }
    }
  }

  @Override
  protected void flattenNestedSteps(ClipboardProperty aTheSteps, List aStepsContext, boolean aIsNested,
      ActivityAssemblerStepContext aParentCtx)
  {
    if (aParentCtx == null)
    {
      // Pre steps come from the definition's pyPreSteps, main steps from the supplied property,
      // and post steps from pyPostSteps. All three are flattened as top-level, with no parent.
      super.flattenNestedSteps(mActivityDefinition.getProperty("pyPreSteps"), aStepsContext, false, null);
      // The list size is taken after each segment so that the bounds mark where that segment
      // stops.
      mPreEnd = aStepsContext.size();
      super.flattenNestedSteps(aTheSteps, aStepsContext, false, null);
      mMainEnd = aStepsContext.size();
      super.flattenNestedSteps(mActivityDefinition.getProperty("pyPostSteps"), aStepsContext, false, null);
    }
    else
      super.flattenNestedSteps(aTheSteps, aStepsContext, aIsNested, aParentCtx);
  }

  @Override
  public void initializeNewDefinition(ClipboardPage aDefinition, int aCircumCount)
  {
    // The superclass initialization runs first; this override only adds the page-name check.
    super.initializeNewDefinition(aDefinition, aCircumCount);
    ClipboardProperty pagesAndClasses = aDefinition.getIfPresent("pyPagesAndClasses");
    if (pagesAndClasses != null)
    {
      Iterator li = pagesAndClasses.iterator();

      while (li.hasNext())
      {
        ClipboardPage thisPage = ((ClipboardProperty) li.next()).getPageValue();
        String thisName = thisPage.getString("pyPagesAndClassesPage");
        String useName = thisName.trim();

        // Names are trimmed before the check, so " .Foo" is caught and a blank name is ignored.
        // The problem is recorded as a message on the definition rather than thrown.
        if (useName.length() > 0 && (useName.charAt(0) == '.'))
        {
          aDefinition.addMessage("Collection pages and classes cannot have a page name starting with '.' please specify a page name".concat(" or start with 'Primary.' if you are using the primary page."));
        }
      }
    }

  };
}
