/*
 * Joins RuleSetSpecification with Comparable, adding nothing besides its registered version
 * string.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Top level representation of a RuleSet.
 */
public interface RuleSet extends RuleSetSpecification, Comparable
{

  public static final String VERSION =
      ModuleVersion.register("$Id: RuleSet.java 69724 2013-09-24 19:19:02Z DevUserB $");

}
