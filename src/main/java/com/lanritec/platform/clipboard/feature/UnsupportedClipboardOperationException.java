/*
 * Unsupported-operation exception whose getMessage wraps the caller's text between a fixed
 * lightweight-mode notice and a pointer to the log files around the current time.
 */
package com.lanritec.platform.clipboard.feature;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

public class UnsupportedClipboardOperationException extends UnsupportedOperationException
{
  private static final long serialVersionUID = 1L;
  /** Version information */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static final String PRE_NEW_GEN_PAGES_MESSAGE = "Because lightweight clipboard mode is enabled, execution has failed.";

  public UnsupportedClipboardOperationException()
  {
    super();
  }

  public UnsupportedClipboardOperationException(String s)
  {
    super(s);
  }

  public UnsupportedClipboardOperationException(String s, Throwable e)
  {
    super(s, e);
  }

  @Override
  public String getMessage()
  {
    // The date is taken each time getMessage runs, not when the exception was created, so two
    // calls can show different times.
    String postNewGenPagesMessage = "Check the log files around " + new Date() + " for more information.";

    // Gives three lines: the fixed notice, "Message : " plus the constructor text (printed as null
    // when none was given), then the log hint.
    return String.format("%s\nMessage : %s\n%s", UnsupportedClipboardOperationException.PRE_NEW_GEN_PAGES_MESSAGE, super.getMessage(), postNewGenPagesMessage);
  }
}
