/*
 * Declares an unchecked exception with the two usual constructors, message alone or message with
 * cause, both passed straight to RuntimeException.
 */
package com.lanritec.belvarex.data.external.rd.validators;

/**
 * A report content that a validator cannot check at all (as opposed to one it finds invalid,
 * which {@link Validator#validate} answers with false and the issues). Unchecked, as
 * {@link Validator#validate} declares no exceptions.
 */
public class ReportContentValidationException extends RuntimeException
{
  /**
   * A fixed serial version, so serialized instances stay compatible while the class's shape is
   * kept.
   */
  private static final long serialVersionUID = 1L;

  public ReportContentValidationException(String aMessage)
  {
    super(aMessage);
  }

  /**
   * Keeps the underlying failure as the cause, so it stays reachable through getCause.
   */
  public ReportContentValidationException(String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }
}
