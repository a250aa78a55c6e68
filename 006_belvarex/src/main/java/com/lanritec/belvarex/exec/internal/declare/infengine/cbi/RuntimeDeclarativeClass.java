package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The invocation network dependencies and executors in a class-specific
 * network ready to run at runtime. Provides methods for summary scope
 * calculation, execution, property paths, and work set predictions.
 *
 */
public class RuntimeDeclarativeClass implements ICacheClassDetails {
  public static final String COPYRIGHT = "Copyright (c) 2006  Acme Software";

  public static final String VERSION = ModuleVersion.register("$Id: RuntimeDeclarativeClass.java 0 2019-10-10 14:59:00Z - $");

  private static final LogHelper oLog = new LogHelper(RuntimeDeclarativeClass.class);  

  /** Which declarations are available for this class. */
  private final GlobalDeclarativeClass mGlobalRef;

  /** This class and its ancestor classes. */
  private final Set<String> mDependencies = new HashSet<String>(8); // only need the class names

  /** All the computed network information. */
  private final RuntimeDeclarativeClassCore mCore;

  /**
   * This class is needed for allowing subclases to set up their data before
   * starting the build.
   */
  RuntimeDeclarativeClass() {
    super();
    // Left null so subclasses can set up their own data before building; every delegating method
    // below then depends on the subclass supplying mCore and mGlobalRef behaviour.
    mGlobalRef = null;
    mCore = null;
  }

  /** Construct the runtime execution information. */
  protected RuntimeDeclarativeClass(final IPRThread aThread,
                                    final String aRequiresKey,
                                    final String aClassName,
                                    final DeclarativeCacheManagerImpl aManager) {
    super();
    // Time the build
    final IPAL piSession = (IPAL)aThread.getPAL();
    final PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
    final PALDuration totalNtwkBuildTime = (PALDuration)piSession.getStatVal(psf.getDeclarativeNtwksBuildHLTime());
    totalNtwkBuildTime.startRecursiveTiming();
    final PALDuration ntwkConstTime = (PALDuration)piSession.getStatVal(psf.getDeclarativeNtwksBuildConstTime());
    ntwkConstTime.startRecursiveTiming();
    try {
      // Record global information
      mGlobalRef = aManager.getGlobalClass(aThread, aClassName);
      // Build the runtime, record the build, then exchange it for the
      // cached instance.
      final RuntimeDeclarativeClassCore core = new RuntimeDeclarativeClassCore(aThread,
                                                                               aRequiresKey,
                                                                               aClassName,
                                                                               aManager);
      // The build is recorded against the freshly built core before the exchange, so the record
      // reflects this build even when a cached instance replaces it.
      aManager.recordRuntimeClassBuild(aRequiresKey,
                                       aClassName,
                                       core);
      // The exchange may return an equivalent core that is already cached instead of the one just
      // built, so mCore is not guaranteed to be the same object as the local core.
      mCore = aManager.exchangeRuntimeDeclarativeClassForCachedInstance(core);
      // Compute discovered information
      mDependencies.add(mGlobalRef.getClassName());
      final Iterator iterAncestors = aThread.getDatabase().getClassDef(mGlobalRef.getClassName()).getAncestorIter();
      while (iterAncestors.hasNext()) {
        mDependencies.add(((ClassDefinition)iterAncestors.next()).getName());
      }
    } finally {
      try {
        // The nested finally stops the total timer even if stopping the construction timer throws.
        if (ntwkConstTime != null)
          ntwkConstTime.stopTiming();
      } finally {
        if (totalNtwkBuildTime != null)
          totalNtwkBuildTime.stopTiming();
      }
    }
  }

  public int estimateSize() {
    int size = 0;
    // Counts the three reference fields: mGlobalRef, mDependencies and mCore.
    size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 3;
    // mDependencies is final and always initialised, so this check always passes. Each entry adds
    // the map entry overhead plus the estimated string size; for example, three ancestor names
    // cost one map overhead plus three entries and three strings.
    if (mDependencies != null) {
      size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
      for (String dep : mDependencies) {
        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(dep, true, false);
      }
    }

    return size;
  }

  @Override
  public final String getDigestedKey() {
    return mCore.getDigestedKey();
  }

  /**
   * Whether a particular class depends upon some other class
   * @param aClassName
   * @return True if some property/keys generates an access to the class named
   */
  protected boolean dependsUpon(final String aClassName) {
    // The local ancestor set is checked first; only on a miss does the question go to the core,
    // which covers classes reached through property references.
    return mDependencies.contains(aClassName) || mCore.dependsUpon(aClassName);
  }

  protected boolean considersInsKey(final String aInsKey) {
    return mCore.considersInsKey(aInsKey);
  }

  /**
   * Render the execution information into a string.  Useful for debugging purposes.
   */
  @Override
  public final String toString() {
    // Uses the class name from the global reference, which may differ from the class that was
    // requested.
    return mCore.toString(mGlobalRef.getClassName());
  }

