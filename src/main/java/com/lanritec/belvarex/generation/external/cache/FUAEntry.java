/*
 * Declares an assembly cache entry that adds an identifier, personal and original keys and a
 * defining rule handle to FUAEntryBase; its entry type constant is Assembly.
 */
package com.lanritec.belvarex.generation.external.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Map;

public interface FUAEntry extends FUAEntryBase
{
  static final String VERSION = ModuleVersion.register("$Id: FUAEntry.java 37230 2012-10-20 19:59:38Z TaylorReed $");

  static final String CACHE_ENTRY_TYPE = "Assembly";

  @Override
  public boolean isEnabled();

  public String getIdentifier();

  public Map<String, String> getPersonalKeys();

  public StringMap getOriginalKeys();

  public String getDefiningRuleHandle();
}
