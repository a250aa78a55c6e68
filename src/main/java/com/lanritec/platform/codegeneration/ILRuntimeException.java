package com.lanritec.platform.codegeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The root runtime exception for the code generation exceptions.
 *
 */
public abstract class ILRuntimeException extends RuntimeException
{

  /**
   * Version Id string
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");


  /** default serial version UID. */
  private static final long serialVersionUID = 1L;

  /**
   * <P>
   * Creates Instance of ILRuntimeException.
   * </P>
   * 
   * @param message A descriptive message
   */
  public ILRuntimeException(final String message)
  {
    // Abstract, so callers throw a concrete subtype; it is unchecked, so it needs no throws
    // declarations.
    super(message);
  }

  /**
   * <P>
   * Creates Instance of ILRuntimeException.
   * </P>
   * 
   * @param message A descriptive message.
   * @param cause The original cause of the exception.
   */
  public ILRuntimeException(final String message, final Throwable cause)
  {
    // Keeps the underlying cause so the original stack trace is preserved.
    super(message, cause);
  }

}
