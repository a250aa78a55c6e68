package com.lanritec.belvarex.priv.logicaldatastore.archivebroker;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Contract for a service that is started through a single no-argument call.
 */
public interface DataBrokerService
{

  static final String VERSION = ModuleVersion.register("$Id: DataBrokerService.java 0 2019-10-10 14:59:46Z - $");

  static final String COPYRIGHT = "Copyright (c) 2018  Example Corp.";

  /**
   * Takes no input and returns nothing, so any outcome must be handled inside the implementation.
   */
  void runService();

}
