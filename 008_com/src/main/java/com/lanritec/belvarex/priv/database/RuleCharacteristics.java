/*
 * Read-only view of a rule's handle, its start and end dates and its circumstance property, value,
 * date and type, with no setters declared.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

public interface RuleCharacteristics
{
  public static final String VERSION = ModuleVersion.register("$Id: RuleCharacteristics.java 183948 2016-03-28 08:56:19Z HelenWard $");

  public String getHandle();

  public Date getStartDate();

  public Date getEndDate();

  public String getCircumstanceProperty();

  public String getCircumstanceDateProperty();

  public String getCircumstanceVal();

  public Date getCircumstanceDate();

  public RuleResolutionStatistics.CircumstanceType getCircumstanceType();
}
