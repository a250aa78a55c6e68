package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

/**
 * Orders rule candidates best-first: a negative result means rule1 should be chosen over rule2.
 * The checks run in priority order, override rulesets first, then class distance, then ruleset
 * order, then circumstance fields, and the first check that decides returns.
 */
class RuleResolutionFieldComparator implements Comparator<RuleCandidate>
{
    private static final String VERSION = ModuleVersion.register("$Id: RuleResolutionFieldComparator.java 183948 2016-03-28 08:56:19Z jdoe $");
    //attributes
	private static final Hashtable gCache = new Hashtable();
    
	/**
	 * This enum controls whether Circumstance Date properties are sorted in 
	 * RSV order, or only the subset of the Rule Set Versions in a particular
	 * major version of a rule set.
	 */
    public enum DateCircumstanceOrdering
	{
    	SORT_WITHIN_MAJOR_RULESET_VERSION,
    	SORT_IN_STRICT_RULESET_VERSION_ORDER
	}

	/**
	 * This enum controls whether base rules are treated as rules that either
	 * always sort to the bottom of all circumstanced rules at the same levels
	 * in the rulesets, or if circumstanced rules simply hide their base rules.
	 */
    public enum BaseRuleOrdering
	{
    	SORT_AFTER_CIRCUMSTANCED_RULES,
		SORT_IN_STRICT_RULESET_VERSION_ORDER
	}
    
	/**
	 * Result of comparing two rule candidates, convertible to a comparator value.
	 */
	public enum RuleCompareResult
	{
		RULE1_IS_BETTER_THAN_RULE2(-1), 
		RULE1_AND_RULE2_ARE_EQUIVALENT(0), 
		RULE2_IS_BETTER_THAN_RULE1(+1);

		private	final int compareResult;
		RuleCompareResult(int aCompareConstant)
		{
			compareResult = aCompareConstant;
		}
		public int intValue()
		{
			return compareResult;
		}
	}
    
	/**
	 * Default date for date-range rules.
	 */
	private static Date mDefaultDateForDateRangeRules = PRDateFormat.parseAsDateTime(null,
			null, null, "99991212T050000.000 GMT");

    //==============================================================================================================================================
	
	protected RulesetList mRuleSetList;
    protected ClassDefinition mDefinedOnClass;
    protected DateCircumstanceOrdering mDateCircumstanceOrder;
    protected BaseRuleOrdering mBaseRuleOrder;
	
    RuleResolutionFieldComparator(ClassDefinition aDefinedOnClass, RulesetList aRuleSetList, 
    			DateCircumstanceOrdering aDateCircumstanceOrder, BaseRuleOrdering aBaseRuleOrder)
    {
		mRuleSetList = aRuleSetList;      
		mDefinedOnClass = aDefinedOnClass;
		mDateCircumstanceOrder = aDateCircumstanceOrder;
		mBaseRuleOrder = aBaseRuleOrder;
    }

	protected RuleResolutionFieldComparator()
	{
	}

    //==============================================================================================================================================
	/**
	 * Allows circumstanced date property rules sorting to be restricted to the
	 * rules within a single Rule Set Version of a major version.
	 * When false, this mimics RulesetVersion ordering date-circumstanced rules.
	 */
	public void setSortDateCircumstancesWithinMajorVersion(boolean value)
	{ 
		if ( value )
			this.mDateCircumstanceOrder = DateCircumstanceOrdering.SORT_WITHIN_MAJOR_RULESET_VERSION; 
		else
			this.mDateCircumstanceOrder = DateCircumstanceOrdering.SORT_IN_STRICT_RULESET_VERSION_ORDER; 
	}
	
	/**
	 * Allows base rules to be sorted closer to circumstanced rules concatenated from
	 * the same ruleset.
	 * 
	 * When false, this causes base rules to always be sorted below all circumstanced
	 * rules.
	 */
	public void setSortBaseRulesAsHidingRules(boolean value)
	{ 
		if ( value )
			this.mBaseRuleOrder = BaseRuleOrdering.SORT_IN_STRICT_RULESET_VERSION_ORDER; 
		else
			this.mBaseRuleOrder = BaseRuleOrdering.SORT_AFTER_CIRCUMSTANCED_RULES; 
	}
    
