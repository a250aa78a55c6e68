package com.lanritec.belvarex.pub.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 *  A MissingPropertyException exception is thrown to report
 *  that a property chain could no longer be resolved due to
 *  the unavailability of some property value.
 */
public class MissingPropertyException extends ChainingException
{
  /** The version string. */
  private static final String VERSION = ModuleVersion.register("$Id: MissingPropertyException.java 31 2009-06-24 13:38:04Z devone $");

  static final long serialVersionUID = 1605070119251920000L;

  /**
   *  MissingPropertyException constructor.
   *
   *  @param aPage The page.
   *  @param aReference The reference.
   */
  public MissingPropertyException(ClipboardPage aPage, String aReference)
  {
    // Uses the fixed cause key unless the caller supplies one through the other constructor.
    super("ChainingMissingProperty", aPage, aReference);
  }


  /**
   *  MissingPropertyException constructor with an explicit cause.
   *  
   *  @param aCause The cause for the exception
   *  @param aPage The page.
   *  @param aReference The reference.
   */
  public MissingPropertyException(String aCause, ClipboardPage aPage, String aReference)
  {
    // Lets callers report a missing property under a different cause key while keeping this type.
    super(aCause, aPage, aReference);
  }  


}
