package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Collector;

/**
 * Abstract the customer interface to class {@link com.lanritec.belvarex.priv.rulemgmt.Collector}
 */
public interface ICollector extends Collector {
   static final String VERSION = ModuleVersion.register("$Id: ICollector.java 28680 2012-06-04 11:39:03Z KimTaylor $");

   /** Call this to skip logging of instances that are expected but missing */
   void setSkipLoggingOfMissingInstances();
}
