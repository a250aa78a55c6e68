/*
 * Applies append, delete, deleteUpTo, prepend and replace operations to a ruleset list through one
 * shared instance. Each method checks whether the list is app-centric; if so, it calls the
 * matching Alt method and returns that call's result, otherwise it calls the list's own method and
 * returns the same list. For app-centric lists nothing here ties the returned value to the
 * argument, so callers should keep the returned list rather than the one they passed in.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.exec.external.basic.AppCentricRulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetListBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;

public class RulesetListBuilderImpl implements RulesetListBuilder
{
    private static final String VERSION = ModuleVersion.register("$Id: RulesetListBuilderImpl.java 69724 2013-09-24 19:19:02Z SamRivera $"); //$NON-NLS-1$

    /**
     * Created eagerly when the class loads; the class holds no state beyond its constants, so one
     * instance serves every caller.
     */
    private static final RulesetListBuilderImpl gInstance = new RulesetListBuilderImpl();

    public static RulesetListBuilderImpl getInstance()
    {
        return gInstance;
    }

    /**
     * A null list fails the instanceof test, so the call reaches the plain append and throws
     * NullPointerException.
     */
    public RulesetList append(RulesetList aRulesetList, List aRulesetSpecificationList)
    {
        if (aRulesetList instanceof AppCentricRulesetList)
        {
            // Only the Alt method runs on this path; the plain append is skipped.
            return((AppCentricRulesetList)aRulesetList).appendAlt(aRulesetSpecificationList);
        }
        aRulesetList.append(aRulesetSpecificationList);
        return aRulesetList;
    }

    /**
     * Single-specification form of the list append, with the same dispatch.
     */
    public RulesetList append(RulesetList aRulesetList, RuleSetSpecification aRulesetSpecification)
    {
        if (aRulesetList instanceof AppCentricRulesetList)
        {
            return((AppCentricRulesetList)aRulesetList).appendAlt(aRulesetSpecification);
        }
        aRulesetList.append(aRulesetSpecification);
        return aRulesetList;
    }

    public RulesetList delete(RulesetList aRulesetList, List aRulesetSpecificationList)
    {
        if (aRulesetList instanceof AppCentricRulesetList)
        {
            return((AppCentricRulesetList)aRulesetList).deleteAlt(aRulesetSpecificationList);
        }
        aRulesetList.delete(aRulesetSpecificationList);
        return aRulesetList;
    }

    public RulesetList delete(RulesetList aRulesetList, RuleSetSpecification aRulesetSpecification)
    {
        if (aRulesetList instanceof AppCentricRulesetList)
        {
            return((AppCentricRulesetList)aRulesetList).deleteAlt(aRulesetSpecification);
        }
        aRulesetList.delete(aRulesetSpecification);
        return aRulesetList;
    }

    /**
     * Only a list form exists for deleteUpTo, so a single specification must be wrapped in a list.
     */
    public RulesetList deleteUpTo(RulesetList aRulesetList, List aRulesetSpecificationList)
    {
        if (aRulesetList instanceof AppCentricRulesetList)
        {
            return((AppCentricRulesetList)aRulesetList).deleteUpToAlt(aRulesetSpecificationList);
        }
        aRulesetList.deleteUpTo(aRulesetSpecificationList);
        return aRulesetList;
    }

    public RulesetList prepend(RulesetList aRulesetList, List aRulesetSpecificationList)
    {
        if (aRulesetList instanceof AppCentricRulesetList)
        {
            return((AppCentricRulesetList)aRulesetList).prependAlt(aRulesetSpecificationList);
        }
        aRulesetList.prepend(aRulesetSpecificationList);
        return aRulesetList;
    }

    public RulesetList prepend(RulesetList aRulesetList, RuleSetSpecification aRulesetSpecification)
    {
        if (aRulesetList instanceof AppCentricRulesetList)
        {
            return((AppCentricRulesetList)aRulesetList).prependAlt(aRulesetSpecification);
        }
        aRulesetList.prepend(aRulesetSpecification);
        return aRulesetList;
    }

    /**
     * aKeepPersonal is passed unchanged to whichever replace runs; its effect lies in the list
     * implementation.
     */
    public RulesetList replace(RulesetList aRulesetList, List aRulesetSpecificationList, boolean aKeepPersonal)
    {
        if (aRulesetList instanceof AppCentricRulesetList)
        {
            return((AppCentricRulesetList)aRulesetList).replaceAlt(aRulesetSpecificationList, aKeepPersonal);
        }
        aRulesetList.replace(aRulesetSpecificationList, aKeepPersonal);
        return aRulesetList;
    }

    /**
     * Swaps one specification for another, dispatching the same way as the other methods.
     */
    public RulesetList replace(RulesetList aRulesetList, RuleSetSpecification aOriginal, RuleSetSpecification aReplacement)
    {
        if (aRulesetList instanceof AppCentricRulesetList)
        {
            return((AppCentricRulesetList)aRulesetList).replaceAlt(aOriginal, aReplacement);
        }
        aRulesetList.replace(aOriginal, aReplacement);
        return aRulesetList;
    }
}
