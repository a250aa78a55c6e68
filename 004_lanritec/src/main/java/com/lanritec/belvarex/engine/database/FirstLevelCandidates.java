package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.util.RulesetList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class is a subclass of RuleResolutionCandidates. Here we apply the
 * implementation-specific rules to determine which rules can actually be
 * returned:&nbsp; they must be "available" and in a ruleset that is in our
 * target ruleset list, and so forth.
 *
 */

class FirstLevelCandidates extends RuleResolutionCandidates
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: FirstLevelCandidates.java,v 1.16 2006/09/22 15:06:06 asmith Exp $");
  static Class firstLevelCandidatesClass;
  private static final LogHelper oLog = new LogHelper(firstLevelCandidatesClass == null ? (firstLevelCandidatesClass = classForName("com.lanritec.belvarex.engine.database.FirstLevelCandidates")) : firstLevelCandidatesClass);

  private final SortedSet mCandidateList; // includes all Rules, but select only
  // the first level likely candidates
  private final ClassDefinition mInstanceClass;
  private final String mInstanceName;
  private final ClassDefinitionImpl mObjectClass;
  private final RulesetList mRuleSetList;
  private final Collection        mExcludedHandleSet;

  private ClassDefinition    mLastClassEncountered = null;
  private String             mCircumstanceProperty = null;
  private String             mCircumstanceDateProperty = null;
  private boolean            mSingleClassEncountered = true;

  /**
   * Class constructor.
   *
   * @param aRuleSetList : an ordered list of ruleset acceptable to an instance
   * @param aObjectClass : criteria value that is acceptable to an instance
   */
  FirstLevelCandidates(
    ClassDefinition aInstanceClass,
    String          aInstanceName,
    RulesetList     aRuleSetList,
    ClassDefinition aObjectClass,
    Collection      aExcludedHandleSet
  )
  {
    mInstanceClass = aInstanceClass;
    mInstanceName = aInstanceName;
    mCandidateList = new TreeSet(RuleCandidateComparator.getInstance(aObjectClass,aRuleSetList)); // sort
    // it
    // as
    // we
    // go
    mObjectClass = (ClassDefinitionImpl)aObjectClass;
    mRuleSetList = aRuleSetList;
    mExcludedHandleSet = aExcludedHandleSet;
  }

  /**
   * Make a first-order HARD test to see if this rule is even eligible.&nbsp;
   * Add it to the list of likely candidates if it makes it through the cuts.
   *
   * @param aInstance
   */
  void consider(
    RuleCandidate aInstance
  ) throws
    DatabaseException
  {

    // Check for a valid availability choice

    String instanceAvailability = aInstance.getAvailability();
    // A null availability is treated the same as "No", and the candidate is dropped.
    if((instanceAvailability == null) || (instanceAvailability.equals("No")))
    {
      // not a viable target -- ignore and continue
      if(oLog.isDebugEnabled())
      {
        oLog.debug("\t... discarded on Availibility: " + aInstance);
      }
      return;
    }

    // Should it be excluded from consideration?

    if(mExcludedHandleSet != null && mExcludedHandleSet.contains(aInstance.getHandle()))
    {
      return;
    }

    // Check for proper ruleset coverage

    RuleSet ruleset = aInstance.getRuleset();
    if (!mRuleSetList.isRulesetInList(ruleset))
    {
      // not in the allowed ruleset list -- ignore and continue
      if(oLog.isDebugEnabled())
      {
        oLog.debug("\t... discarded on Ruleset: " + aInstance);
      }
      return;
    }

    // Let's deal with the Object Class

    if(aInstance.getInstanceClass().usesInheritance())
    {
      ClassDefinitionImpl thisVersionObjectClass = (ClassDefinitionImpl)aInstance.getObjectClass();

      if(thisVersionObjectClass == null)
      {
        // We cannot select this instance;  lose the certainty attribute
        mSingleClassEncountered = false;
        // not a viable target -- ignore it;  continue the search
        if(oLog.isDebugEnabled())
        {
          oLog.debug("\t... discarded on unknown object class: " + aInstance);
        }
        return;
      }

      // A candidate is kept only if its object class is the target class or one of its ancestors.
      // Any rejection here clears mSingleClassEncountered, which getStats then reports.
      if(!thisVersionObjectClass.equals(mObjectClass)
         && !thisVersionObjectClass.isAncestorOf(mObjectClass))
      {
        mSingleClassEncountered = false;
        // not a viable target -- ignore it;  continue the search
        if(oLog.isDebugEnabled())
        {
          oLog.debug("\t... discarded on unrelated object class: " + aInstance);
        }
        return;
      }

      // We have a qualifier, so here is a good place to do that edit

      checkCircumstanceProperties(aInstance);

      if(mLastClassEncountered != null)
      {
        // Compared with the class of the last candidate added, not the first. A change between any
        // two accepted candidates clears the single-class flag.
        if(!mLastClassEncountered.equals(thisVersionObjectClass))
        {
          // We cannot select this instance;  lose the certainty attribute
          mSingleClassEncountered = false;
        }
      }
    }

    add(aInstance);
  }

  private void add(RuleCandidate aCandidate) throws DatabaseException
  {
    mCandidateList.add(aCandidate);
    // For a candidate without inheritance this may record a null class. The next inheriting
    // candidate then skips the comparison above.
    mLastClassEncountered = aCandidate.getObjectClass();
  }

  /**
   * @return A sorted set of candidate Rules with the default and qualifiers
   *         sorted by class ancestry
   */
  public Collection getCandidates()
  {
    // return some kind of read-only collection here
    return Collections.unmodifiableSortedSet(mCandidateList);

  }

  /**
   * The rules after the default are compared to the default rule. If they are
   * found to be 1) lower priority (later in the TreeSet because of exception
   * specificity), or 2) different ruleset or qualifier class, then they are not
   * eligible to be called (regardless of any tie criteria) and should be
   * removed from the collection.
   */
  void truncateAfterDefault()
  {
    RuleCandidate defaultCandidate = null;

    Iterator candidateIter = mCandidateList.iterator();
    // Walks in comparator order to the first unqualified (default) candidate. Every qualified
    // candidate before it is kept.
    while (candidateIter.hasNext() && (defaultCandidate == null))
    {
      // Move to default
      RuleCandidate candidate = (RuleCandidate) candidateIter.next();
      if (!candidate.isQualified())
      {
        defaultCandidate = candidate;
      }
    }

    // Now cycle to first non-matching ruleset & qualifier class or first
    // Class-Qualified rule
    while (candidateIter.hasNext())
    {
      RuleCandidate candidate = (RuleCandidate)candidateIter.next();
      // Only the first qualified candidate after the default is removed here. The loop below then
      // removes everything that follows it.
      if (candidate.isQualified()) // default always encountered first, so this
                                    // is fine.
      {
        // Found first qualified after default
        candidateIter.remove();
        break;
      }
      // Prior to encountering a qualified rule, bump lower non-qualified
      // candidate
      boolean rulesetsEqual = candidate.getRuleset().equals(defaultCandidate.getRuleset());
      // If the candidate's class is null but the default's is not, the classes
      // are treated as different.
      boolean classesEquals = ((candidate.getObjectClass() == null) && (defaultCandidate.getObjectClass() == null)) ||
                              ((candidate.getObjectClass() != null) && candidate.getObjectClass().equals(defaultCandidate.getObjectClass()));
      // The first non-default candidate with a different ruleset or class is removed, and so is
      // everything after it. Candidates that match the default are kept.
      if(!rulesetsEqual || !classesEquals)
      {
        candidateIter.remove();
        break;
      }
    }

    // Remove all remaining rules if we reached any to begin with
    while (candidateIter.hasNext())
    {
      candidateIter.next();
      candidateIter.remove();
    }
  }

  public RuleResolutionStatistics getStats()
  {
    return new RuleResolutionStatistics(mSingleClassEncountered);
  }

  // --------------------------------------------------------------------------------------

  private void checkCircumstanceProperties(RuleCandidate aCandidate)
    throws MultipleCircumstancePropertiesException
  {
    {
      String circumstanceProperty = aCandidate.getCircumstanceProperty();

      // A null value never conflicts. If the first candidate has none, the next non-null value
      // becomes the reference.
      if(mCircumstanceProperty == null)
      {
        mCircumstanceProperty = circumstanceProperty;
      }
      else
      if(circumstanceProperty != null
         && !circumstanceProperty.equals(mCircumstanceProperty))
      {
        throw MultipleCircumstancePropertiesException.createMultipleCircumstancePropertyException(mInstanceClass.getName(),
                                                                                                        mInstanceName,
                                                                                                        mCircumstanceProperty,
                                                                                                        circumstanceProperty);
      }
    }

    {
      String circumstanceDateProperty = aCandidate.getCircumstanceDateProperty();

      if(mCircumstanceDateProperty == null)
      {
        mCircumstanceDateProperty = circumstanceDateProperty;
      }
      else
      if(circumstanceDateProperty != null
         && !circumstanceDateProperty.equals(mCircumstanceDateProperty))
      {
        throw MultipleCircumstancePropertiesException.createMultipleCircumstanceDatePropertyException(mInstanceClass.getName(),
                                                                                                        mInstanceName,
                                                                                                        mCircumstanceDateProperty,
                                                                                                        circumstanceDateProperty);
      }
    }
  }
   // --------------------------------------------------------------------------------------

  /**
   * Scan all rules of list of deleted rules, attempting to find rules that match.  If so, remove them from the list.
   * @param deletingRules A list of RuleCandidates that have been deleted.
   */
     public void removeDeletedRules(ArrayList deletingRules) {

      Iterator itr;
      // The cast assumes the set was built with RuleCandidateComparator, as the constructor does.
      RuleCandidateComparator ruleComparator = (RuleCandidateComparator)mCandidateList.comparator();
      for (int deletingRuleIdx = 0; deletingRuleIdx < deletingRules.size(); deletingRuleIdx++) {
        RuleCandidate deletingRule = (RuleCandidate)deletingRules.get(deletingRuleIdx);

        // For each of the deleting rules, see if they match any rules in the candidateList
        itr = mCandidateList.iterator();
        while (itr.hasNext()) {
          RuleCandidate potentiallyDeletableRule = (RuleCandidate)itr.next();

          //Check for equivalency
          if (ruleComparator.compareRuleResolutionFields(potentiallyDeletableRule, deletingRule) == 0) {
            if (oLog.isDebugEnabled()) {
              oLog.debug("Rule candidate removed from first level candidates by Deleted rule:");
              oLog.debug("   Rule Candidate deleted: " + potentiallyDeletableRule.toString());
              oLog.debug("   Rule that deleted it: " + deletingRule.toString());
            }
            itr.remove();
          }
        }
      }

    }

  // --------------------------------------------------------------------------------------

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
