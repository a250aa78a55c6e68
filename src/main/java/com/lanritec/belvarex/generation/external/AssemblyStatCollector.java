package com.lanritec.belvarex.generation.external;

import java.util.Set;

/**
 * Statistics of one rule assembly, returned by PRGenProvider.assembleRuleForSA: how the assemblies
 * of the rules it depends on went, and the classes they loaded that are to be unloaded again.
 */
public interface AssemblyStatCollector
{
  /** Dependent assemblies that failed. */
  long getFailedRuleInsAssemblies();

  /** Dependent rules that are not eligible for assembly. */
  long getNotEligibleRuleCount();

  /** Dependent assemblies that succeeded. */
  long getSuccessFullAssemblyCount();

  /** Names of the classes the dependent assemblies loaded. */
  Set<String> getUnloadClassSet();
}
