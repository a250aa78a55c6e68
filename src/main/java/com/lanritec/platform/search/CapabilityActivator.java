package com.lanritec.platform.search;

import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;

import java.util.Map;

/**
 * Common interface for all activator type implementations.
 */

public interface CapabilityActivator
{

  /**
   * Provides semantics to activate or not the given search capability based on a corresponding rule.
   *
   * @param searchCapability a registered search capability
   * @return checker to test a condition on the key or empty one in case of no implementation found
   */
  Checker provideCapabilityActivationRule(SearchCapability searchCapability);


  /**
   * Provides semantics to activate or not the given search capability based on a corresponding rule.
   *
   * @return a map of {@link SearchCapability} and corresponding {@link Checker}
   */
  Map<SearchCapability, Checker> provideCapabilityActivationRules();


  /**
   * Function interface to check if the given condition is met
   */
  @FunctionalInterface
  interface Checker
  {

    /**
     * Checks if the given condition is {@code true} or {@code false}
     *
     * @return {@code true} if the given condition is met, otherwise {@code false}
     */
    boolean accepts();
  }
}
