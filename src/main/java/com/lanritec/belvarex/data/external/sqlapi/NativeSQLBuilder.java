package com.lanritec.belvarex.data.external.sqlapi;

import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;

/**
 * This interface will be implemented to build the native SQL and to get additional SQL information to
 * support query segmentation
 */
public interface NativeSQLBuilder extends INativeSQLBuilder
{
  /**
   * Registering the source revision string at class load makes this interface's version visible
   * through ModuleVersion; the string is kept verbatim.
   */
  String VERSION = ModuleVersion.register("$Id: NativeSQLBuilder.java 187082 2016-04-12 14:40:00Z DevUserA $");

  /**
   * Build the SQL based on the settings set in the builder
   */
  NativeSQLContent build();

  /**
   * Gets the SQL information that is built based on the settings set in the builder
   */
  NativeSQLInfo getNativeSQLInfo();

  /**
   * This method would set the pagename into Report content object.
   *
   * @param pageName
   *            - tableclass
   */
  void setResultsPageName(String pageName);

  /**
   * This method assigned a boolean value which describes whether the query is tenant agnostic(true) or tenant
   * aware(false).
   *
   * @param isTenantQualified
   */
  NativeSQLBuilder setTenantQualification(boolean isTenantQualified);

  /**
   * To remove all SelectFields from the parent report,child report and aggregate of a child report
   */
  void clearAllSelectFields();

  /**
   * To log an alert if the flag for distinct is set and number of ordering fields requested are greater than zero
   */
  void logAlertIfDistinct();

  /**
   * To use the field label as column alias for the aggregate fields
   *
   * @return NativeSQLBuilder
   */
  NativeSQLBuilder useLabelAsColumnAliasForAggregateFileds();

  /**
   * This method assigns a boolean value which describes whether security is applied to the query.
   *
   * @param isSecurityEnabled
   */
  NativeSQLBuilder setSecurityEnabled(boolean isSecurityEnabled);

  /**
   * @return the runtimeFilterLogic of the report definition, null if undefined
   */
  String getRuntimeFilterLogic();
}
