/*
 * Contract for a broker service that is started through a single runService call, which takes no
 * arguments and returns nothing.
 */
package com.lanritec.belvarex.priv.logicaldatastore.archivebroker;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface DataBrokerService {
  static final String VERSION = ModuleVersion.register("$Id:DataBrokerService.java $");

  public void runService();

}/* DataBrokerService */
