package com.lanritec.belvarex.generation.external.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.PREngineCache;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
     * An interface that any rule assembly cache entry must support.
    **/
public interface RAEntryBase extends PREngineCache {
    /**
     * All cache entries share this contract so pruning and reporting can treat them alike.
     */
    static final String VERSION = ModuleVersion.register("$Id: RAEntryBase.java 17028 2011-11-11 01:36:12Z LeePorter $");

      /**
       * Returns true if this entry was reloaded at startup.
       * 
       * @return true if this entry was reloaded at startup
      **/
    public abstract boolean reloadedAtStartup();

    /*
     * Returns the elapsed time taken to create this entry.
     */
    public abstract double getEntryCreationElapsedTime();

    /**
     * 
     * Returns the elapsed time taken to load the definition of this entry.
     * 
     */
    public abstract double getEntryLoadElapsedTime();

    /**
     * 
     * Returns the elapsed time taken to save this entry to the database.
     * 
     */
    public abstract double getEntrySaveElapsedTime();

    /**
     * The elapsed creation time, reported by getEntryCreationElapsedTime.
     */
    public abstract void setEntryCreationElapseTime(double elapseTime);

    /**
         *  Returns the name of the class for which this cache entry is defined. The
         *  name is just that of the rule in which the entry was defined, and is
         *  usually different from the name of the class attached to the reference
         *  page, which may be a derived or siloed class.
             **/
    public abstract String getActualAppliesToClassName();

    /**
         * Returns the name of the class assembled for this cache entry.
             **/
    public abstract String getAssembledClassName();

    /**
         * Returns the implementation key of this entry.
             **/
    public abstract String getImplementationKey();

    /**
         * Returns a list of the rules used.
             **/
    public abstract String[] getRulesUsed();

    /**
     * The instance key, resolved in the context of the given thread.
     */
    public abstract String getInsKey( PRThread tls );

    /**
       * Return the rule dependencies for this cache entry
       * @return  the dependencies for each of this entries dependent rules
       */
    public abstract DependentRuleInfo[] getDependentRuleInfos();

    /**
       * Return the rule count
       * @return number of dependent rules
     */
    public abstract int getRuleCount();

    /**
         * Returns the number of times this entry has been used as the value of
         * some AppEntry.
             **/
    public abstract int getUseCount();

    /**
         * Returns the last time this entry was used
             **/
    public abstract long getLastUse();

    /**
         * Returns the key used to match this entry with application entries
             **/
    public abstract String getEntryKey();

    /**
     * Returns the type of this entry. 
     * @return the entry type
     */
    public abstract String getEntryType();

    /**
     * True if this entry is not explicitly disabled.
     */
    public abstract boolean isEnabled();

    /*
     * Convenience method for displaying a RAE
     */
    public abstract String getToString(IPRThread tls);

    /**
         * Returns the page class name in the key of this entry.
             **/
    public abstract String getPrimaryPageClassName();


}
