/*
 * An unchecked exception that also serves as a query execution alert for ES resolution, carrying
 * the class name it concerns and a mode flag. The three constructors differ only in whether a
 * message and a cause are given. Logging goes through toString, which builds its text from
 * createStringHelper so that subclasses can add more fields.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;

import java.util.Objects;

/**
 * Query execution alert raised during ES resolution
 */
class ESResolutionAlert extends IllegalStateException implements QueryExecutionAlert
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  private static final long serialVersionUID = 1L;
  static final String CLASS_NAME_KEY = "className";

  protected final String className;
  private final boolean validationOnlyMode;

  ESResolutionAlert(String className, boolean validationOnlyMode)
  {
    this.className = className;
    this.validationOnlyMode = validationOnlyMode;
  }

  ESResolutionAlert(String message, String className, boolean validationOnlyMode)
  {
    super(message);
    this.className = className;
    this.validationOnlyMode = validationOnlyMode;
  }

  ESResolutionAlert(String message, Throwable cause, String className, boolean validationOnlyMode)
  {
    // The cause must not be null, or a NullPointerException is thrown here; callers that have no
    // cause use the other constructors.
    super(message, Objects.requireNonNull(cause));
    this.className = className;
    this.validationOnlyMode = validationOnlyMode;
  }
  
  @AlertAnnotations.Log
  @Override
  public String toString()
  {
    return createStringHelper().toString();
  }
  
  protected MoreObjects.ToStringHelper createStringHelper()
  {
    // Null values are omitted, so an alert built without a message prints only its class name, and
    // a null class name is dropped as well.
    return MoreObjects.toStringHelper(this).omitNullValues()
      .addValue(getMessage())
      .add(ESResolutionAlert.CLASS_NAME_KEY, className);
  }

  @Override
  public boolean isQueryOnlyMode()
  {
    // The stored validation-only flag is reported under the interface's query-only name.
    return validationOnlyMode;
  }
}
