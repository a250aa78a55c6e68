package com.lanritec.platform.executionengine.vtable;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.stats.DecayCounter;
import com.lanritec.platform.executionengine.vtable.stats.VirtualTableMetricsLogWriter;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class provides the decay counter service that tracks and decays the
 * usage count of all VirtualRuleKey keys in the virtual table reverse lookup map
 *
 */

public class VirtualTableDecayHelper {

  /**
   * Registered once, when the class is loaded.
   */
  private final static String VERSION = ModuleVersion.register("$Id:$");
  private VirtualTableConfig mConfig = null;
  public static final LogHelper oVTableTrace= new LogHelper("VTableTrace");

  // Map which tracks the usage counters for all executables
  private Map<VirtualRuleKey,DecayCounter> virtualRuleKeyDecayCounters = new ConcurrentHashMap<>();

  /**
   * Set only by config; stays false, so counting is off, until config runs.
   */
  private boolean enabled = false;
  /**
   * Counter ceiling; new counters start at half of it, for example 10 gives 5.
   */
  private int maxDecay = 0;
  /**
   * Batch requestor borrowed by the first purge and reused by later purges.
   */
  private IPRRequestor invalidationRequestor = null;
  /**
   * Created eagerly through the no-arg constructor, so config must be called before decayAll,
   * which reads mConfig.
   */
  private static VirtualTableDecayHelper instance = new VirtualTableDecayHelper();

  private VirtualTableDecayHelper() {}

  // Protected constructor for tests
  protected VirtualTableDecayHelper(VirtualTableConfig config) {
    // Reads limits from the given config at once, so a test instance needs no separate config
    // call.
    config(config);
  }

  /**
   * @return the instance
   */
  public static VirtualTableDecayHelper getInstance() {
    // Shared singleton; the tests constructor makes separate instances.
    return instance;
  }


  /**
   * Configure the decay helper
   * @param config
   */
  public void config(VirtualTableConfig config) {
    mConfig = config;
    this.maxDecay = mConfig.getDecayMax();
    // Counting is on if either decay or purge is enabled, because purging depends on the counts.
    this.enabled = mConfig.enableDecay() || mConfig.enablePurge();
  }

  /**
   * Increments the decay counter by 1 for the given VirtualRule key
   *
   * @param key
   * @return value of the decay counter
   */
  public int increment(VirtualRuleKey key) {
    // Disabled or null keys return 0 and create no counter.
    if(enabled && key != null) {
      DecayCounter counter = getCounter(key);
      // A key seen for the first time starts at maxDecay / 2 before this increment.
      return counter.increment();
    }
    return 0;
  }


  /**
   * Remove the decay counter associated with the given VirtualRule key
   *
   * @param key
   * @return true if there was a counter removed for the key, false otherwise
   */
  public boolean remove(VirtualRuleKey key) {
    // Verify that the key is there and continue to remove.
    if( (virtualRuleKeyDecayCounters.containsKey(key) == false)) {
      // Reports whether a counter was there; the check and the removal are separate steps, not one
      // atomic operation.
      return false;
    }

    // Remove it
    virtualRuleKeyDecayCounters.remove(key);
    return true;
  }

