/*
 * Declares a mutable holder of rule-dependency fields. Most are Strings with paired setters and
 * getters, plus a PageDescriptor used for rule resolution. clear() acts on the holder itself, and
 * identifiesSpecificRule gives a single boolean answer over its contents.
 */
package com.lanritec.belvarex.generation.external.assembly;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.PageDescriptor;

/**
 ******************************************************************************
 * This interface collects information about rule dependencies
 *
 * @todo Make this a single value object for setting/getting
 ******************************************************************************
 */
public interface RuleDependencyInformation
{
    public static final String VERSION =
        ModuleVersion.register ("$Id: RuleDependencyInformation.java 31293 2012-07-17 13:34:40Z dev.user.e@mail.example $");

    public abstract boolean identifiesSpecificRule();

    /**
     * Takes no arguments and returns nothing, so any reset it performs works on the holder's own
     * fields.
     */
    public abstract void clear();

    public abstract void setFamilyName(String familyName);

    public abstract String getFamilyName();

    public abstract void setInsKey(String insKey);

    public abstract String getInsKey();

    public abstract void setRequestedClassName(String requestedClassName);

    public abstract String getRequestedClassName();

    public abstract void setRequestedFieldValue(String requestedFieldValue);

    public abstract String getRequestedFieldValue();

    public abstract void setRequestedObjClass(String requestedObjClass);

    public abstract String getRequestedObjClass();

    public abstract void setRequestedProperty(String requestedProperty);

    public abstract String getRequestedProperty();

    public abstract void setRuleSet(String ruleSet);

    public abstract String getRuleSet();

    /**
     * Ruleset version is a plain String, like the other identifying fields.
     */
    public abstract void setRulesetVersion(String rulesetVersion);

    public abstract String getRulesetVersion();

    /**
     * The update time is carried as a String, not a date type, so callers do any parsing or
     * comparing.
     */
    public abstract void setUpdateDateTime(String updateDateTime);

    public abstract String getUpdateDateTime();

    /**
     * The only non-String field, holding a PageDescriptor object rather than a name.
     */
    public abstract void setPageDescriptorUsedForRuleResolution(PageDescriptor pageDescriptorUsedForRuleResolution);

    public abstract PageDescriptor getPageDescriptorUsedForRuleResolution();
}
