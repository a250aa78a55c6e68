package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleCharacteristics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSet;

/**
 * <p>
 * Represents a specification for which rules are applicable in a given
 * situation.
 * </p>
 */
public abstract class RuleCandidate extends RuleCharacteristics
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: RuleCandidate.java,v 1.9 2006/04/27 15:03:03 devuser Exp $");

  public abstract ClassDefinition getInstanceClass();

  public abstract RuleSet         getRuleset();

  public abstract ClassDefinition getObjectClass();

  public abstract ClipboardPage   getPage( PRThread aThreadContext );

  // Availability flag values: Yes No Blocked Final
  public static final String      sAvailabilityYes     = "Yes";
  /**
   * These strings are the accepted availability values returned by getAvailability.
   */
  public static final String      sAvailabilityNo      = "No";
  public static final String      sAvailabilityBlocked = "Blocked";
  public static final String      sAvailabilityFinal   = "Final";

  /**
   * Return the availability of the associated rule.
   * @return the availability of the associated rule.
   */
  public abstract String getAvailability();

  /**
   * Package-private, so only classes in this package can trigger a full read.
   */
  abstract void readAll() throws DatabaseException;

  public boolean isQualified()
  {
    // True when any circumstance or date-range field is set; a rule with none of these is the
    // unqualified base version.
    return ( ( getCircumstanceProperty() != null ) || ( getCircumstanceVal() != null ) || ( getCircumstanceDateProperty() != null )
        || ( getCircumstanceDate() != null ) || ( getStartDate() != null ) || ( getEndDate() != null ) );
  }

  @Override
  public abstract String toString();
}
