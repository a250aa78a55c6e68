package com.lanritec.belvarex.priv.lifecycle;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The event class for shutdown events. It is defined as one event with the purpose of signalling the intent to
 * shut down. The <code>mReason</code> field is set to one of the predefined statuses, or kept as given otherwise.
 *
 *
 */
public class ShutdownEvent
{
  public static final String VERSION =
    ModuleVersion.register("$Id: ShutdownEvent.java 0 2019-10-10 14:59:46Z - $");

  public static final String COPYRIGHT = "Copyright (c) 2007  Example Software Ltd.";

  /*--------------------------------------------------------------------------*/
  // Constants for the values used to signify what we mean by shutting down
  /*--------------------------------------------------------------------------*/

  public static final String PREPARE_TO_STOP = "prepare_to_stop";
  /**
   * Both constants are lower case; the constructor maps any casing of these words, such as
   * "STOP_NOW", onto them.
   */
  public static final String STOP_NOW = "stop_now";
  
  /*----------------------------------------------------------------------------*/
  // Instance data
  /*----------------------------------------------------------------------------*/

  private String mReason;

  /*--------------------------------------------------------------------------*/
  // End of instance data
  /*--------------------------------------------------------------------------*/

  /*--------------------------------------------------------------------------*/
  // Constructors
  /*--------------------------------------------------------------------------*/

  /***
   *
   * Instantiates a new shutdown event.
   *
   * @param aReason The reason for the shutdown.
   */
  public ShutdownEvent(String aReason)
  {
    // The two known reasons are matched without regard to case and replaced by the constant
    // itself, so callers may compare getReason() against PREPARE_TO_STOP or STOP_NOW with equals
    // or even ==.
    String reason = aReason;

    if (PREPARE_TO_STOP.equalsIgnoreCase(reason))
    {
      reason = PREPARE_TO_STOP;
    }
    else if (STOP_NOW.equalsIgnoreCase(reason))
    {
      reason = STOP_NOW;
    }
    else if (reason == null)
    {
      reason = "";
    }

    mReason = reason;
  }

  /*--------------------------------------------------------------------------*/
  // Public methods
  /*--------------------------------------------------------------------------*/

  public String getReason()
  {
    return mReason;
  }

}

// Local variables:
// mode: Java
// End:
