package com.lanritec.belvarex.pub.context;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * Provides context information about the activity execution.
 *
 */
public class ActivityExecutionContext
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     *  Name of the Java class, which implements the requested activity.
     */
    protected final String className;


    /**
     * Name of the requested activity (finger print).
     */
    protected final String activityName;

    /**
     * Name of the rule set of the requested activity (finger print).
     */
    protected final String ruleSetName;

    /**
     * Version of the rule set of the requested activity (finger print).
     */
    protected final String ruleSetVersion;

    /**
     * Circumstance for this version of an activity.
     */
    protected final String circumstance;


    /**
     * Constructor accepts processing context given by the class, name
     * and rule set finger print (name, version and circumstance).
     *
     * @param aClassName Java class that implements the requested activity.
     * @param aActivityName  Requested activity (finger print).
     * @param aRuleSetName  Rule set name for the requested activity (finger print).
     * @param aRuleSetVersion Rule set version for the requested activity (finger print).
     * @param aCircumstance Circumstance value for the requested activity version.
     */
    public ActivityExecutionContext(String aClassName, String aActivityName, String aRuleSetName, String aRuleSetVersion, String aCircumstance)
    {
        // Every field is final and may be null, so the class is immutable and null fields must be
        // tolerated by its methods.
        className = aClassName;
        activityName = aActivityName;
        ruleSetName = aRuleSetName;
        ruleSetVersion = aRuleSetVersion;
        circumstance = aCircumstance;
    }

    /**
     * Constructor that receives entry point for execution of the activity.
     * @param aClassName Full name of the entry point class, including its package.
     * @param aActivityName Name of the entry point activity.
     */
    public ActivityExecutionContext(String aClassName, String aActivityName)
    {
        // The rule set name, version and circumstance are left null here. equals and hashCode
        // still include them, and toString omits them.
        this(aClassName, aActivityName, null, null, null);
    }

    /**
     * Name of the class containing activity being executed.
     * @return Name of the class which implements the given activity.
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * Name of the activity being executed, identifying its implementation.
     *
     * @return Name of the activity (finger print).
     */
    public String getActivityName()
    {
        return activityName;
    }

    /**
     * Name of the rule set of the activity being executed.
     * @return Name of the rule set of the activity (finger print).
     */
    public String getRuleSetName()
    {
        return ruleSetName;
    }

    /**
     * Version of the rule set of the activity being executed.
     * @return Version of the rule set (finger print).
     */
    public String getRuleSetVersion()
    {
        return ruleSetVersion;
    }

    /**
     * Circumstance value of the activity being executed.
     * @return The circumstance value of the activity (finger print).
     */
    public String getCircumstance()
    {
        return circumstance;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // The check uses getClass, not instanceof, so a subclass instance with the same base
        // fields is never equal to a base instance. This keeps equals symmetric with the subclass.
        if (o == null || getClass() != o.getClass()) return false;
        ActivityExecutionContext that = (ActivityExecutionContext) o;
        // Objects.equals treats two null fields as equal. This matters for contexts built with the
        // two-argument constructor.
        return Objects.equals(className, that.className) && Objects.equals(activityName, that.activityName) && Objects.equals(ruleSetName, that.ruleSetName) && Objects.equals(ruleSetVersion, that.ruleSetVersion) && Objects.equals(circumstance, that.circumstance);
    }

    @Override
    public int hashCode()
    {
        // Every field compared in equals is hashed here; the two must change together.
        return Objects.hash(className, activityName, ruleSetName, ruleSetVersion, circumstance);
    }

    @Override
    public String toString()
    {
        return toStringHelper().toString();
    }

    /**
     * Create and initialize ToStringHelper with all not-null fields.
     * @return ToStringHelper with all not-null fields.
     */
    protected MoreObjects.ToStringHelper toStringHelper()
    {
        // Null fields are skipped, so a two-argument context prints only the class name and
        // activity name.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("className", className)
                .add("activityName", activityName)
                .add("ruleSetName", ruleSetName)
                .add("ruleSetVersion", ruleSetVersion)
                .add("circumstance", circumstance)
                ;
    }
}
