/*
 * Declares a rule candidate as listed by VirtualRuleCacheSysMgmt, extended with a string-to-string
 * aspect map and a tenant id string.
 */
package com.lanritec.belvarex.generation.external.cache;

import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public interface IVirtualTableCandidate extends RuleCandidate
{
  static final String VERSION = ModuleVersion.register("$Id: IVirtualTableCandidate.java 96446 2014-07-03 16:08:38Z JamieWalsh $");

  /* For general cache ops */
  public Map<String, String> aspectInfo();

  /* For the vtable */
  public String getTenantId();
  
}
