/*
 * A container contract for IActionRequestRegistrar instances keyed by harness ID. create takes a
 * request URI and a harness ID, get and remove take that ID, and getHarnessIDsRegistered returns a
 * Set of IDs for a given thread name.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IActionRequestRegistrar;

import java.util.Set;

public abstract interface IActionRequestRegistrarContainer
{
  public static final String VERSION = ModuleVersion.register("$Id: IActionRequestRegistrarContainer.java 106313 2014-09-24 10:08:38Z RobinLee $");
  
  IActionRequestRegistrar get(String aHarnessID);

  Set<String> getHarnessIDsRegistered(String aThreadName);

  boolean isEmpty();

  void clear();

  IActionRequestRegistrar create(String requestURI, String harnessID);

  void remove(String aHarnessID);

  void harnessIDCleanup();

  void removeActionRequestMaps(String key);
  
  void initCoverage();
}
