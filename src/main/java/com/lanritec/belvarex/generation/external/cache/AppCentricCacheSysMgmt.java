package com.lanritec.belvarex.generation.external.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

/**
     * APPCENTRIC METHODS
     *
     * The methods that follow are 'appCentric'.
     * For some operations we break down the map according to the
     * "individual" maps that hold the entries for each distinct
     * appCentricClassName. Otherwise, for some operations we combine
     * (in the obvious way) the submaps so that the individual maps
     * look like one whole huge map and it is treated
     * as such by the caller.
    **/
public interface AppCentricCacheSysMgmt extends AssemblyCacheSysMgmt
{
  /**
   * Inherits the shared management methods and narrows a few to treat the per-appCentricClassName
   * submaps as one cache.
   */
  static final String VERSION = ModuleVersion.register("$Id: AppCentricCacheSysMgmt.java 48960 2013-03-13 20:31:00Z AveryBrooks $");

    //--------------------------------------
    // UTILITY METHODS
    //--------------------------------------

    /*
     * Returns an array of the estimated sizes of the submaps.
     */
    @Override
    public long[] estimateSize();

    /**
    *   Get the unique High Level List. 
    *   @return set of High Level names
    **/
    public Set getShortcutList();

    /**
       *  Get the cache summary
       *
       *  With the appCentric focus, we need to treat the individual maps
       *  as a unit for cacheSummary and the like
       **/
    @Override
    public Map<String, String> getCacheSummary();

    /**
     *   Clear out memory cache
     *   @return summary of number of entries deleted
    */
    public String clearMemoryCache();

    // -------------------- Database Save Entries and Shortcuts

    /**
     * Dump assembledClassEntries (pdc_prediagnostic_cache)
    */
    public Map dumpEntriesFromDatabase(PrintWriter out, String whichNode);
   /**
    * Dump entry dependencies records (includes pdc_sim (database cache heuristics) )
   */
    public Map dumpDependenciesFromDatabase(PrintWriter out, String whichNode);
   // For curiosity about which entries go with which shortcut...
   /**
    * Dump shortcuts (pdc_shortcut table)
   */
    public Map dumpShortcutsFromDatabase(PrintWriter out, String whichNode);
}
