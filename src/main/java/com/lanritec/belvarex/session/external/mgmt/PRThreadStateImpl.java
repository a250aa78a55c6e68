package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/** The Class PRThreadStateImpl.
 *
 * Base implementation for persistent thread states.
 */

public abstract class PRThreadStateImpl implements PRThreadState {

  private static final String VERSION = ModuleVersion.register( "$Id: PRThreadStateImpl.java 99841 2014-07-31 16:59:29Z UserEcho $" );



  /** The Constant oLog. */
  protected static final LogHelper oLog = new LogHelper( PRThreadStateImpl.class );

  /** The thread reference. */
  protected final IPRThread mThread;
  
  /** Initialize the state with the thread specific information.
   * 
   * @param aThread The thread
   */
  public PRThreadStateImpl( IPRThread aThread ) {
    mThread = aThread;
  }
  
  /**
   * This hook is meant to adjust the thread before it is put into use. The default does nothing,
   * so subclasses override it only when they need extra setup.
   */
  @Override
  public void configureThread() {
    // Nothing to configure by default
  }
} //End of PRThreadStateImpl.
