/*
 * Mutable record of how rule candidates were found: whether they were all defined on one class,
 * and one circumstance, held as a name plus a type of NONE, PROPERTY or TEMPLATE. Within this
 * class the single-class flag starts true and can only be cleared, and each setter given a
 * non-null name replaces any earlier circumstance of either kind, so the last such call wins.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

public class RuleResolutionStatistics
{
    private static final String VERSION = ModuleVersion.register("$Id: RuleResolutionStatistics.java 66951 2013-08-27 15:48:27Z UserCharlie $");

    public static enum CircumstanceType { NONE, PROPERTY, TEMPLATE };

    protected boolean mWereCandidatesDefinedOnSingleClass = true;
    /**
     * Name and type are always changed together by the setters, so the name belongs to whichever
     * type was set last; before any setter they are null and NONE.
     */
    protected String mCircumstanceName = null;
    protected CircumstanceType mCircumstanceType = CircumstanceType.NONE;

    public boolean wereCandidatesDefinedOnSingleClass()
    {
        return mWereCandidatesDefinedOnSingleClass;
    }

    public void setMultipleDefinedOnClasses()
    {
        mWereCandidatesDefinedOnSingleClass = false;
    }
    
    public boolean hasAnyWithTemplateCircumstance()
    {
        return mCircumstanceType == CircumstanceType.TEMPLATE;
    }
    
    public boolean hasAnyWithPropertyCircumstance()
    {
        return mCircumstanceType == CircumstanceType.PROPERTY;
    }

    /**
     * Returns the enum constant's name, for example "NONE" before any circumstance has been set.
     */
    public String getCircumstanceType()
    {
        return mCircumstanceType.toString();
    }

    public void setCircumstanceTemplateName(String aTemplateName)
    {
        // A null name is ignored and leaves the earlier name and type in place.
        if (aTemplateName != null)
        {
            mCircumstanceName = aTemplateName;
            mCircumstanceType = CircumstanceType.TEMPLATE;
        }
    }

    public void setCircumstancePropertyName(String aPropertyName)
    {
        if (aPropertyName != null)
        {
            mCircumstanceName = aPropertyName;
            mCircumstanceType = CircumstanceType.PROPERTY;
        }
    }
    
    private String getCircumstanceName()
    {
        return mCircumstanceName;
    }

    /**
     * Both getters return the same stored name without checking the type; after
     * setCircumstancePropertyName("x"), getTemplateName() also returns "x", so callers test
     * hasAnyWithTemplateCircumstance or hasAnyWithPropertyCircumstance first.
     */
    public String getTemplateName()
    {
        return getCircumstanceName();
    }

    public String getPropertyName()
    {
        return getCircumstanceName();
    }

}
