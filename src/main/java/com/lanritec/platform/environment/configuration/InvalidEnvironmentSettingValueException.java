/*
 * An unchecked exception that keeps the rejected value and also appends it, in quotes, to the
 * message.
 */
package com.lanritec.platform.environment.configuration;

/**
 * Thrown by a setting's reader or transform when the stored value cannot be used; the setting
 * then falls back to its default value.
 */
public class InvalidEnvironmentSettingValueException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final Object value;

  public InvalidEnvironmentSettingValueException(Object value, String message) {
    // For example, value 42 with message "Not a port" gives the message Not a port: '42'. A null
    // value shows as 'null'.
    super(message + ": '" + value + "'");
    this.value = value;
  }

  public InvalidEnvironmentSettingValueException(Object value, String message, Throwable cause) {
    super(message + ": '" + value + "'", cause);
    this.value = value;
  }

  public Object getValue() {
    return value;
  }
}
