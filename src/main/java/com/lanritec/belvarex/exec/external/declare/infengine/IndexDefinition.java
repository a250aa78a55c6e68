/*
 * Gives read-only access to an index rule: its key, ruleset, page context class and path, purpose,
 * property mappings, index class and When rule keys. It also reports whether blank properties get
 * indexed. The reporter receives it on index write and delete events.
 */
package com.lanritec.belvarex.exec.external.declare.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Collection;

public interface IndexDefinition
{
  public static final String VERSION = ModuleVersion.register("$Id: IndexDefinition.java 28680 2012-06-04 11:39:03Z DeveloperA $");

  public int estimateSize();

  public String getRuleKey();

  public String getRuleSet();

  public String getPageContextClass();

  public String getPageContextPath();

  public String getPurpose();

  public Collection getPropertyMappings();

  public String getIndexClass();

  public StringMap getWhenRuleKeys();

  public boolean indexWithBlankProperties();

  public String getAvailability();

  public String getObjectClass();

  public boolean hasStringGroup();
}
