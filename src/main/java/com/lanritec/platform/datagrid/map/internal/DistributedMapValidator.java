/*
 * Holds two fixed allow lists: class names that may be stored as distributed-map values, and
 * composed map names of the form name#className. Both are built once in the constructor from
 * hard-coded sets and wrapped as unmodifiable. Lookups are exact string matches on fully qualified
 * names, so nested classes must use the $ form that Class.getName returns. A class that passes
 * isValidObjectClass can still fail isValidFullyQualifiedMapName if that pairing is not listed.
 */
package com.lanritec.platform.datagrid.map.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Validates input to {@link DistributedMapControllerImpl#getOrCreateDistributedMap} as template for new maps
 */
public class DistributedMapValidator
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Read-only after construction; adding a class means editing getSetOfSupportedClasses.
   */
  private final Set<String> listOfSupportedClasses;

  private final Set<String> listOfSupportedQualifiedMapNames;

  /**
   * Constructor
   */
  public DistributedMapValidator()
  {
    // Each builder method returns a fresh HashSet, and the unmodifiable wrapper stops callers of
    // this class from changing the contents.
    this.listOfSupportedClasses = Collections.unmodifiableSet(getSetOfSupportedClasses());
    this.listOfSupportedQualifiedMapNames = Collections.unmodifiableSet(getSetOfSupportedMapNames());
  }

  /**
   * Checks if objectClass is among the supported classes
   * 
   * @param objectClass
   * @return true if "present" in listOfSupportedClasses - false otherwise
   */
  public boolean isValidObjectClass(String objectClass)
  {
    // A null name returns false rather than throwing.
    return objectClass != null && listOfSupportedClasses.contains(objectClass);
  }

  /**
   * @return names of classes supported for a map template configuration
   */
  Set<String> getSetOfSupportedClasses()
  {
    // Entries are compared with what Class.getName returns, so inner classes appear with $, as in
    // SnapshotPersistenceStrategy$WorkerNode and LockUtils$PRSysLockTableLock.
    Set<String> classes = new HashSet<>();
    classes.add("com.lanritec.belvarex.exec.internal.async.SubscribedNodes");
    classes.add("com.lanritec.belvarex.exec.internal.async.MessageSequence");
    classes.add("com.lanritec.belvarex.integration.engine.internal.oauth2.AccessToken");
    classes.add("com.lanritec.belvarex.pub.services.oauth2.StateParam");
    classes.add("com.lanritec.belvarex.monitor.internal.tracer.RuleWatchMapEntry");
    classes.add("com.lanritec.platform.message.internal.broadcast.subscription.PRNodeList");
    classes.add("com.lanritec.belvarex.session.internal.async.AgentInfo");
    classes.add("com.lanritec.platform.executor.queueprocessor.internal.trace.QueueProcessorTraceInfo");
    classes.add("java.lang.String");
    classes.add("com.lanritec.belvarex.monitor.internal.state.SnapshotPersistenceStrategy$WorkerNode");
    classes.add("com.lanritec.belvarex.data.internal.lock.LockUtils$PRSysLockTableLock");
    classes.add("com.lanritec.mkt.paidmedia.PaidMediaSync");
    classes.add("com.lanritec.platform.executor.jobscheduler.util.Time");
    classes.add("com.lanritec.platform.executor.jobscheduler.util.ClusterLevelScheduledJobInfo");
    classes.add("com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime");
    classes.add("com.lanritec.platform.executor.queueprocessor.internal.DelayedQueueItem");
    classes.add("java.util.ArrayList");
    classes.add("com.lanritec.platform.cluster.internal.SimpleTestObject");
    classes.add("com.lanritec.belvarex.cluster.performance.map.SimpleTestObject1");
    classes.add("com.lanritec.belvarex.cluster.performance.map.SimpleTestObject2");
    classes.add("com.lanritec.belvarex.cluster.performance.map.SimpleTestObject3");
    classes.add("com.lanritec.belvarex.cluster.performance.map.SimpleTestObject4");
    classes.add("com.lanritec.belvarex.cluster.performance.map.SimpleTestObject5");
    return classes;
  }

  /**
   * Checks if fullyQualifiedMapName is among the supported maps
   * 
   * @param fullyQualifiedMapName
   * @return true if "present" in listOfSupportedQualifiedMapNames - false otherwise
   */
  public boolean isValidFullyQualifiedMapName(String fullyQualifiedMapName)
  {
    // Besides exact matches, any name beginning with the testFrequencyOfRaceConditionOnMap prefix
    // is accepted whatever follows it, for example
    // "testFrequencyOfRaceConditionOnMap7#java.lang.String".
    return fullyQualifiedMapName != null
        && (listOfSupportedQualifiedMapNames.contains(fullyQualifiedMapName) || fullyQualifiedMapName
            .startsWith("testFrequencyOfRaceConditionOnMap"));
  }

  /**
   * @return set of names of supported distributed maps (format: name#class_type)
   */
  Set<String> getSetOfSupportedMapNames()
  {
    // Each entry must equal mapName + "#" + class name as the controller composes it. Case
    // matters, so "DEFAULT#java.lang.String" and "default#java.lang.String" are separate entries.
    Set<String> mapNames = new HashSet<>();
    // The class part of a name must also appear in getSetOfSupportedClasses, because the
    // controller checks the class before the composed name.
    mapNames.add("PresenceMap#java.lang.String");
    mapNames.add("default#com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime");
    mapNames.add("default#com.lanritec.platform.executor.jobscheduler.util.ClusterLevelScheduledJobInfo");
    mapNames.add("default#com.lanritec.platform.executor.jobscheduler.util.Time");
    mapNames.add("default#com.lanritec.platform.executor.queueprocessor.internal.DelayedQueueItem");
    mapNames.add("default#com.lanritec.platform.executor.queueprocessor.internal.trace.QueueProcessorTraceInfo");
    mapNames.add("default#com.lanritec.belvarex.exec.internal.async.SubscribedNodes");
    mapNames.add("default#com.lanritec.belvarex.monitor.internal.tracer.RuleWatchMapEntry");
    mapNames.add("default#java.util.ArrayList");
    mapNames.add("default#com.lanritec.belvarex.data.internal.lock.LockUtils$PRSysLockTableLock");
    mapNames.add("default#com.lanritec.belvarex.session.internal.async.AgentInfo");
    mapNames.add("default#com.lanritec.mkt.paidmedia.PaidMediaSync");
    mapNames.add("testMap#java.lang.String");
    mapNames.add("testMultipleNodesGettingSameMap#java.lang.String");
    mapNames.add("DEFAULT#java.lang.String");
    mapNames.add("DEFAULT#java.util.ArrayList");
    mapNames.add("default#java.util.concurrent.atomic.AtomicLong");
    return mapNames;
  }
}
