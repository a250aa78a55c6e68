package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/*
 * Specialized cache manager invoked to interact with declarative caches. 
 */
public interface DeclarativeCacheManager extends DeclarativePropertyChecker
{

  /**
   * This also extends DeclarativePropertyChecker, so any cache manager can answer the
   * property-in-network questions the clipboard asks.
   */
  static final String VERSION = ModuleVersion.register( "$Id: DeclarativeCacheManager.java 125751 2015-02-26 09:22:04Z DevOne $" );

  /**
   * Reset the cache entirely
   */
  void reset();
  
  /**
   * Reset the cache if needed.
   */
  void resetIfNeeded();
  
  /**
   * Set the token for next TS based invalidation.
   */
  void setNextInvalidationTimeStamp();

  /**
   * Add a request for pulse delivery for the class/property combo specified
   * 
   * @param rContext Current thread context
   * @param className For a local cache, matching script page class; for a global cache, this is the class specifier
   *        (possibly with wildcards) that prompted the change
   * @param propertyName Name of property that has been updated, or * for all properties present
   * @param instanceName Name of instance that has been updated. Is set to * for wildcard class change notes.
   */
  void notePulseChange( IPRThread rContext, String className, String propertyName, String instanceName );

  /**
   * Note that we have a local page changed to this clipboard entry necessitating a refresh on all local page caches.
   * 
   * @param rContext Current thread context
   * @param clipboardEntry Entry in change, containing the local page
   * @param indInvalidateRules flag indicating whether corresponding rules should be invalidated
   */
  void noteLocalChange( IPRThread rContext, ClipboardPage clipboardEntry, boolean indInvalidateRules );

  /**
   * Get total size (in number of entries) of global and local caches
   */
  int getTotalCacheCount();

  /**
   * Approximate total size of all global and local caches
   */
  int getTotalCacheSizeEstimate();

  /**
   * Estimate the size of this cache manager. The value is approximate.
   */
  int estimateSize();

  /**
   * Returns the number of times Global DeclarativeClasses were invalidated.
   */
  int getNumGlobalClassInvalidates();
  
  /**
   * Returns the number of times runtime declarative classes for this thread were invalidated.
   */
  int getNumRuntimeClassInvalidates();
  /**
   * Returns the number of times rule caches were invalidated.
   */
  int getNumRuleInvalidates();

  /**
   * Returns the number of times Runtime Class Caches were rebuilt.
   */
  int getNumRuntimeClassBuilds();

  /**
   * Returns the number of times Global Class Caches were rebuilt.
   */
  int getNumGlobalClassBuilds();
  /**
   * Load global declarative classes, if not loaded already.
   * @return number of classes loaded/unloaded
   */
  int loadGlobalDeclarativeClasses( IPRThread dContext);

  /**
   * Change notification for class delete
   */
  void noteChangeDelete( IPRThread rContext, String className );

  /**
   * Interface to processing subsystem, to let various objects in hook to exposed pieces of information/behavior
   */
  ProcessingSupport getProcessingSupport();
    
  /**
   * A callback pair: action must be invoked only when qualifies returns true for the same target
   * manager.
   */
  static interface ConditionalOperation
  {
    /**
     * This method makes no change to the manager; it only decides whether the action must run.
     */
    boolean qualifies( DeclarativeCacheManager target ); // true if action must be taken

    void action( DeclarativeCacheManager target ); // an action to be performed when this test is satisfied
  }

  /**
   * An operation on every tenant's cache manager but the shared one.
   */
  static abstract class AllTenantsExceptSharedOperation implements ConditionalOperation
  {
    public boolean qualifies( DeclarativeCacheManager target )
    {
      return !target.isSharedDeclarativeCacheManager();
    }
  }

  /**
   * Determine if the global/local declarative cache manager is initialized.
   */
  boolean isgDeclarativeInfoInitialized();

  /**
   * Noting that the Meta Cache Tables & Classes is ready. 
   */
  void noteMetaCacheTablesAndClassesReady();

  /**
   * Check if this is a shared cache manager.
   */
  boolean isSharedDeclarativeCacheManager();
  

}
