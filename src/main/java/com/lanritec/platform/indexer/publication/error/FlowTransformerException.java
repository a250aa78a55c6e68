package com.lanritec.platform.indexer.publication.error;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception for Flow Transformer errors
 */
public class FlowTransformerException extends RuntimeException {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Initializes a new FlowTransformerException with the specified error message.
   *
   * @param message The error message to be associated with the exception.
   */
  public FlowTransformerException(String message) {
    // This is unchecked, so transformers and callers can throw it without declaring it in a throws
    // clause.
    super(message);
  }

  /**
   * Initializes a new FlowTransformerException with the specified error message and inner exception.
   *
   * @param message The error message to be associated with the exception.
   * @param cause   The cause of the exception.
   */
  public FlowTransformerException(String message, Throwable cause) {
    // Keeping the cause preserves the underlying failure's stack trace for diagnosis.
    super(message, cause);
  }

}
