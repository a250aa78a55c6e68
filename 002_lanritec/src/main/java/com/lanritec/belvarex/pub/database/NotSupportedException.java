package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Indicates that a requested operation is not supported
 * at present.
 */
public class NotSupportedException extends PRException
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: NotSupportedException.java 0 2019-10-10 14:59:54Z - $");

  private static final LogHelper oLog = new LogHelper(NotSupportedException.class);

  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Creates the exception with warning severity (20).
   * @param aMessageTxt is directly copied into the exception.
   */
  public NotSupportedException(String aMessageTxt)
  {
    super(20, aMessageTxt,null,null);
  }

  public NotSupportedException(int aSeverity, String aMessageName, String aMessageParms)
  {
    // Unlike the one-argument form, the caller chooses the severity, and the text is given as a
    // message name plus parameters rather than copied in directly.
    super(aSeverity, aMessageName, aMessageParms);
  }
}
