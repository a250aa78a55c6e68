/*
 * Defines an action tied to a SearchCapability that runs and returns an ExecutionResult, with
 * optional success and failure descriptions.
 */
package com.lanritec.belvarex.priv.search.nextgen;

public interface CapabilityAction
{

    default String getName()
    {
        // For an anonymous class, getSimpleName returns an empty string.
        return this.getClass().getSimpleName();
    }

    default String describeOnSuccess()
    {
        return null;
    }

    default String describeOnFailure()
    {
        return null;
    }

    SearchCapability getCapability();

    ExecutionResult execute();

}
