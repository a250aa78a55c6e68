/*
 * Defines what every rule candidate exposes: its availability, instance and object class, ruleset,
 * page, and whether it hides or deletes rules. It also provides a shared test of whether any
 * circumstance or date qualifier is set.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleCharacteristics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.RuleSet;

public abstract class RuleCandidate extends RuleCharacteristics
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Co.";
  public static final String VERSION = ModuleVersion.register("$Id: RuleCandidate.java,v 1.14 2006/10/11 15:13:16 dev3 Exp $");

  /**
   * Availability values that subclasses compare against; the deleted state is spelled "Withdrawn".
   */
  public static final String sAvailabilityYes = "Yes";
  public static final String sAvailabilityNo = "No";
  public static final String sAvailabilityBlocked = "Blocked";
  public static final String sAvailabilityFinal = "Final";
  public static final String sAvailabilityDeleted = "Withdrawn";

  public abstract ClassDefinition getInstanceClass();

  public abstract ClassDefinition getObjectClass();

  public abstract RuleSet getRuleset();

  public boolean isQualified()
  {
    // True when any one of the six circumstance or date values is non-null, so a candidate with
    // only an end date counts as qualified.
    return (getCircumstanceProperty() != null) ||
        (getCircumstanceVal() != null) ||
        (getCircumstanceDateProperty() != null) ||
        (getCircumstanceDate() != null) ||
        (getStartDate() != null) ||
        (getEndDate() != null);
  }

  public abstract ClipboardPage getPage(PRThread aThread);

  public abstract String getAvailability();

  public abstract boolean isHidingRule();

  public abstract boolean isDeletingRule();

  public abstract String toString();
}
