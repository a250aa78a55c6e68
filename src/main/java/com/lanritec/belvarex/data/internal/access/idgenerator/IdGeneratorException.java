/*
 * A checked exception that carries the message and the underlying cause of a failed ID generation
 * up to the caller.
 */
package com.lanritec.belvarex.data.internal.access.idgenerator;

/**
 * A unique ID could not be generated (the database failed, or the generator could not reserve
 * the next value).
 */
public class IdGeneratorException extends Exception
{
  private static final long serialVersionUID = 1L;

  public IdGeneratorException(String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }
}