  /**
   * Decay all of the indexed decay counters by the decay amount/counter value
   * specified
   *
   * Note: if the virtual table/cache usage counts are not recorded/decaying
   * then they are not considered for removal
   *
   * @return the number of counters that were decayed
   */
  @SuppressWarnings("unchecked")
  public int decayAll() {
    // Reads mConfig before checking enabled, so this throws NullPointerException if config was
    // never called.
    int decayAmount = mConfig.getDecayAmount();
    int maximumNumberToPurge = 0;
    // Worked out before the enabled check, from the map size at this moment.
    boolean includePurge = shouldPurgeFullyDecayedContainers();

    // When disabled, nothing changes, no metrics are written and 0 is returned.
    if (!enabled) {
      return 0;
    }

    PRThread oldThread = null;
    // Purging runs invalidation under a separate batch requestor thread; the caller's thread
    // context is saved so it can be restored in finally.
    if(includePurge) {
      //Store the current thread context
      oldThread = ThreadContainer.get();
      //Prepare a new blank PRThread for invalidation purpose
      prepareThreadForInvalidation();
    }

    // Determine whether we want to purge a container based on size.
    if (mConfig.enableDecay() && getSize() > mConfig.getExecutableCountMax()) {
     // Purge budget brings the size down to the floor; for example, size 1200 and floor 800 allows
     // 400 purges. It is 0 when purging is off.
     maximumNumberToPurge = includePurge ? getSize() - mConfig.getExecutableCountFloor() : 0;
      // Logged on every decay run that finds the table over its maximum.
      oVTableTrace.warn("VTable exceeded the max executable threshold of "+ mConfig.getExecutableCountMax());
    }
    // track the number decayed, fully decayed but not purged, and purged
    int numberDecayed = 0;
    int eligibleForInvalidation = 0;
    int numberPurged = 0;

    // The finally block restores the thread context even if invalidation throws.
    try {
      DecayCounter counter = null;
      // A ConcurrentHashMap key set: the iterator tolerates removal during the loop and does not
      // throw ConcurrentModificationException.
      Set<VirtualRuleKey> keys = virtualRuleKeyDecayCounters.keySet();
      Iterator<VirtualRuleKey> iterator = keys.iterator();
      VirtualRuleKey key = null;

      while (iterator.hasNext()) {
        key = iterator.next();

        // Skip keys whose group class/ins is null
        if (key.getGroupByKey() == null || key.getObjClassDefinition() == null) {
          // noteChange needs both the group key and the class definition, so these keys are
          // neither decayed nor purged.
          continue;
        }

        // Get the counter associated with VirtualRule key
        counter = getCounter(key);

        // Do not decay below 0
        if (counter.getValue() > 0) {
          // Only positive counters decay; numberDecayed counts keys that actually changed.
          counter.decay(decayAmount);
          numberDecayed++;
        }

        // Fully decayed counters are purged while the purge budget lasts,
        // otherwise they are counted as eligible for invalidation
        if (counter.getValue() == 0) {
          // Counters already at 0 from earlier runs are purged too, so a zero counter is
          // invalidated whether or not it just decayed.
          if (includePurge && maximumNumberToPurge > 0) {
            // invalidate the cache
            noteChange(key);
            // Once the budget reaches 0, the remaining zero counters are only counted, not purged.
            maximumNumberToPurge--;
            numberPurged ++;
            // remove from the cache of counters
            remove(key);
          } else {
            eligibleForInvalidation++;
          }
        }
      }

      // Only logs when at least one entry was purged.
      if(oVTableTrace.isInfoEnabled() && numberPurged > 0) {
        oVTableTrace.info("Invalidated the " +numberPurged+ " least frequently used entries from VTable");
      }
    } finally{
      // Restored only when a thread context was switched.
      if (includePurge) {
        //Return to the previous state
        returnThreadStatePostInvalidation(oldThread);
      }
    }


    // Metrics reflect the size after purging.
    VirtualTableMetricsLogWriter.getInstance().setExecutableContainerCount(this.getSize());
    VirtualTableMetricsLogWriter.getInstance().setDecayedToZero(eligibleForInvalidation);
    VirtualTableMetricsLogWriter.getInstance().setNumberPurged(numberPurged);

    // Returns the number decayed, not the number purged.
    return numberDecayed;
  }

  /**
   * Set an oThread ready for invalidation job
   * @return true if the batch requestor was set up, false otherwise
   */
  protected boolean prepareThreadForInvalidation() {
    // Used only to mask the requestor ID in debug output.
    final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();
    //creates the batch requestor
    IPRRequestor mInvalidationRequestor = invalidationRequestor != null ? invalidationRequestor : (IPRRequestor) (PREngineProvider.getSession().borrowRequestor(
            new RequestDescriptor(PRRequestor.RequestorType.toEnum("BATCH"), TenantIdentifier.oDefaultShared)));
    invalidationRequestor = mInvalidationRequestor;

    // check the batch requestor was created, if not log warning and return.
    if (mInvalidationRequestor == null) {
      // The caller still continues, and the purge then runs under whatever thread context is
      // current.
      oVTableTrace.warn("Could not create batch requestor for vTable Purge");
      return false;
    }

    // Set timeout to infinity
    mInvalidationRequestor.setDeleteTimeout(Integer.MAX_VALUE);
    // provide extra info for debug
    mInvalidationRequestor.setClientIPAddress("(VTable Invalidation)");
    // Marks the requestor so it can be recognized in diagnostics.
    mInvalidationRequestor.setLastInputForDiagnostic("(VTable Invalidation)");
    // The new thread becomes the processing thread that invalidation runs on.
    PRThread prtRef = mInvalidationRequestor.getOrCreateThread("STANDARD");
    mInvalidationRequestor.setProcessingThread(prtRef);

    if (oVTableTrace.isDebugEnabled())
      oVTableTrace.debug(StringUtils.concat(0, "VTable Invalidation Requestor ID: ", mRequestorIdMasker.mask(mInvalidationRequestor.getId())));

    // not shutting this one down even after every run
    mInvalidationRequestor.setPublicTermination(false);

    // The borrowed requestor is kept and reused by later runs; setPublicTermination(false) is set on
    // it.
    return true;
  }


