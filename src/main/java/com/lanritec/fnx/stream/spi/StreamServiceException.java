/*
 * Runtime exception that carries an ExceptionType and builds its message from the type's template,
 * formatting in any extra arguments.
 */
package com.lanritec.fnx.stream.spi;

public class StreamServiceException extends RuntimeException {
  private final ExceptionType type;
  private final String message;

  public StreamServiceException(ExceptionType exceptionType, Object... subMessage) {
    super();
    this.type = exceptionType;
    // Only non-empty arguments trigger formatting, so UNKNOWN_STREAM with "orders" yields "Unknown
    // stream orders"; otherwise the template is used as is.
    if (subMessage != null && subMessage.length > 0) {
      this.message = String.format(exceptionType.getMessage(), subMessage);
    } else {
      this.message = exceptionType.getMessage();
    }
  }

  public StreamServiceException(ExceptionType type, Throwable e, Object... subMessage) {
    super(e);
    this.type = type;
    if (subMessage != null && subMessage.length > 0) {
      this.message = String.format(this.type.getMessage(), subMessage);
    } else {
      this.message = this.type.getMessage();
    }
  }

  /**
   * Overridden because neither constructor passes the formatted text to the superclass.
   */
  @Override
  public String getMessage() {
    return this.message;
  }

  public ExceptionType getType() {
    return type;
  }
}
