/*
 * Reports that an operation cannot be applied to a property during ES report resolution. It
 * extends the property alert with the operation name and exposes that name through its guardrail,
 * issue and string forms.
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

class ESNotSupportedOperationAlert extends ESNotSupportedPropertyAlert {

  static final String OPERATION_KEY = "operation";

  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");


  ESNotSupportedOperationAlert(String className, String reportName, String propertyName, String operation, boolean validationOnlyMode) {
    this(null, className, reportName, propertyName, operation, validationOnlyMode);
  }

  ESNotSupportedOperationAlert(String message, String className, String reportName, String propertyName, String operation, boolean validationOnlyMode) {
    super(message, className, reportName, propertyName, validationOnlyMode);

    // A null operation fails with NullPointerException before the blank check runs. The blank
    // check rejects empty or whitespace-only names with IllegalArgumentException, and both run
    // after the parent constructor's checks.
    this.operation = Objects.requireNonNull(operation);
    Preconditions.checkArgument(StringUtils.isNotBlank(operation));
  }

  @AlertAnnotations.Guardrail(code  = "pxESNotSupportedOperationForType")
  public StringMap toGuardrail() {
    final StringMap params = createGuardrailParams();
    params.putString(OPERATION_KEY, operation);
    return params;
  }

  /**
   * List positions feed the format placeholders: {0} report name, {1} class, {2} property, {3}
   * operation, {4} alert message. With class C, property p and operation x, the display text
   * reads: Operation "x" is not supported for C.p.
   */
  @AlertAnnotations.Issue(code = 270, displayMessageFormat = "Operation \"{3}\" is not supported for {1}.{2}.",
          messageFormat = "[{0}]\tOperation \"{3}\" is not supported for {1}.{2}. {4}")
  public List<Object> toIssue() {
    return Lists.<Object>newArrayList(reportName, className, propertyName, operation, getMessage());
  }

  @Override
  public String toString() {
    return createStringHelper()
        .add(OPERATION_KEY, operation)
        .toString();
  }

  protected final String operation;
}
