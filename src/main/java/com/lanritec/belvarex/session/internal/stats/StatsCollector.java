package com.lanritec.belvarex.session.internal.stats;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * Generic stats collector interface
 *
 */

public interface StatsCollector {


   /**
    * Registering the version string makes this interface appear in the module version registry
    * when it is loaded.
    */
   public static final String VERSION = ModuleVersion.register("$Id: StatsCollector.java 28677 2012-06-04 11:24:31Z JaneDoe $");

   /**
    * Logs the call statistics to a collector
    * @param args info items
    */
   public void logCall(final Map args);

}
