/*
 * Adds to Specializer a no-argument getSpecializedList, which returns a list without the
 * unspecialized list and UserSpecializations that the inherited methods need.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;

public interface RSLSpecializer extends Specializer
{
  public static final String VERSION = ModuleVersion.register("$Id: RSLSpecializer.java 28680 2012-06-04 11:39:03Z JohnDoe $");

  public abstract List<RuleSetSpecification> getSpecializedList();
}
