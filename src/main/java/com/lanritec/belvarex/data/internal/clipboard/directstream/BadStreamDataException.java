package com.lanritec.belvarex.data.internal.clipboard.directstream;

/**
 * Thrown when stream data is irregular or corrupted.
 */
public final class BadStreamDataException  extends Exception
{

  /**
   * Serial Version UID
   */
  static final long serialVersionUID = 160507011920000L;
  
  /**
   * The cause may be null; callers in this package pass null when there is no underlying exception
   * to wrap.
   */
  public BadStreamDataException(String aMsg, Throwable aCause)
  {
    super(aMsg, aCause);
  }  
}
