package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**Capture link information in a serializable bean.
 */
public class HrefLink implements Serializable
{

  public final static String VERSION = ModuleVersion.register("$Id: HrefLink.java 0 2019-10-10 14:59:46Z - $");

  /**
   * Fixed serial version; changing field names or types breaks reading previously serialized
   * instances.
   */
  private static final long serialVersionUID = 1L;

  // store link href
  private String href;
  //store link method information
  private String method;
  //store if the link is templated or not; i.e. url contains templated information or not
  private boolean isTemplated;

  /**
   * Ctor
   */
  public HrefLink(String aHref, boolean aIsTemplated, String aMethod)
  {
    // References are stored as given with no null checks, so a null href or method comes back
    // unchanged from the getters.
    href = aHref;
    isTemplated = aIsTemplated;
    method = aMethod;
  }
  
  public boolean isTemplated()
  {
    return isTemplated;
  }

  public void setTemplated(boolean isTemplated)
  {
    this.isTemplated = isTemplated;

  }

  public String getHref()
  {
    return href;
  }

  public void setHref(String href)
  {
    this.href = href;
  }

  public String getMethod()
  {
    return method;
  }

  public void setMethod(String method)
  {
    this.method = method;
  }
}
