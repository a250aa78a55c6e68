/*
 * Declares two ways to turn an unspecialized RuleSetSpecification list plus UserSpecializations
 * into a specialized list, one for localization and one for mobile. Only the mobile form also
 * takes a localized flag.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;

public interface Specializer
{
  public static final String VERSION = ModuleVersion.register("$Id: Specializer.java 92436 2014-06-06 17:21:28Z RobinGray $");

  public abstract List<RuleSetSpecification> getSpecializedLocalizeList(List<RuleSetSpecification> unspecializedList, UserSpecializations userSpecializations);

  public abstract List<RuleSetSpecification> getSpecializedMobileList(List<RuleSetSpecification> unspecializedList, UserSpecializations userSpecializations, boolean localized);
}
