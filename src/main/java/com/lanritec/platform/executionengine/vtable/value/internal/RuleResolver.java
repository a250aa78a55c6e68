package com.lanritec.platform.executionengine.vtable.value.internal;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.executionengine.vtable.VirtualTable;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateList;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;

import java.util.Map;

/**
 * Functional interface so resolution strategies can be passed as lambdas; the static helpers give
 * shared support checks.
 */
@FunctionalInterface
public interface RuleResolver<T> {

  String VERSION = "$Id:$";


  T resolve(final IExecutable aExecutable,
            VirtualRuleKey aTableKey,
            StringMap aRuleKeys,
            String aObjectClass, VirtualTableCandidateList aCandidates,
            VirtualTable aVirtualTable,
            VirtualTableCandidateRuleResolver aResolver,
            VirtualTableConfig aConfig,
            VirtualTableDependencyTracker aDependencyTracker,
            Map aMap)
      throws FirstUseAssemblerException;


  /**
   * If the class of the rule is not supported, indicate this by throwing an appropriate exception.
   */
  static void checkIsRuleResolvable(IExecutable aExecutable, ClassDefinition aInstanceClass, String aAspect, VirtualTableConfig mConfig) throws FirstUseAssemblerException {
    // Some rules do not have an object class. We should thus check if the object class is null.
    if (aInstanceClass != null) {
      // The type check runs before the aspect check, so an unsupported type is reported even when
      // the aspect is enabled.
      checkIfVTableStoresType(aExecutable.getThread(), aInstanceClass, mConfig);

      // The aspect itself must also be enabled for execution through the virtual table.
      boolean isAspectSupported = mConfig.useVTableForExecuting(aAspect);
      if (!isAspectSupported)
        throw new FirstUseAssemblerException("The Virtual Table cannot resolve the " + aAspect + " aspect");
    }
  }

  /**
   * Check if the virtual table stores this class of rule
   *
   * @param aThread - the thread running the rule
   * @param aClassDef - the type of rule being run
   * @throws FirstUseAssemblerException
   */
  static void checkIfVTableStoresType(PRThread aThread, ClassDefinition aClassDef, VirtualTableConfig mConfig) throws FirstUseAssemblerException {
    if (!mConfig.doesVTableStoreType(aThread, aClassDef)) {
      // The message names the class through getName(); aClassDef must not be null here, which
      // checkIsRuleResolvable ensures.
      throw new FirstUseAssemblerException(String.format("The Virtual Table does not cache rules of type <%s>", aClassDef.getName()));
    }
  }

  static void trackUsageIfNeeded(IExecutable aExecutable, VirtualRuleKey tableKey, VirtualRuleContainer container, VirtualTableDependencyTracker mDepTracker) {
    // Perform tracking of access
    boolean trackedDependency = mDepTracker.isTrackedDependency(tableKey);
    // Usage is recorded only for keys the tracker already treats as dependencies, and always with
    // a null second argument.
    if (trackedDependency) {
      mDepTracker.trackUsage(aExecutable, null, container);
    }
  }
}
