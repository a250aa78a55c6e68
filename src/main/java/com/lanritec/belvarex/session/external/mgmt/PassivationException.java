package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

/**
 * A class to signify that an exception occurred during passivation of a requestor, thread, or page
 * The message and contained exception will contain more details
 *
 */
public class PassivationException extends IOException
{
  /**
   * Source version identifier, registered with ModuleVersion.
   */
  private static final String VERSION;
  /**
   * VERSION is assigned in a static block. Its value is the same as it would be with an inline
   * initializer.
   */
  static
  {
    VERSION = ModuleVersion.register( "$Id: PassivationException.java 156873 2015-10-05 20:24:58Z UserFoxtrot $" );
  }

  /** The logging helper - local class logger. */
  private static final LogHelper oLog = new LogHelper( PassivationException.class );
  /**
   * This is an IOException, so it passes through stream-handling code paths that declare
   * IOException. Keep the serialVersionUID fixed for serialized compatibility.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates an exception relating to the passivation of a requestor
   * @param oRequestor the requestor
   * @param oEx the exception that was thrown in passivation
   */
  public PassivationException( IPRRequestor oRequestor, Throwable oEx )
  {
    // The requestor is described by its ID only. A null requestor throws NullPointerException
    // before the message is built.
    this( oRequestor.getId(), oEx );
  }

  /**
   * Creates an exception relating to the passivation of a requestor
   * @param sRequestorName the requestor name
   * @param oEx the exception that was thrown in passivation
   */
  public PassivationException( String sRequestorName, Throwable oEx )
  {
    super( String.format( "Unable to passivate requestor '%s'", sRequestorName ), oEx );
  }

  /**
   * Creates an exception relating to the passivation of a thread
   * @param oRequestor the requestor
   * @param oThread the thread
   * @param oEx the exception that was thrown in passivation
   */
  public PassivationException( IPRRequestor oRequestor, IPRThread oThread, Throwable oEx )
  {
    this( oRequestor.getId(), oThread.getName(), oEx );
  }

  /**
   * Creates an exception relating to the passivation of a thread
   * @param sRequestor the requestor name
   * @param sThread the thread name
   * @param oEx the exception that was thrown in passivation
   */
  public PassivationException( String sRequestor, String sThread, Throwable oEx )
  {
    // The message names the thread first and then the requestor. The arguments are in the opposite
    // order to the constructor's parameters.
    super( String.format( "Unable to passivate thread '%s' of requestor '%s'", sThread, sRequestor ), oEx );
  }

  /**
   * Creates an exception relating to the passivation of a clipboard page
   * @param oRequestor the requestor
   * @param oThread the thread
   * @param sPageName the page name
   * @param oEx the exception that was thrown in passivation
   */
  public PassivationException( IPRRequestor oRequestor, IPRThread oThread, String sPageName, Throwable oEx )
  {
    this( oRequestor.getId(), oThread.getName(), sPageName, oEx );
  }

  /**
   * Creates an exception relating to the passivation of a clipboard page
   * @param oRequestor the requestor
   * @param sThreadName the thread name
   * @param sPageName the page name
   * @param oEx the exception that was thrown in passivation
   */
  public PassivationException( IPRRequestor oRequestor, String sThreadName, String sPageName, Throwable oEx )
  {
    // This overload mixes a requestor object with a thread given by name. It resolves to the
    // all-String form through the requestor's ID.
    this( oRequestor.getId(), sThreadName, sPageName, oEx );
  }

  /**
   * Creates an exception relating to the passivation of a clipboard page
   * @param sRequestorName the requestor name
   * @param sThreadName the thread name
   * @param sPageName the page name
   * @param oEx the exception that was thrown in passivation
   */
  public PassivationException( String sRequestorName, String sThreadName, String sPageName, Throwable oEx )
  {
    // The message reads from the innermost item outward: page, then thread, then requestor.
    super( String.format( "Unable to passivate page '%s' on thread '%s' of requestor '%s'", sPageName, sThreadName, sRequestorName ), oEx );
  }

}
