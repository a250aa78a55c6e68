package com.lanritec.platform.executionengine.vtable;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.Set;

/**
 * Settings consulted by the vtable and its decay helper; VirtualTableDecayHelper reads the decay
 * and purge limits from here.
 */
public interface VirtualTableConfig {

  /**
   * Answers: Should two-phase executables resolve through the cross-class vtable?
   * @return true when the installment supports the rule type.
   */
  boolean useVTableForExecuting(String ruleType);

  /**
   *
   * @return true when the installment can store at least one of the given types.
   */

  boolean useVTableForExecuting(String...ruleTypes);

  /**
   * Answers: Does the vtable service the type in its cache?
   * @param oThr the context to load definitions from
   * @param classDef the type of the rule
   * @return true - a vtable can service the type.
   * @throws FirstUseAssemblerException
   */
  boolean doesVTableStoreType(PRThread oThr, ClassDefinition classDef) throws FirstUseAssemblerException;

  /**
   * Answers: Does the vtable service the aspect in its cache?
   * @param aspect rule aspect
   * @return true when the installment can store at least one of the rule types which maps to the aspect
   */
  boolean doesVTableStoreAspect(String aspect);

  /**
   * @return true when the CAS enabled virtual table is enabled.
   */
  boolean isMultiTenantEnabled();

  /**
   * @return true when one of the implemented vtables is enabled.
   */
  boolean useAnyVTable();

  /**
   * @return true when the phased implementation is enabled.
   */
  boolean usePhasedVTable();

  /**
   * @return true when the pure implementation is enabled.
   */
  boolean usePureVTable();

  /**
   * Should assemble-all-rules use eager assembly?
   * @return true when eager assembly is enabled
   */
  boolean isEagerAssemblyEnabled();

  /**
   * Answer the question, Can debugging be done?
   * @return true when there is NO 'first-use-assembly', which could complicate identifying
   *              rules for debugging.
   */
  boolean isNoFUA();

  /**
   * Does a call to noteChange need to be forwarded to other sub-caches?
   * @param oThr PRThread context
   * @param classDef definition to test
   * @return true means a request can be issued.
   */
  boolean suppressInvalidationOfOtherCachesForType(PRThread oThr, ClassDefinition classDef) throws FirstUseAssemblerException;

  /**
   * Get the enabled rule aspects
   * @return a set of enabled aspects
   */
  public Set<Aspect> getEnabledAspects();

  /**
   * Determines if the installment ignores the class
   * @param className
   * @return true if the vtable ignores the class
   */
  boolean isSpecialTypeThatVtableIgnores(String className);

  /**
   *
   * @return the cache load batch size
   */
  int getChecksumBatchSize();

  /**
   *
   * @param className the class to test
   * @return true when the class needs the assembly parameters initialized.
   */
  boolean doesClassNeedAssemblyParameters(String className);

  /**
   * Answers the question: can any user interface rule be resolved through the cache?
   *
   * @return true when the cache is searched for it.
   */
  boolean isVTableEnabledForControls();

  /**
   * Answers the question, Are rules assembled so that the generated code does not access
   * runtime or the PRPC API (clipboard/thread/requestor)
   *
   * @return true when applicable rules are assembled with isolation restrictions
   */
  boolean isIsolateAssembly();

  /**
   * Answers the question, Can circumstance keys be used in generation?
   *
   * @return true when the configuration allows for both non-circumstanced and circumstanced rules to be assembled
   *          in the same class.
   */
  boolean isPeekClasses();

  /**
   *
   * @return true when the installment triggers loading defs
   *              and reverse lookups by the engine.
   */
  public boolean isInferenceEngineLoadEnabled();

  /**
   *
   * @return true when metrics are logged
   */
  public boolean logMetrics();

  /**
   * This method disables the VTable for JUNIT testing.
   */
  @VisibleForTesting
  public void disableForJUnit();

  /**
   * This method enables the VTable for JUNIT testing.
   */

  @VisibleForTesting
  public void enableForJUnit();

  /**
   *
   * @return class set when configured
   */
  public Set<String> getCustomQueryLoaderSet();

  /**
   * Get the minimum number of executables that can be held in the vtable.
   * When purging, executables are removed down to this number.
   *
   * @return the minimum number of executables that can be kept in the vtable.
   */
  public int getExecutableCountFloor();

  /**
   * Get the maximum number of executables that can be held in the vtable.
   * When the execution count of the vtable is larger than this threshold,
   * the vtable purges executables.
   *
   * @return the maximum number of executables that can be kept in the vtable.
   */
  public int getExecutableCountMax();

  /**
   * Check if the executable decaying system is enabled
   *
   * @return {@code true} if the executable decaying system is enabled,
   *         {@code false} otherwise
   */
  public boolean enableDecay();

  /**
   * Check if the executable purging is enabled
   * when the execution count becomes larger than the max count threshold.
   *
   * @return {@code true} if the purging is enabled,
   *         {@code false} otherwise
   */
  public boolean enablePurge();

  /**
   * Get the maximum decay counter that represents the highest degree of
   * execution frequency of a executable
   *
   * @return the maximum decay counter that represents the highest degree of
   *         execution frequency of a executable
   */
  public int getDecayMax();

  /**
   * Get the amount by which the executable decay counters are decreased
   * in each decay run
   *
   * @return the decay amount
   */
  public int getDecayAmount();

  /**
   * Boxed return type, so callers have to handle a null result.
   */
  public Integer getCachingCandidateCachingSize();

}
