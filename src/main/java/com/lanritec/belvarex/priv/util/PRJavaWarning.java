package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 *
 * This Class is a simple container to hold the details of a Java compilation warning
 * or error.
 *
 * It holds the line number, the highlighted error text, and a string describing the error.
 *
 */
public class PRJavaWarning
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PRJavaWarning.java,v 1.3 2006/04/26 21:06:18 jdoe Exp $");

  /**
   * Public fields can be set directly, bypassing the setters.
   */
  public int lineNumber;
  public String errorLine;
  public String description;

  /**
   * Constructor
   */
  public PRJavaWarning()
  {
  }
  /**
   * Set the description of the warning.
   */
  public void setDescription(
    String aDescription)

  {
    description = aDescription;
  }
  /**
   * Get the description of the warning.
   */
  public String getDescription()

  {
    return description;
  }
  /**
   * Set the text of the offending line.
   */
  public void setErrorLine(
    String aErrorLine
    )

  {
    errorLine = aErrorLine;
  }
  /**
   * Get the text of the offending line.
   */
  public String getErrorLine()

  {
    return errorLine;
  }
  /**
   * Set the line number of the warning.
   */
  public void setLineNumber(
    int aLineNumber)

  {
    lineNumber = aLineNumber;
  }
  /**
   * Get the line number of the warning.
   */
  public int getLineNumber()
  {
    return lineNumber;
  }

  public String toString()

  {
    // Renders as, e.g., "Line 12|:x = ;:|missing value" for line 12.
    return StringUtils.concat(0, "Line ", String.valueOf(lineNumber), "|:", errorLine, ":|", description);
  }
}
