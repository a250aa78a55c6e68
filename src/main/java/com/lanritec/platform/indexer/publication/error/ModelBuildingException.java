package com.lanritec.platform.indexer.publication.error;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The ModelBuildingException class extends FlowTransformerException and represents an exception
 * that occurs during the process of model building.
 */
public class ModelBuildingException extends FlowTransformerException {

  private static final String VERSION = ModuleVersion.register("$Id: $");

  /**
   * Instantiates a new ModelBuildingException with the specified error message.
   *
   * @param message the error message associated with the exception.
   */
  public ModelBuildingException(String message) {
    // Because this extends FlowTransformerException, any handler for transformer failures also
    // catches model-building failures.
    super(message);
  }

  /**
   * Instantiates a new ModelBuildingException with the specified error message and cause.
   *
   * @param message the error message associated with the exception.
   * @param cause   the cause of the exception.
   */
  public ModelBuildingException(String message, Throwable cause) {
    // The cause is kept so the original error stays attached to the model-building failure.
    super(message, cause);
  }

}
