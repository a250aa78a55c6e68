/*
 * Reports that a property's reference type is not supported for ES report resolution. It adds the
 * type name to the shared property alert data for guardrail, issue and string output.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.datastore.alert.AlertAnnotations;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

class ESNotSupportedReferenceTypeAlert extends ESNotSupportedPropertyAlert {

  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");

  static final String PROPERTY_TYPE_KEY = "propertyType";
  private final String propertyType;

  ESNotSupportedReferenceTypeAlert(String className, String reportName, String propertyName,
      String propertyType, boolean isQueryOnlyMode) {
    this(null, className, reportName, propertyName, propertyType, isQueryOnlyMode);
  }

  ESNotSupportedReferenceTypeAlert(String message, String className, String reportName, String propertyName,
      String propertyType, boolean isQueryOnlyMode) {
    // The isQueryOnlyMode flag is passed to the parent as its validation-only mode. The type must
    // then be non-null and non-blank.
    super(message, className, reportName, propertyName, isQueryOnlyMode);
    this.propertyType = Objects.requireNonNull(propertyType);
    Preconditions.checkArgument(StringUtils.isNotBlank(propertyType));
  }

  @AlertAnnotations.Guardrail(code = "pxESNotSupportedReferenceType")
  public StringMap toGuardrail() {
    final StringMap params = createGuardrailParams();
    params.putString(PROPERTY_TYPE_KEY, propertyType);
    return params;
  }

  /**
   * Placeholders map to list positions: {0} report, {1} class, {2} property, {3} property type,
   * {4} alert message. The display format leaves out the report name and the message.
   */
  @AlertAnnotations.Issue(code = 210, displayMessageFormat = "Property type \"{3}\" is not supported for {1}.{2}",
      messageFormat = "[{0}]\tProperty type \"{3}\" is not supported for {1}.{2}. {4}")
  public List<Object> toIssue() {
    return Lists.<Object>newArrayList(reportName, className, propertyName, propertyType, getMessage());
  }

  @Override
  public String toString() {
    // Adds the type after the entries built up the parent chain, which end with the property name.
    return createStringHelper()
        .add(PROPERTY_TYPE_KEY, propertyType)
        .toString();
  }

}