  /**
   * For support, return what directly affects the identified property
   * in the same class.
   */
  protected final List<AtomicChangeReference> getChangeRefsForProperty(final IPRThread aThread, final String aPropertyName) {
    return mCore.getChangeRefsForProperty(aThread, aPropertyName);
  }

  /**
   * For support, return the property names of this clipboard page that are
   * specified in any declare rule.
   */
  protected List getWatchedPropertiesForClass(IPRThread aThread) {
    return mCore.getWatchedPropertiesForClass(aThread);
  }

  protected List getRulesThatRequire(IPRThread aThread, String aObjClass, String aPurpose) {
    return mCore.getRulesThatRequire(aThread, aObjClass, aPurpose);
  }

  /** Retrieve the triggers to run for a specific action. */
  protected final List getTriggersForAction(final String aAction) {
    return mCore.getTriggersForAction(aAction);
  }

  /** Return the indexes available over the class. */
  protected final List getIndexesForClass() {
    return mCore.getIndexesForClass();
  }

  /**
   * Return the class name to which this runtime applies, which doesn't
   * technically have to match the expected target class.
   */
  @Override
  public String getClassName() {
    // Comes from the global declarative class looked up when this runtime was built.
    return mGlobalRef.getClassName();
  }

  /**
   * Whether the class has been identified as having any Declare rules at
   * all or if use should be avoided.
   * @param aClassName Name of the class to which the rule is required to apply
   * @return True if rules exist of the type
   */
  protected boolean hasRulesDefinedOn(final String aClassName) {
    return mCore.hasRulesDefinedOn(mGlobalRef, aClassName);
  }

  /**
   * Returns the Class based decision rule
   * @param aRuleType Decision Flavor
   * @param aPurpose Purpose of the rule
   * @return DecisionRuleImpl
   */
  public DecisionRuleImpl getDecisionRule(String aRuleType, String aPurpose) {
    return mCore.getDecisionRule(aRuleType, aPurpose);
  }

  /**
   * Retrieve a specific expression rule by target property and page context.
   *
   * @param aTargetProperty
   * @param aPageContextPath
   * @return An expression rule for the specified target property.
   */
  protected ExpressionRuleImpl getExpression(final String aTargetProperty, final String aPageContextPath) {
    return mCore.getExpression(aTargetProperty, aPageContextPath);
  }

  /**
   * Number of rules in this class network.
   */
  @Override
  public int getRuleCount() {
    return mCore.getRuleCount();
  }

  /**
   * Number of properties of interest for this class network.
   */
  @Override
  public int getPropertyCount() {
    return mCore.getPropertyCount();
  }

  /**
   * Number of required rules available for this class network.
   */
  @Override
  public int getRequiredRulesCount() {
    return mCore.getRequiredRulesCount();
  }

  /**
   * Return all the rule keys found on this class in the runtime.
   */
  @Override
  public List getRuleKeys() {
    return mCore.getRuleKeys();   
  }

  /**
   * Iterate over all the property names that are watched by at least one
   *   rule.
   */
  @Override
  public List<String> getWatchedProperties() {
    return mCore.getWatchedProperties();
  }

  /**
   * Get all the rules defined that watch the named properties
   * @param aPropertyName
   */
  @Override
  public List<String> getRulesForWatchedProperty(String aPropertyName) {
    return mCore.getRulesForWatchedProperty(aPropertyName);
  }

  /**
   * Iterate over all the required rule keys in the runtime.
   */
  @Override
  public List getRequiredRules() {
    return mCore.getRequiredRules();   
  }

  /**
   * Retrieve a rule by its key, delegating to the runtime of the class
   * the rule is defined on.
   * 
   * @param aThread
   * @param aManager
   * @param aInsKey
   * @return rule information
   */
  BaseRuleImpl getRule(final IPRThread aThread,
                       final DeclarativeCacheManagerImpl aManager,
                       final String aInsKey) {
    final InstanceNameAPI instanceName = PREngineProvider.getData().getInstanceName();
    // The rule's defined-on class is compared without regard to case. A rule defined elsewhere is
    // resolved by the runtime of that class, which may delegate again, so a thread is required.
    final String objClass = instanceName.getDefinedOnClassFromHandle(aInsKey); 
    if (! objClass.equalsIgnoreCase(getClassName())) {
      if (aThread == null) {
        // Without a thread, the runtime for the other class cannot be fetched.
        throw new IllegalArgumentException("No thread was provided, but this rule applies to a different class.");
      } else {
        return aManager.getRuntimeClass(aThread, objClass).getRule(aThread, aManager, aInsKey);
      }
    } else {
      // Only rules defined on this same class are answered from the local core.
      return mCore.getRule(aInsKey);
    }
  }

}