	/**
	 * Use the compareRuleResolutionFields method, but translate the result to
	 * an integer.
	 */
	public int compare(RuleCandidate rule1, RuleCandidate rule2)
    {
		return compareRuleResolutionFields(rule1, rule2).intValue();
    }
    
    /**
     * Each step returns as soon as it decides, so moving a step changes which criterion dominates.
     * When ruleset types are supported, an override ruleset beats a non-override one before class
     * distance is even looked at.
     */
    protected RuleCompareResult compareRuleResolutionFields(RuleCandidate rule1, RuleCandidate rule2)
    {
        if (mRuleSetList.supportsRulesetTypes())
        {
            if (rule1.getRuleset().isTypeOverride() &&
                    !rule2.getRuleset().isTypeOverride())
            {
                return RuleCompareResult.RULE1_IS_BETTER_THAN_RULE2;
            }
            else if (rule2.getRuleset().isTypeOverride() &&
                     !rule1.getRuleset().isTypeOverride())
            {
                return RuleCompareResult.RULE2_IS_BETTER_THAN_RULE1;
            }
        }

        // Class distance applies only when a target class was given and both candidates report
        // different non-null classes. The rule whose class is nearer to the target wins, and equal
        // distances fall through to ruleset order.
        if (mDefinedOnClass != null)
        {
            ClassDefinition rule1DefinedOnClass = rule1.getObjectClass();
            ClassDefinition rule2DefinedOnClass = rule2.getObjectClass();
            if ((rule1DefinedOnClass != null) && (rule2DefinedOnClass != null) &&
                    !rule1DefinedOnClass.equals(rule2DefinedOnClass))
            {
                int rule1distance = DataProviderBridge.get().getClassMap().getRelationshipDistance(rule1DefinedOnClass.getName(), mDefinedOnClass.getName());
                int rule2distance = DataProviderBridge.get().getClassMap().getRelationshipDistance(rule2DefinedOnClass.getName(), mDefinedOnClass.getName());

                if (rule1distance > rule2distance)
                {
                    return RuleCompareResult.RULE2_IS_BETTER_THAN_RULE1;
                }
                else if (rule1distance < rule2distance)
                {
                    return RuleCompareResult.RULE1_IS_BETTER_THAN_RULE2;
                }
            }
        }

        // A positive ruleset comparison means rule1's ruleset ranks higher and wins, as the branch
        // below shows.
        int ruleSetComparison = mRuleSetList.compare(rule1.getRuleset(), rule2.getRuleset());

        if (ruleSetComparison != 0)
        {
			// Cases 1 to 3 apply only when both rules share ruleset name and major version.
			// Otherwise the plain ruleset order decides.
			if (compareRuleSetNameAndMajorVersion(rule1, rule2))
			{
			    // Case 1: handle the case where a rule is deleted in a later point release.
			    if (rule1.isDeletingRule() && isDeletingRuleDefinedOnHigherMinorOrPatchRevisionNumber(rule1, rule2))
			        return compareCircumstanceFields(rule1, rule2);
			    // A deleting rule from a higher minor or patch version of the same major version
			    // is compared by circumstance fields only, so it can outrank the rule it deletes
			    // even though it sits in a different version.
			    if (rule2.isDeletingRule() && isDeletingRuleDefinedOnHigherMinorOrPatchRevisionNumber(rule2, rule1))
			        return compareCircumstanceFields(rule1, rule2);

			    // Case 2. When base rules sort after circumstanced rules, a circumstanced
				// rule beats a base rule within the same ruleset major version.
				if (rule1.isQualified() && !rule2.isQualified() && this.mBaseRuleOrder == BaseRuleOrdering.SORT_AFTER_CIRCUMSTANCED_RULES)
				{
				    return RuleCompareResult.RULE1_IS_BETTER_THAN_RULE2;
				}
				else if (rule2.isQualified() && !rule1.isQualified() && this.mBaseRuleOrder == BaseRuleOrdering.SORT_AFTER_CIRCUMSTANCED_RULES)
				{
				    return RuleCompareResult.RULE2_IS_BETTER_THAN_RULE1;
				}

				// Case 3. Property-circumstanced rules beat rules circumstanced only by date.
                else if(rule1.hasPropertyCircumstance() && rule2.hasDateCircumstance () && !rule2.hasPropertyCircumstance())
                {
                    return RuleCompareResult.RULE1_IS_BETTER_THAN_RULE2;
                }
                else if(rule2.hasPropertyCircumstance() && rule1.hasDateCircumstance () && !rule1.hasPropertyCircumstance())
                {
                    return RuleCompareResult.RULE2_IS_BETTER_THAN_RULE1;
                }
                else if (this.mDateCircumstanceOrder == DateCircumstanceOrdering.SORT_WITHIN_MAJOR_RULESET_VERSION &&
                          rule1.hasDateCircumstance() && !rule1.hasPropertyCircumstance() &&
					      rule2.hasDateCircumstance() && !rule2.hasPropertyCircumstance())
				{
                    // If the date circumstances are equal, fall through to ruleset order rather
                    // than returning equivalent, so two rulesets never compare as equal here.
                    RuleCompareResult circumstanceFieldComparison = compareCircumstanceFields(rule1, rule2);
                    if (circumstanceFieldComparison != RuleCompareResult.RULE1_AND_RULE2_ARE_EQUIVALENT)
                    {
                        return circumstanceFieldComparison;
                    }
				}
			}
			// Reached when no case above decided within the same major version, or when the major
			// versions differ.
			if (ruleSetComparison > 0)
				return RuleCompareResult.RULE1_IS_BETTER_THAN_RULE2;
			else
				return RuleCompareResult.RULE2_IS_BETTER_THAN_RULE1;
		}      
        else
        {
            return compareCircumstanceFields(rule1, rule2);
        }
    }

