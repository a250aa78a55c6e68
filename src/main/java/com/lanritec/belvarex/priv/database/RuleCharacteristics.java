/*
 * Read-only view of a rule version's handle, start and end dates, and circumstance property,
 * value, date property, date and type; RuleChooser.ruleApplies takes it as input.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

public interface RuleCharacteristics {
   String VERSION = ModuleVersion.register("$Id: RuleCharacteristics.java 0 2019-10-10 14:59:42Z - $");
   String COPYRIGHT = "Copyright (c) 2003  Acme Software";

   String getHandle();

   Date getStartDate();

   Date getEndDate();

   String getCircumstanceProperty();

   String getCircumstanceDateProperty();

   String getCircumstanceVal();

   Date getCircumstanceDate();

   RuleResolutionStatistics.CircumstanceType getCircumstanceType();
}
