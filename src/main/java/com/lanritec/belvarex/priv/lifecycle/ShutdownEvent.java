package com.lanritec.belvarex.priv.lifecycle;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class provides an event to be passed to listeners by the shutdown manager. It provides a reason for the event
 * to be fired (because an application is preparing to stop, or because an application is currently stopping).
 */
public class ShutdownEvent {
  private static final String VERSION = ModuleVersion.register("$Id: ShutdownEvent.java 69724 2013-09-24 19:19:02Z AlexMorgan $");

  /**
   * The reason passed to listeners to indicate an application is preparing to stop.
   */
  public static final String PREPARE_TO_STOP = "prepare_to_stop";

  /**
   * The reason passed to listeners to indicate an application is stopping.
   */
  public static final String STOP_NOW = "stop_now";

  private String mReason;

  /**
   * Constructor for this event. The provided reason parameter is not validated; a reason matching one of the two
   * defined public values (ignoring case) is normalized to that value, and a null reason becomes an empty string.
   * 
   * @param aReason
   *          A <code>String</code> containing the reason for this event
   */
  public ShutdownEvent(String aReason) {
    // Case-insensitive matches collapse to the constants, so "STOP_NOW" or "Stop_Now" both come
    // out as STOP_NOW and listeners may compare with equals or even ==.
    String reason = aReason;
    if (PREPARE_TO_STOP.equalsIgnoreCase(reason)) {
      reason = PREPARE_TO_STOP;
    }
    else if (STOP_NOW.equalsIgnoreCase(reason)) {
      reason = STOP_NOW;
    }
    else if (reason == null) {
      // Only a null reason becomes empty; any other unrecognized text is kept as given, so
      // getReason never returns null.
      reason = "";
    }

    mReason = reason;
  } // constructor

  /**
   * Get the reason for this event.
   * 
   * @return A <code>String</code> containing the reason for this event
   */
  public String getReason() {
    return mReason;
  } // getReason

} // ShutdownEvent