    /**
     * Compares circumstance fields alone, ignoring ruleset and class. It is static so
     * isRuleShouldBeDeleted can reuse it. Property and value are both treated as present when
     * either is non-null, so a rule with only one of them set reaches the comparison below with a
     * null; a missing property or value ranks below a present one.
     */
    protected static RuleCompareResult compareCircumstanceFields(RuleCandidate rule1, RuleCandidate rule2) 
    {

    //an instance of this class defines the general ordering of rules with the same rule set
    //the sort order, from the "best" rule to the "worst", is as follows:

    //1. circumstanced w/ prop circumstance, value and datePropertyName
    //2. circumstanced w/ prop circumstance, value and no datePropertyName
    //3. circumstanced w/ prop circumstance and no prop circumstance value
    //4. circumstanced w/ date circumstance, date (sort properties by propertyname in descending sort order, values by comparison in descending sort order, dates by value with latest dates first)
    //5. circumstanced w/ date circumstance but no date
    //6. not circumstanced

        //get circumstance property names
        String ruleCircumstanceProperty1 = rule1.getCircumstanceProperty();
        String ruleCircumstanceProperty2 = rule2.getCircumstanceProperty();

        //get circumstance values
        String ruleCircumstanceValue1 = rule1.getCircumstanceVal();
        String ruleCircumstanceValue2 = rule2.getCircumstanceVal();
        
        if(ruleCircumstanceProperty1 == null && ruleCircumstanceValue1 == null)
        {
            if(ruleCircumstanceProperty2 != null || ruleCircumstanceValue2 != null)
            {
                //rule 2 comes before rule1
                return RuleCompareResult.RULE2_IS_BETTER_THAN_RULE1;
            }
        }
        else if(ruleCircumstanceProperty2 == null && ruleCircumstanceValue2 == null)
        {
            //rule1 comes before rule2
            return RuleCompareResult.RULE1_IS_BETTER_THAN_RULE2;
        }
        else
        {
            // Descending order: for the same property, value "B" beats "A". Values are compared
            // only when the property names match.
            int comparison = 0;
            // A rule with a circumstance value is placed above one with the property alone.
            if(ruleCircumstanceProperty1 == null ? ruleCircumstanceProperty2 == null : ruleCircumstanceProperty1.equals(ruleCircumstanceProperty2))
                comparison = ruleCircumstanceValue1 == null ? (ruleCircumstanceValue2 == null ? 0 : 1) :
                             (ruleCircumstanceValue2 == null ? -1 : ruleCircumstanceValue2.compareTo(ruleCircumstanceValue1));
            else
                comparison = ruleCircumstanceProperty1 == null ? 1 :
                             (ruleCircumstanceProperty2 == null ? -1 : ruleCircumstanceProperty2.compareTo(ruleCircumstanceProperty1));
            if(comparison != 0)
            {
                if(comparison > 0)
                    return RuleCompareResult.RULE2_IS_BETTER_THAN_RULE1;
                else
                    return RuleCompareResult.RULE1_IS_BETTER_THAN_RULE2;
            }
        }

        //get circumstance date property names
        String ruleDateCircumstanceProperty1 = rule1.getCircumstanceDateProperty();
        String ruleDateCircumstanceProperty2 = rule2.getCircumstanceDateProperty();        

        //if either datePropertyName is null, skip the name comparison
        if(ruleDateCircumstanceProperty1 != null && ruleDateCircumstanceProperty2 != null && !ruleDateCircumstanceProperty1.equals(ruleDateCircumstanceProperty2))
        {
            // sort based on property name, in descending order
            int comparison = ruleDateCircumstanceProperty2.compareTo(ruleDateCircumstanceProperty1);
            if(comparison != 0)
            {
                if(comparison > 0)
                    return RuleCompareResult.RULE2_IS_BETTER_THAN_RULE1;
                else
                    return RuleCompareResult.RULE1_IS_BETTER_THAN_RULE2;
            }
        }

        //if we get here, then either ruleDateCircumstanceProperty1 or ruleDateCircumstanceProperty2 is null, or both are equal

        //get circumstance property values
        Date rule1CircumstanceDate = ruleDateCircumstanceProperty1 == null ? null : rule1.getCircumstanceDate();
        Date rule2CircumstanceDate = ruleDateCircumstanceProperty2 == null ? null : rule2.getCircumstanceDate();      
        
        if(rule1CircumstanceDate == null)
        {
            if(rule2CircumstanceDate != null)
            {
                //rule 2 comes before rule1
                return RuleCompareResult.RULE2_IS_BETTER_THAN_RULE1;
            }
        }
        else
        {
            if(rule2CircumstanceDate == null)
            {
                //rule1 comes before rule2
                return RuleCompareResult.RULE1_IS_BETTER_THAN_RULE2;
            }

            // Later circumstance dates win, so the newest date-circumstanced rule sorts first.
            int comparison = rule1CircumstanceDate.compareTo(rule2CircumstanceDate);
            if(comparison < 0) // rule2's date is later than rule1's... rule2 comes first
            {
                return RuleCompareResult.RULE2_IS_BETTER_THAN_RULE1;
            }
            else if(comparison > 0) // inverse of above
            {
                return RuleCompareResult.RULE1_IS_BETTER_THAN_RULE2;
            }
        }
        //ok, if we get down here, we are either dealing with the exact same date, or both are equally null.

        return compareStartDateAndEndDateForCircumstancedRules(rule1, rule2);
	}

