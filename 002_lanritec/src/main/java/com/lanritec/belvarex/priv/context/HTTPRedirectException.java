package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Thrown to request an HTTP redirect to a given location.
 */
public class HTTPRedirectException extends PRRuntimeException
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

  public static final String VERSION = ModuleVersion.register ("$Id: HTTPRedirectException.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

  private final static LogHelper oLog = new LogHelper (HTTPRedirectException.class);

  private static final long serialVersionUID = -8672161303035213785L;

  private String mLocation;

  /**
   * Post data is preserved unless a caller turns it off.
   */
  private boolean mPreservePost = true;

  /**
   * Constructs an HTTPRedirectException for the specified location.
   * @param aLocation - the redirect location
   */
  public HTTPRedirectException (String aLocation)
  {
    // Defaults to preserving post data.
    this (aLocation, true);
  }

  /**
   * Constructs an HTTPRedirectException for the specified location.
   * @param aLocation - the redirect location
   * @param aPreservePost - whether post data is preserved
   */
  public HTTPRedirectException (String aLocation, boolean aPreservePost)
  {
    // Remove control characters (line feed through unit separator) from the location
    mLocation = aLocation.replaceAll("[\\x0A-\\x1F]", "");
    // A null aLocation throws NullPointerException on the replaceAll call above, so mLocation is
    // never null after construction.
    mPreservePost = aPreservePost;
  }

  public String getRedirectLocation ()
  {
    return mLocation;
  }

  public void setPostDataParam (int aPostDataID)
  {
    if (mLocation == null) {
      throw new IllegalStateException();
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug ("Setting Post Data ID of: " + aPostDataID);
    }
    // Appends pzPostData with the right joiner: nothing after a trailing ? or &, & when a query
    // exists, ? otherwise. For example, "a?x=1" with id 7 becomes "a?x=1&pzPostData=7".
    if (mLocation.endsWith("?")) {
      mLocation = StringUtils.concat (0, mLocation, "pzPostData=", String.valueOf (aPostDataID));
    } else if (mLocation.indexOf ('?') != -1) {
      if (mLocation.endsWith("&")) {
        mLocation = StringUtils.concat (0, mLocation, "pzPostData=", String.valueOf (aPostDataID));
      } else {
        mLocation = StringUtils.concat (0, mLocation, "&pzPostData=", String.valueOf (aPostDataID));
      }
    } else {
      mLocation = StringUtils.concat (0, mLocation, "?pzPostData=", String.valueOf (aPostDataID));
    }
  }

  /**
   * @return the preservePost
   */
  public boolean isPreservePost ()
  {
    return mPreservePost;
  }

  /**
   * @param aPreservePost the value of preservePost to set
   */
  public void setPreservePost (boolean aPreservePost)
  {
    mPreservePost = aPreservePost;
  }

}
