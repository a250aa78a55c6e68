package com.lanritec.belvarex.pub;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is thrown when an operation that required context information fails because the specified context cannot be found.
 *
 */

public class PRMissingContextError extends PRRuntimeError
{
  private static final String VERSION = ModuleVersion
      .register("$Id: PRMissingContextError.java 31 2009-06-24 13:38:04Z devfour $");
  /**
   * Differs from the parent's serialVersionUID; changing either breaks existing serialized data.
   */
  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Constructs a new PRMissingContextError instance.
   */
  public PRMissingContextError()
  {
  }

  /**
   * Constructs a new PRMissingContextError instance with the specified message id.
   *
   * @param aMessage
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   */
  public PRMissingContextError(String aMessage)
  {
    // Resolution, status and diagnostic ID are all handled by the PRRuntimeError constructor.
    super(aMessage);
  }

}