    //if the two rules are exactly the same before this point, i.e, they are either equally not circumstanced,
    //or the same exact date circumstanced rules, we have to differentiate them by their endDate
    //the rule1 will win if he has an endDate, and rule1's endDate and rule2's endDate are not equal
    // and rule1's endDate is less than the rule2's endDate
    private static RuleCompareResult compareStartDateAndEndDateForCircumstancedRules(RuleCandidate rule1, RuleCandidate rule2) 
    {
        //get endDates.
        Date rule1EndDate = rule1.getEndDate();
        Date rule2EndDate = rule2.getEndDate();
        
        if(rule1EndDate == null)
        {
            if(rule2EndDate != null)
            {
                //rule 2 comes before rule1
                return RuleCompareResult.RULE2_IS_BETTER_THAN_RULE1;
            }
        }
        else
        {
            if(rule2EndDate == null)
            {
                //rule1 comes before rule2
                return RuleCompareResult.RULE1_IS_BETTER_THAN_RULE2;
            }

            // For end dates the earlier one wins, which is the opposite direction from the
            // circumstance and start date comparisons.
            int comparison = rule1EndDate.compareTo(rule2EndDate);
            if(comparison < 0) // rule1's endDate is earlier than rule2's... rule1 comes first
            {
                return RuleCompareResult.RULE1_IS_BETTER_THAN_RULE2;
            }
            else if (comparison > 0)
            {
                return RuleCompareResult.RULE2_IS_BETTER_THAN_RULE1;
            }
        }
        
        //ok, if we get down here, we dealing with the exact same endDate or both are equally null.

        //get startDates
        Date rule1StartDate = rule1.getStartDate();
        Date rule2StartDate = rule2.getStartDate();
        
        if(rule1StartDate == null)
        {
            if(rule2StartDate != null)
            {
                //rule2 comes before rule1
                return RuleCompareResult.RULE2_IS_BETTER_THAN_RULE1;
            }
        }
        else
        {
            if(rule2StartDate == null)
            {
                //rule1 comes before rule2
                return RuleCompareResult.RULE1_IS_BETTER_THAN_RULE2;
            }

            int comparison = rule1StartDate.compareTo(rule2StartDate);
            if(comparison < 0) // rule2's startDate is later than rule1's... rule2 comes first
            {
                return RuleCompareResult.RULE2_IS_BETTER_THAN_RULE1;
            }
            else if(comparison > 0) // inverse of above
            {
                return RuleCompareResult.RULE1_IS_BETTER_THAN_RULE2;
            }
        }
        //ok, if we get down here, the rules the exact same endDate and startDate (or both are equally null). 
        return RuleCompareResult.RULE1_AND_RULE2_ARE_EQUIVALENT;
    }
    
