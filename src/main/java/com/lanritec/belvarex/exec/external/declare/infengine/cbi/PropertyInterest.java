/*
 * A read-only pairing of a watched property name with the keys of the rules that depend on it,
 * describing one class's part of the declarative network.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import java.util.List;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A property that a class of the declarative network watches, and the keys of the rules
 * interested in it.
 */
public interface PropertyInterest
{
  public static final String VERSION = ModuleVersion.register("$Id: PropertyInterest.java $");

  public String getPropertyName();

  public List<String> getRulesInterested();
}
