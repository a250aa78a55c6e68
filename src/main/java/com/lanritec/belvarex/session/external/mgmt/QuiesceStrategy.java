package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * NOT FOR CUSTOMER USE ** this class and all its members are "internal use" and subject to change without notice.
 */
public enum QuiesceStrategy
{
   /**
    * These are the two ways of draining a node during quiesce. Code that switches on this enum has
    * to handle both.
    */
   immediateDrain,
   slowDrain;

      @SuppressWarnings("unused")
      private static final String VERSION = ModuleVersion.register("$Id: QuiesceStrategy.java 161930 2015-11-05 15:27:12Z UserFoxtrot $");
}