    /**
     * True when both rulesets share name and major version. The local variable names do not limit
     * which rules may be passed.
     */
    private boolean compareRuleSetNameAndMajorVersion(RuleCandidate rule1, RuleCandidate rule2)
    {
		RuleSetSpecification qualifiedRuleRuleSet = rule1.getRuleset();
		RuleSetSpecification hidingRuleRuleSet = rule2.getRuleset();
        return qualifiedRuleRuleSet.compareNameAndMajorVersion(hidingRuleRuleSet);
    }

    /**
     * Requires the same ruleset name and major version, with the deleting rule's ruleset strictly
     * greater, so a deletion at the same version does not count.
     */
    static boolean isDeletingRuleDefinedOnHigherMinorOrPatchRevisionNumber(RuleCandidate deletingRule, RuleCandidate deletableCandidate){
        RuleSetSpecification deletingRuleRuleSet = deletingRule.getRuleset();
        RuleSetSpecification deletableCandidateRuleRuleSet = deletableCandidate.getRuleset();
        return deletingRuleRuleSet.compareNameAndMajorVersion(deletableCandidateRuleRuleSet) &&
                (deletingRuleRuleSet.compareTo(deletableCandidateRuleRuleSet) > 0);
    }

    /**
     * Like the deleting check, but uses >= so the candidate's version may equal the withdrawn
     * rule's version.
     */
    static boolean isWithdrawnRuleDefinedOnTheSameOrLowerRulesetVersion(RuleCandidate rule, RuleCandidate withdrawnRule){
        RuleSetSpecification candidateRuleRuleSet = rule.getRuleset();
        RuleSetSpecification withdrawnRuleRuleSet = withdrawnRule.getRuleset();
        return candidateRuleRuleSet.compareNameAndMajorVersion(withdrawnRuleRuleSet) &&
                (candidateRuleRuleSet.compareTo(withdrawnRuleRuleSet) >= 0);
    }

    /**
     * @param   withdrawnRule       - withdrawn rule under consideration
     * @param   rule2               - the second possible resolution
     * @return  true/false
     * indicates if rule2 is deleted by the withdrawn rule
     */
    public static boolean isRuleShouldBeDeleted(RuleCandidate withdrawnRule, RuleCandidate rule2)
    {
        boolean shouldBeDeleted = false;
        if(
                RuleResolutionFieldComparator.isDeletingRuleDefinedOnHigherMinorOrPatchRevisionNumber(withdrawnRule, rule2) &&
                        RuleResolutionFieldComparator.compareCircumstanceFields(withdrawnRule, rule2) == RuleCompareResult.RULE1_AND_RULE2_ARE_EQUIVALENT)
        {
            shouldBeDeleted = true;
        }
        return shouldBeDeleted;
    }

}
