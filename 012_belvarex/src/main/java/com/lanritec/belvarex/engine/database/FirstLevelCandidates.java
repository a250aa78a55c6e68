package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.util.RulesetList;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Objects of this class holds a list of candidates that could be used to resolve a particular instance in a particular class.
 * Candidates that fail the availability, excluded handle, ruleset or class checks are discarded
 * when they are considered; the rest are kept in sorted order.
 */
class FirstLevelCandidates extends RuleResolutionCandidates
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register(
        "$Id: FirstLevelCandidates.java,v 1.14 2006/04/27 20:53:11 bwhite Exp $");

    private static final com.lanritec.belvarex.priv.LogHelper oLog =
        new com.lanritec.belvarex.priv.LogHelper(FirstLevelCandidates.class);

    private final SortedSet mCandidateList;
    
    private final ClassDefinition mInstanceClass;
    private final String mInstanceName;
    private final com.lanritec.belvarex.engine.database.ClassDefinitionImpl mObjectClass;
    private final RulesetList mRuleSetList;
    private final Collection mExcludedHandleSet;
    
    private ClassDefinition mLastClassEncountered = null;
    private String mCircumstanceProperty = null;
    private String mCircumstanceDateProperty = null;
    
    /**
     * This becomes false once candidates from more than one object class are seen, or once an
     * inheritance candidate is rejected for its class. It is reported through getStats.
     */
    private boolean mSingleClassEncountered = true;
    
    /**
     * Constructs a FirstLevelCandidates object
     * @param aInstanceClass  the class to which aInstanceName might be applied as a rule
     * @param aInstanceName   the name of the rule we are looking for in aInstanceClass
     * @param aRuleSetList    the list of rulesets in which we're looking
     * @param aObjectClass    the object class for which we are seeking rules
     * @param aExcludedHandleSet handles of candidates to skip, or null
     */
    FirstLevelCandidates(ClassDefinition aInstanceClass, String aInstanceName, RulesetList aRuleSetList, ClassDefinition aObjectClass, Collection aExcludedHandleSet)
    {
        mInstanceClass = aInstanceClass;
        mInstanceName = aInstanceName;
    	mCandidateList = new TreeSet(RuleCandidateComparator.getInstance(aObjectClass, aRuleSetList));
    	mObjectClass = (ClassDefinitionImpl) aObjectClass;
    	mRuleSetList = aRuleSetList;
        mExcludedHandleSet = aExcludedHandleSet;
    }
    
    void consider(RuleCandidate aInstance) throws DatabaseException {
        String instanceAvailability = aInstance.getAvailability();
        // A candidate with no availability is discarded, the same as one whose availability is
        // "No".
        if (instanceAvailability == null || instanceAvailability.equals("No")) {
            if (oLog.isDebugEnabled())
                oLog.debug("Discarding candidate "
                    + aInstance
                    + " because it has availability "
                    + instanceAvailability);
            return;
        }

        if (mExcludedHandleSet != null && mExcludedHandleSet.contains(aInstance.getHandle())) {
            return;
        }

        RuleSet ruleset = aInstance.getRuleset();
        if (!mRuleSetList.isRulesetInList(ruleset)) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("\t... discarding: ruleset " + ruleset + " is not in the ruleset list.");
            }
            return;
        }

        // The class and circumstance checks apply only to instance classes that use inheritance.
        // Other candidates skip straight to add.
        if (aInstance.getInstanceClass().usesInheritance()) {
            ClassDefinitionImpl thisVersionObjectClass = (ClassDefinitionImpl) aInstance.getObjectClass();
            if (null == thisVersionObjectClass) {
                mSingleClassEncountered = false;
                if (oLog.isDebugEnabled())
                    oLog.debug("Discarding candidate "
                        + aInstance
                        + " because it is defined on an unrecognized class ");
                return;
            }

            // The candidate must be defined on the object class itself or on one of its ancestors.
            if (!thisVersionObjectClass.equals(mObjectClass)
                && !thisVersionObjectClass.isAncestorOf(mObjectClass)) {
                mSingleClassEncountered = false;
                if (oLog.isDebugEnabled())
                    oLog.debug("Discarding instance "
                        + aInstance
                        + " as it is defined on unrelated class "
                        + thisVersionObjectClass.getName());
                return;
            }

            // This may throw after the earlier checks passed. In that case the candidate is not
            // added.
            checkCircumstanceProperties(aInstance);

            if (mLastClassEncountered != null && !mLastClassEncountered.equals(thisVersionObjectClass)) {
                mSingleClassEncountered = false;
            }
        }
        add(aInstance);
	}

    /**
     * Reads the candidate fully and adds it to the candidate list.
     * @param aCandidate  the candidate to be added
     * @exception DatabaseException thrown if anything goes wrong
     */
    private void add(RuleCandidate aCandidate) throws DatabaseException 
    {
        // The candidate is fully read before it goes into the sorted set. The comparator may
        // depend on the fields that readAll fills in.
        aCandidate.readAll();
        mCandidateList.add(aCandidate);
        mLastClassEncountered = aCandidate.getObjectClass();
    }

    /**
     * Retrieves the candidates collected so far.
     * @return an unmodifiable Collection of candidates, possibly empty (never null)
     */
    public Collection getCandidates() {
        return Collections.unmodifiableSortedSet(mCandidateList);
    }
    
    /**
     * Trims a candidate list to remove all candidates after the default candidate.
     */
    void truncateAfterDefault() {
        RuleCandidate defaultCandidate = null;
        Iterator candidateIter = mCandidateList.iterator();
        // Search for the default candidate
        while (candidateIter.hasNext() && defaultCandidate == null) {
            RuleCandidate candidate = (RuleCandidate) candidateIter.next();
            if (!candidate.isQualified()) {
                defaultCandidate = candidate;
            }
        }
        // Keep candidates in the same ruleset/class as the defaultCandidate; remove the first one that differs
        while (candidateIter.hasNext()) {
            RuleCandidate candidate = (RuleCandidate) candidateIter.next();
            // The first qualified candidate found after the default is removed, and the final loop
            // removes everything after it.
            if (candidate.isQualified()) {
                candidateIter.remove();
                break;
            }
            boolean rulesetsEqual = candidate.getRuleset().equals(defaultCandidate.getRuleset());
            // If only the candidate's object class is null, this calls equals on null and throws
            // NullPointerException.
            boolean classesEquals =
                ((candidate.getObjectClass() == null && defaultCandidate.getObjectClass() == null)
                    || candidate.getObjectClass().equals(defaultCandidate.getObjectClass()));
            if (rulesetsEqual && classesEquals) {
                continue;
            }
            else
            {
                candidateIter.remove();
                break;
            }
        }
        // Remove all remaining candidates.
        while (candidateIter.hasNext()) {
            candidateIter.next();
            candidateIter.remove();
        }
    }

    public RuleResolutionStatistics getStats() {
        return new RuleResolutionStatistics(mSingleClassEncountered);
    }
    
    /**
     * Checks that all candidates use the same circumstance property and the same
     * circumstance date property; an error is thrown otherwise.
     * @param aCandidate The candidate which should be compared with previous candidates.
     * @throws MultipleCircumstancePropertiesException
     *           if a different circumstance property or circumstance date property is seen.
     */
    private void checkCircumstanceProperties(RuleCandidate aCandidate) throws MultipleCircumstancePropertiesException
    {
        String circumstanceProperty = aCandidate.getCircumstanceProperty();
        // The first non-null property seen is fixed for later comparisons. A candidate with a null
        // property passes without being checked.
        if (mCircumstanceProperty == null)
        {
            mCircumstanceProperty = circumstanceProperty;
        }
        else if (circumstanceProperty != null && !circumstanceProperty.equals(mCircumstanceProperty))
        {
            throw MultipleCircumstancePropertiesException.createMultipleCircumstancePropertyException(
                    mInstanceClass.getName(), mInstanceName, mCircumstanceProperty, circumstanceProperty);
        }
        String circumstanceDateProperty = aCandidate.getCircumstanceDateProperty();
        if (mCircumstanceDateProperty == null)
        {
            mCircumstanceDateProperty = circumstanceDateProperty;
        }
        else if (circumstanceDateProperty != null && !circumstanceDateProperty.equals(mCircumstanceDateProperty))
        {
            throw MultipleCircumstancePropertiesException.createMultipleCircumstanceDatePropertyException(
                    mInstanceClass.getName(), mInstanceName, mCircumstanceDateProperty, circumstanceDateProperty);
        }
    }
    
}
