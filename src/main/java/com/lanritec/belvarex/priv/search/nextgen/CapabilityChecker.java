/*
 * Checks, runs and toggles a SearchCapability, reporting each run through an ExecutionResult.
 */
package com.lanritec.belvarex.priv.search.nextgen;

public interface CapabilityChecker
{
    boolean isActivated(SearchCapability capability);

    ExecutionResult execute(SearchCapability capability);

    boolean toggle(SearchCapability capability);

}
