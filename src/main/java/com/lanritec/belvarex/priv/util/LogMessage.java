package com.lanritec.belvarex.priv.util;

import org.apache.log4j.or.ObjectRenderer;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * A LogMessage object holding a message ID, a message and two key performance indicators.
 *
 * It renders itself as the fields separated by '*', with '*' in the message escaped.
 */
public class LogMessage implements ObjectRenderer {
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: LogMessage.java,v 1.9 2006/05/02 22:06:58 bwong Exp $");

  private String mMessageID;
  private String mMessage;
  private long mKeyPerfomanceIndicator1 = 0;
  private long mKeyPerfomanceIndicator2 = 0;

  /**
   * Constructor to create a LogMessage.
   * @param aMessageID The message ID.
   * @param aMessage The message text.
   * @param aKPI1 The first key performance indicator.
   * @param aKPI2 The second key performance indicator.
   */
  public LogMessage(String aMessageID, String aMessage, long aKPI1, long aKPI2) {
    mMessageID = aMessageID;
    mMessage = aMessage;
    mKeyPerfomanceIndicator1 = aKPI1;
    mKeyPerfomanceIndicator2 = aKPI2;
  }

  /**
   * Renders the string format for the message.
   *
   * @return this LogMessage formatted as a String
   */
  public String toString() {
    // Only '*' in the message is escaped, e.g. ID "M1", KPIs 5 and 7, message "a*b" gives
    // M1*5*7*a\*b; '*' in the message ID is left as is.
    return StringUtils.concat(0, mMessageID, "*", Long.toString(mKeyPerfomanceIndicator1), "*", Long.toString(mKeyPerfomanceIndicator2), "*", StringUtils.replaceAll(mMessage, "*", "\\*"));
  }

  /**
   * The doRender() is the default ObjectRenderer method; uses the toString() value of the object to be rendered (which generated the log event)
   *
   * @param something Disregarded.
   *
   * @return The toString() of this.
   */
  public String doRender(Object something) {
    // The rendered object is ignored, so this renderer always prints itself, not the logged
    // object.
    return toString();
  }

  /**
   * Get the LogMessages basic message.
   *
   * @return The message.
   */
  public String getMessage() {
    return mMessage;
  }

  /**
   * Set a message for this log message.
   *
   * @param aMessage The message to use.
   */
  public void setMessage(String aMessage) {
    mMessage = aMessage;
  }

  /**
   * Get the LogMessages basic messageID.
   *
   * @return The messageID.
   */
  public String getMessageID() {
    return mMessageID;
  }

  /**
   * Set a messageID for this log message.
   *
   * @param aMessageID The messageID to use.
   */
  public void setMessageID(String aMessageID) {
    mMessageID = aMessageID;
  }

}
