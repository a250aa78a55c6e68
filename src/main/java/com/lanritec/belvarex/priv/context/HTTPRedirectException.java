package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Special runtime exception that is used to redirect
 * the current request to a completely different location.
 */
public class HTTPRedirectException extends PRRuntimeException
{
	/**
	 * Registers this file's revision string with ModuleVersion when the class is first loaded.
	 */
	private final static String VERSION = ModuleVersion.register("$Id: HTTPRedirectException.java 156648 2015-10-05 09:06:30Z devuser4 $");
    private static final LogHelper oLog = new LogHelper(HTTPRedirectException.class);

	private static final long serialVersionUID = -8672161303035213785L;

  private String mLocation;
  /**
   * Redirects preserve POST data unless told otherwise, through the constructor or
   * setPreservePost.
   */
  private boolean mPreservePost = true; // default to POST-preserving redirects
  private final String mCurrentCookiePath;
  private final String mNewCookiePath;

  /**
   * Create instance of this exception
   *
   * @param aLocation where to redirect
   */
  public HTTPRedirectException (String aLocation)
  {
    this(aLocation,true);
  }

  /**
   * Create instance of this exception
   *
   * @param aLocation location to redirect to
   * @param aPreservePost true to use post-preserving redirect,
   *        false to use a "normal" redirect.
   */
  public HTTPRedirectException (String aLocation,boolean aPreservePost)
  {
    this(aLocation, aPreservePost, null, null);
  }

  /**
   * Redirect that preserves POST data and also moves the cookie path; both paths may be null.
   */
  public HTTPRedirectException( String aLocation, String aCurrentCookiePath, String aNewCookiePath )
  {
    this(aLocation, true, aCurrentCookiePath, aNewCookiePath);
  }

  public HTTPRedirectException( String aLocation, boolean aPreservePost, String aCurrentCookiePath, String aNewCookiePath )
  {
    super();
    // remove any newline and other control characters from redirect location
    mLocation = aLocation.replaceAll("[\\x0A-\\x1F]","");

    mPreservePost = aPreservePost;
    mCurrentCookiePath = aCurrentCookiePath;
    mNewCookiePath = aNewCookiePath;
  }
  //
  // Implementation
  //

  /**
   * Return the redirect location
   *
   * @return String redirect location
   */
  public String getRedirectLocation()
  {
    return mLocation;
  }

  /**
   * Append the post data ID parameter to the redirect location.
   *
   * @param aPostDataID id to use
   */
  public void setPostDataParam ( int aPostDataID )
  {
    // Cannot occur after construction, since the constructor would already have thrown on a null
    // location.
    if (mLocation == null)
    {
      throw new IllegalStateException();
    }

    if(oLog.isDebugEnabled())
    {
      oLog.debug("Setting Post Data ID of: " + aPostDataID);
    }

    // For example, "/x?" becomes "/x?pzPostData=5" and "/x" becomes "/x?pzPostData=5".
    if (mLocation.endsWith("?"))
    {
      mLocation = StringUtils.concat(0, mLocation, "pzPostData=", String.valueOf(aPostDataID));
    }

    else if (mLocation.indexOf('?') == -1)
    {
      mLocation = StringUtils.concat(0, mLocation,"?pzPostData=",String.valueOf(aPostDataID));
    }
    else if (mLocation.endsWith("&"))
    {
      mLocation = StringUtils.concat(0, mLocation, "pzPostData=", String.valueOf(aPostDataID));
    }
    else
    {
      // For example, "/x?a=1" becomes "/x?a=1&pzPostData=5"; repeated calls add more parameters.
      mLocation = StringUtils.concat(0, mLocation, "&pzPostData=", String.valueOf(aPostDataID));

    }
  }

  /**
   * Tell us whether or not caller should preserve post
   * data during redirect (e.g. use post-preserving redirect
   * or not.)
   *
   * @return True for yes, false for normal redirect.
   */
  public boolean isPreservePost()
  {
    return mPreservePost;
  }

  /**
   * Set whether or not caller should preserve post data
   * during redirect (e.g. use a post-preserving redirect,
   * or a normal redirect.)
   *
   * @param aPreservePost True to use post-preserving redirect,
   *                      false to use "normal" redirect.
   */
  public void setPreservePost(boolean aPreservePost)
  {
    mPreservePost = aPreservePost;
  }

  public String getCurrentCookiePath()
  {
    return mCurrentCookiePath;
  }

  public String getNewCookiePath()
  {
    return mNewCookiePath;
  }
}
