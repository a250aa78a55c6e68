/*
 * Maps each rule-resolution column to its property name and derives three views from that set: a
 * comma-separated select list, the names a caller's set lacks, and a list page with one field
 * entry per column. Every derivation starts from getPropertySetForRuleResolution, which drops
 * CLASSNAME when hasClassName is false. Select lists are built once per hasClassName value and
 * cached in static fields.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public enum RuleResolutionProperties
{
    INSKEY("pzInsKey"),
    RULESTARTS("pyRuleStarts"),
    RULESET("pyRuleSet"),
    RULESETVERSION("pyRuleSetVersion"),
    CLASSNAME("pyClassName"),
    RULEAVAILABLE("pyRuleAvailable"),
    RULEENDS("pyRuleEnds"),
    CIRCUMSTANCEPROP("pyCircumstanceProp"),
    CIRCUMSTANCEVAL("pyCircumstanceVal"),
    CIRCUMSTANCEDATEPROP("pyCircumstanceDateProp"),
    CIRCUMSTANCEDATE("pyCircumstanceDate"),
    BASERULE("pyBaseRule"),
    CIRCUMSTANCETYPE("pyCircumstanceType"),
    DATECIRCUMSTANCESORT("pySortDateCircumWithinRSMajor");

    private static final String VERSION = ModuleVersion.register("$Id: RuleResolutionProperties.java 182112 2016-03-16 14:15:05Z asmith $");

    /**
     * The property name string that toString returns; every list, page and set below is built from
     * it.
     */
    private String mPropertyName;

    private RuleResolutionProperties(String aPropertyName)
    {
        mPropertyName = aPropertyName;
    }

    @Override
    public String toString()
    {
        return mPropertyName;
    }

    private static String mClassInheritanceSelectList = null;
    private static String mNonClassInheritanceSelectList = null;

    public static String getSelectListForRuleResolutionQuery(
            boolean hasClassName, boolean hasCircumstanceType, boolean hasDateCircumstanceSortFlag)
    {
        // The cached string is fixed by the flags of the first call for that hasClassName value;
        // later calls return it whatever their other two flags are.
        if (hasClassName)
        {
            if (mClassInheritanceSelectList == null)
            {
                mClassInheritanceSelectList =
                        buildSelectList(getPropertySetForRuleResolution(hasClassName),
                                hasCircumstanceType, hasDateCircumstanceSortFlag);
            }

            return mClassInheritanceSelectList;
        }

        if (mNonClassInheritanceSelectList == null)
        {
            mNonClassInheritanceSelectList =
                    buildSelectList(getPropertySetForRuleResolution(hasClassName),
                            hasCircumstanceType, hasDateCircumstanceSortFlag);
        }

        return mNonClassInheritanceSelectList;
    }

    public static EnumSet<RuleResolutionProperties> getPropertySetForRuleResolution(boolean hasClassName)
    {
        // EnumSet.allOf builds a new set on each call, so removing CLASSNAME here never alters
        // another caller's set. Iteration follows declaration order, so select lists and pages
        // list columns in the order the constants are declared.
        EnumSet<RuleResolutionProperties> theSet = EnumSet.allOf(RuleResolutionProperties.class);
        if(!hasClassName)
            theSet.remove(CLASSNAME);
        return theSet;
    }

    public static Set<String> allNotOnList(Set<String> aStringList, boolean hasClassName, boolean hasCircumstanceType)
    {
        Set<String> strPropertiesForRuleResolution = new HashSet<String>();
        EnumSet<RuleResolutionProperties> propertiesForRuleResolution = getPropertySetForRuleResolution(hasClassName);

        for(RuleResolutionProperties property : propertiesForRuleResolution)
            strPropertiesForRuleResolution.add(property.toString());

        // A null list counts as holding nothing, so all names are returned. Example: hasClassName
        // false and a list holding only pzInsKey gives 14 - 1 (CLASSNAME) - 1 = 12 names.
        if (aStringList != null)
            strPropertiesForRuleResolution.removeAll(aStringList);

        return strPropertiesForRuleResolution;
    }

    public static ClipboardPage getRuleObjListPageWithAllProperties(boolean hasClassName, boolean hasCircumstanceType) 
    {
		// The page and each field page come from the factory and are handed to the caller, who
		// then owns them.
		ClipboardPage aListPage = ClipboardPageFactoryImpl.acquire();
		aListPage.putString("pxObjClass", "Rule-Obj-List");
		ClipboardProperty listProperties = aListPage.getProperty("pyLines");
        EnumSet<RuleResolutionProperties> allProperties = getPropertySetForRuleResolution(hasClassName);
        
		for(RuleResolutionProperties property : allProperties)
		{
			ClipboardPage listFieldPage = ClipboardPageFactoryImpl.acquire();
			listFieldPage.putString("pxObjClass", "Embed-ListFields");
			listFieldPage.putString("pyLinesFieldName", property.toString());
			listProperties.add(listFieldPage);            
		}
		return aListPage;
    }

    //==============================================================================================================================================
    private static String buildSelectList(EnumSet<RuleResolutionProperties> aSelectableProperties, 
            boolean hasCircumstanceType, boolean hasDateCircumstanceSortFlag)
    {
        StringBuilder selectList = StringBuilderFactory.acquire(256);
        
        try
        {
            for (RuleResolutionProperties property : aSelectableProperties)
                selectList.append(property.toString()).append(',');
            // Overwrites the trailing comma with a space, so the list ends in
            // "pySortDateCircumWithinRSMajor ". The sets passed here hold at least 13 members, so
            // the builder is never empty at this point.
            selectList.setCharAt(selectList.length()-1, ' '); // the last comma is not needed.
			
            return selectList.toString();
        }
        finally
        {
            // The builder goes back to the factory even if appending throws; the result string is
            // taken before this runs.
            StringBuilderFactory.release(selectList);
        }
    }
}
