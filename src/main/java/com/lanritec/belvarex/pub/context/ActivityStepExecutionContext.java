package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * Provides context information about executing method call in the activity execution.
 *
 */
public class ActivityStepExecutionContext extends ActivityExecutionContext
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Full name (including class name and package) of the method to be executed as part of the activity.
     */
    protected final String activityStep;

    /**
     * Constructor accepts context information for executing method call in the activity
     *
     * @param aClassName Java class that implements the activity which references
     *                  the requested step method.
     * @param aActivityName  Requested activity (finger print).
     * @param aActivityStep  Full method name that will be executed as part of the requested activity.
     * @param aRuleSetName  Rule set name for the requested activity (finger print).
     * @param aRuleSetVersion Rule set version for the requested activity (finger print).
     * @param aCircumstance Circumstance value for the requested activity version.
     */
    public ActivityStepExecutionContext(String aClassName, String aActivityName, String aActivityStep, String aRuleSetName, String aRuleSetVersion, String aCircumstance)
    {
        // The base fields are set through super, so equals and hashCode also compare the inherited
        // rule set data.
        super(aClassName, aActivityName, aRuleSetName, aRuleSetVersion, aCircumstance);
        activityStep = aActivityStep;
    }

    /**
     * Name of the method to be executed as part of the activity.
     * @return Full method name.
     */
    public String getActivityStep()
    {
        return activityStep;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The inherited fields are compared first, and then only activityStep is compared here.
        if (!super.equals(o)) return false;
        ActivityStepExecutionContext that = (ActivityStepExecutionContext) o;
        return Objects.equals(activityStep, that.activityStep);
    }

    @Override
    public int hashCode()
    {
        // The superclass hash is combined with the step, which keeps this consistent with equals.
        return Objects.hash(super.hashCode(), activityStep);
    }

    @Override
    public String toString()
    {
        // The step is appended after the inherited fields. It is added even when null, because the
        // helper already omits null values.
        return toStringHelper()
                .add("activityStep", activityStep).toString();
    }
}
