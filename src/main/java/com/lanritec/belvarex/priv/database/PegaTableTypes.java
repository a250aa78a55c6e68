/*
 * Five fixed table categories; a switch over them must handle DATA, RULES, WORK, CORE and
 * HISTORYDATA, and ordinals follow this order.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum PegaTableTypes {
   DATA,
   RULES,
   WORK,
   CORE,
   HISTORYDATA;

   public static final String COPYRIGHT = "Copyright (c) 2016  Acme Software";
   public static final String VERSION = ModuleVersion.register("$Id: PegaTableTypes.java 0 2019-10-10 14:59:42Z - $");
}
