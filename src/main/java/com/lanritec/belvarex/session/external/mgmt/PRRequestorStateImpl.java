package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/** The Class PRRequestorStateImpl.
 *
 * Base implementation for persistent requestor states.
 */

public abstract class PRRequestorStateImpl implements PRRequestorState {

  private static final String VERSION = ModuleVersion.register( "$Id: PRRequestorStateImpl.java 153685 2015-09-15 08:56:15Z UserCharlie $" );


  /** The Constant oLog. */
  protected static final LogHelper oLog = new LogHelper( PRRequestorStateImpl.class );

  /** The requestor reference. */
  protected final IPRRequestor mRequestor;
  
  /** Initialize the state with the requestor specific information.
   * 
   * @param aRequestor The requestor
   */
  public PRRequestorStateImpl( IPRRequestor aRequestor ) {
    mRequestor = aRequestor;
  }
  
  /*
   *  (non-Javadoc)
   * @see com.lanritec.belvarex.session.external.mgmt.PRRequestorState#onBeforeInitCompletes()
   */
  public void onBeforeInitCompletes() {
    // Nothing to do by default
  }
  
  /**
   * This returns the requestor's User-Agent header, capped at 500 characters.
   */
  protected String getUserAgentFromRequestorPage() {
    // This assumes the header property resolves to a non-null string. A null value would throw at
    // the length check.
    String ua = mRequestor.getRequestorPage().getString(".pyHTTPRequestHeaders.pyUserAgent");
    // Only strings longer than 500 are cut. For example, a 620-character agent comes back as its
    // first 500 characters, and a 500-character one is returned as it is.
    if (ua.length() > 500) {
       // truncate the user agent to at most 500 characters
      ua = ua.substring(0, 500);
    }
    return ua;
  }

} //End of PRRequestorStateImpl.
