/*
 * Presents a clipboard page as a RuleCandidate. Each getter reads the page's properties afresh on
 * every call, and nothing is cached. Dates are converted through PRDateTimeUtils, classes through
 * ClassMap and rulesets through RuleSetSpecificationImpl. Missing or empty values, and lookups
 * that fail, come back as null. The exception is a circumstance date that is present but cannot be
 * parsed, which throws. toString puts the candidate's values together on one tab-separated line.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadCircumstanceDateFormat;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;

import java.util.Date;

/**
 * Rule candidate backed by a clipboard page.
 */

public final class PageRuleCandidate extends RuleCandidate
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
    public static final String VERSION =
            ModuleVersion.register("$Id: PageRuleCandidate.java,v 1.18 2006/09/22 15:06:06 devuser1 Exp $");
    private static final LogHelper oLog = new LogHelper(PageRuleCandidate.class);

    private final ClipboardPage mPage;

    public PageRuleCandidate(ClipboardPage aPage)
    {
        mPage = aPage;
    }

    public String getHandle()
    {
        // The pzInsKey handle is this candidate's identity; equals compares candidates by it
        // alone.
        return mPage.getString("pzInsKey");
    }

    public java.util.Date getStartDate()
    {
        String startDate = mPage.getStringIfPresent("pyRuleStarts");
        // An absent pyRuleStarts yields null without calling the date parser.
        return startDate == null ? null : PRDateTimeUtils.getInstance().getDate(startDate);
    }

    public java.util.Date getEndDate()
    {
        return PRDateTimeUtils.getInstance().getDate(mPage.getStringIfPresent("pyRuleEnds"));
    }

    public RuleSet getRuleset()
    {
        try
        {
            // The ruleset is built from the name and version properties together. A
            // BadRulesetException is logged with the handle and both values, and the method
            // returns null.
            return RuleSetSpecificationImpl.getInstance(mPage.getString("pyRuleSet"),
                                                        mPage.getString("pyRuleSetVersion"));
        } catch (BadRulesetException e)
        {
            oLog.error("Instance - constructor: found bad ruleset/version in cached page!");
            oLog.error("\tHANDLE: " + getHandle()
                               + ", pyRuleSet: '" + mPage.getString(".pyRuleSet") + "',"
                               + "pyRuleSetVersion: '" + mPage.getString(".pyRuleSetVersion") + "'");

            return null;
        }
    }

    public ClassDefinition getInstanceClass()
    {
        try
        {
            // A class definition that ClassMap rejects gives null instead of an exception.
            return ClassMap.getClassMap().getDef(mPage.getStringIfPresent("pxObjClass"));
        }
        catch (BadClassDefinitionException ex)
        {
            return null;
        }
    }

    public ClassDefinition getObjectClass()
    {
        try
        {
            String objectClass = mPage.getStringIfPresent("pyClassName");
            // When pyClassName is absent, null is returned without a ClassMap lookup.
            return objectClass == null ? null : ClassMap.getClassMap().getDef(objectClass);
        }
        catch (BadClassDefinitionException ex)
        {
            return null;
        }
    }

    public String getCircumstanceProperty()
            throws BadCircumstanceDateFormat
    {
        String property = mPage.getStringIfPresent("pyCircumstanceProp");
        // A missing property and an empty string are treated the same way: both give null.
        if (property == null || property.length() == 0)
        {
            return null;
        }
        return property;
    }

    public String getCircumstanceVal()
    {
        String val = mPage.getStringIfPresent("pyCircumstanceVal");
        if (val == null || val.length() == 0)
        {
            return null;
        }
        return val;
    }

    public String getCircumstanceDateProperty()
    {
        String property = mPage.getStringIfPresent("pyCircumstanceDateProp");
        if (property == null || property.length() == 0)
        {
            return null;
        }
        return property;
    }

    public Date getCircumstanceDate()
    {
        String circumstanceDate = mPage.getStringIfPresent("pyCircumstanceDate");
        // A missing or empty date gives null. A non-empty value that PRDateTimeUtils cannot parse
        // throws BadCircumstanceDateFormat with the handle and the raw text.
        if (circumstanceDate == null || circumstanceDate.length() == 0)
        {
            return null;
        }
        Date date = PRDateTimeUtils.getInstance().getDate(circumstanceDate);
        if (date == null)
        {
            throw BadCircumstanceDateFormat.createBadCircumstanceDateException(getHandle(),
                    circumstanceDate, "Rule has a bad Circumstance Date");
        }

        return date;
    }

    public String getAvailability()
    {
        return mPage.getString("pyRuleAvailable");
    }

    public boolean isDeletingRule()
    {
        // The match ignores case, so "withdrawn" also marks a deleting rule.
        return mPage.getString("pyRuleAvailable").equalsIgnoreCase("Withdrawn");
    }

    /**
     * Returns the page for this wrapped rule
     */
    public ClipboardPage getPage(PRThread aThread)
    {
        // The thread is not used; the wrapped page is returned as it is.
        return mPage;
    }

    /**
     * There is nothing to load, because every getter reads the wrapped page directly.
     */
    public void readAll()
    {
    }

    public boolean equals(Object aOther)
    {
        // Any RuleCandidate with the same pzInsKey is equal to this one, whatever its concrete
        // class.
        RuleCandidate otherCandidate = (RuleCandidate)aOther;
        return getHandle().equals(otherCandidate.getHandle());
    }

    /**
     * Returns a string summarizing the rule candidate
     */
    public String toString()
    {
        String delimiter = "\t";

        // The buffer comes from a shared factory and is handed back after the text has been copied
        // out.
        StringBuffer result = StringBufferFactory.acquire(1024);
        result.append(getHandle());

        result.append(delimiter).append(getRuleset());

        String circumstanceString = "<no Circumstance>";
        try
        {
            // Only when both the property and the value are null is "<no Circumstance>" kept. If
            // just one is set, the other prints as "null", as in "Region=null".
            if (getCircumstanceProperty() != null || getCircumstanceVal() != null)
            {
                circumstanceString = getCircumstanceProperty() + "=" + getCircumstanceVal();
            }
        }
        catch (BadCircumstanceDateFormat ex)
        {
            circumstanceString = "<unrecognized date>";
        }
        result.append(delimiter).append(circumstanceString);

        String circumstanceDateString = "<no Circumstance Date>";
        if (getCircumstanceDateProperty() != null || getCircumstanceDate() != null)
        {
            circumstanceDateString = getCircumstanceDateProperty() + "=" + (PRDateTimeUtils.getInstance().
                formatDateTimeStamp(getCircumstanceDate()));
        }
        result.append(delimiter).append(circumstanceDateString);

        String dateRangeString = "<no date range>";
        // A missing end gives text such as "start -> ", and a missing start gives " -> end".
        if (getStartDate() != null || getEndDate() != null)
        {
            String startDate = getStartDate() == null ? "" :
                                PRDateTimeUtils.getInstance().formatDateTimeStamp(getStartDate());
            String endDate = getEndDate() == null ? "" :
                                PRDateTimeUtils.getInstance().formatDateTimeStamp(getEndDate());
            dateRangeString = startDate + " -> " + endDate;
        }
        result.append(delimiter).append(dateRangeString);

        result.append(delimiter).append(getAvailability());

        String value = result.substring(0, result.length());
        StringBufferFactory.release(result);
        return value;
    }

    public boolean isHidingRule()
    {
        String value = mPage.getStringIfPresent("pyHidesCircumstancedRules");
        // A missing property counts as hiding. Only the exact text "false" turns hiding off, so
        // "False" still returns true.
        return value == null ? true : ! value.equals("false");
    }
}