  /**
   * Return the Thread/Requestor (returned from prepareInvalidation(), representing the current thread state)
   * to its previous state (as represented by oldThread);
   *
   * @param oldThread
   */
  protected void returnThreadStatePostInvalidation(PRThread oldThread) {
    // Cleanup errors are logged and swallowed so the thread context is still restored.
    try {
      RAClientContainer.cleanup();
    } catch (Exception ex) {
      oVTableTrace.error("Error cleaning up RAClient while initializing VTable invalidation", ex);
    }
    // With no saved thread, the context is cleared instead of leaving the batch thread in place.
    if (oldThread == null) {
      ThreadContainer.clear();
    } else {
      ThreadContainer.put(oldThread);
    }
  }

  /**
   * Performs rule invalidation at the class level
   *
   * @param key
   */
  protected void noteChange(VirtualRuleKey key) {
    // Invalidation failures are logged and swallowed; decayAll still counts the key as purged and
    // removes it.
    try {
      PREngineProvider.getGen().noteChange(key.getObjClassDefinition(), key.getGroupByKey(), false, false);
    } catch (BadClassDefinitionException e) {
      oVTableTrace.warn("Unable to invalidate class due to a Bad Class Definition", e);
    } catch (BadInputException e) {
      oVTableTrace.warn("Unable to invalidate class", e);
    }

  }

  /**
   * Disabled or null key returns 0 without storing anything; otherwise a counter may be created
   * first.
   */
  public int setCount(VirtualRuleKey key, int value) {
    if(enabled && key != null) {
      DecayCounter counter = getCounter(key);
      return counter.setValue(value);
    }
    return 0;
  }

  /**
   * Reading a count also creates a counter at maxDecay / 2 when the key has none.
   */
  public int getCount(VirtualRuleKey key) {
    if(enabled && key != null) {
      DecayCounter counter = getCounter(key);
      return counter.getValue();
    }
    return 0;
  }


  /**
   * Returns the associated decay counter associated with the specified VirtualRule key
   * <br/>
   * <b>Note:</b> If the virtual rule does not have an existing counter associated with it,
   *              then a counter is created and returned
   *
   * @param key
   * @return DecayCounter
   */
  private DecayCounter getCounter(VirtualRuleKey key) {
    // get-then-put is not atomic, so two threads can both create a counter for the same key; the
    // last put wins.
    DecayCounter counter = virtualRuleKeyDecayCounters.get(key);
    if (counter == null) {
      counter = new DecayCounter();
      // Set the counter's max amount
      counter.setMaxValue(maxDecay);
      // Set the initial count to the half the max amount
      counter.setValue( (maxDecay / 2));
      // Add the decay counter for the virtual rule key
      virtualRuleKeyDecayCounters.put(key,counter);
    }
    return counter;
  }

  /**
   * Counts only keys that have counters, not all the entries in the vtable.
   */
  public int getSize() {
    return virtualRuleKeyDecayCounters.size();
  }

  /**
   * Has limits on the size of containers, so enforce them.
   * @return true if purging is enabled and the maximum size is exceeded
   */
  public boolean shouldPurgeFullyDecayedContainers() {
    // Purge needs both the flag and the size above the maximum; being equal to the maximum does
    // not purge.
    return mConfig.enablePurge() && getSize() > mConfig.getExecutableCountMax();
  }

}
