/*
 * Base alert for a report property that ES resolution cannot handle. It holds the report and
 * property names alongside the class name passed to ESResolutionAlert, and supplies shared
 * guardrail parameters, tracer arguments and string output that subclasses extend with their own
 * key.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.datastore.alert.AlertAnnotations;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

class ESNotSupportedPropertyAlert extends ESResolutionAlert {

  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");

  static final String PROPERTY_NAME_KEY = "propertyName";

  ESNotSupportedPropertyAlert(String className, String reportName, String propertyName,
      boolean validationOnlyMode) {
    this(null, className, reportName, propertyName, validationOnlyMode);
  }

  ESNotSupportedPropertyAlert(String message, String className, String reportName,
      String propertyName, boolean validationOnlyMode) {
    // The class name is null-checked inside the super call, so a null fails before the parent
    // constructor runs. The report name is only null-checked, while the class and property names
    // must also be non-blank.
    super(message, Objects.requireNonNull(className), validationOnlyMode);
    this.propertyName = Objects.requireNonNull(propertyName);
    this.reportName = Objects.requireNonNull(reportName);
    Preconditions.checkArgument(StringUtils.isNotBlank(className));
    Preconditions.checkArgument(StringUtils.isNotBlank(propertyName));
  }

  /**
   * Holds only the class and property names. Each subclass guardrail adds its own key to this map
   * before returning it.
   */
  StringMap createGuardrailParams() {
    final StringMap params = new HashStringMap(3);
    params.putString("className", className);
    params.putString(PROPERTY_NAME_KEY, propertyName);
    return params;
  }

  @AlertAnnotations.Tracer(
      highLevelOpMessageFormat = "report resolution of class {0} and name {1}",
      detailMessageFormat = "Falling back to RDBMS. Reason: {2} : {3}")
  public List<String> toTracer() {
    // Tracer placeholders follow these positions: {0} class, {1} report name, {2} alert message,
    // {3} property.
    return ImmutableList.of(className, reportName, getMessage(), propertyName);
  }

  @Override
  protected MoreObjects.ToStringHelper createStringHelper() {
    return super.createStringHelper().add(PROPERTY_NAME_KEY, propertyName);
  }

  protected final String propertyName;
  protected final String reportName;
}
