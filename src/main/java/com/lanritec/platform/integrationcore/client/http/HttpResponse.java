/*
 * Holds an HTTP response by adding a status code and status text to the headers and body kept by
 * HttpMessage. The status code stays at -1 until a caller sets it, and resetStatusCode puts it
 * back to -1.
 */
package com.lanritec.platform.integrationcore.client.http;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Contains the response object
 *
 */
public class HttpResponse extends HttpMessage
{

  private static final String VERSION = ModuleVersion.register("$Id: PegaRESTResponse.java 205351 2016-07-26 16:32:21Z SamTaylor $");

  /**
   * This sentinel marks a response whose status is not known yet, so toString reports the object
   * as unused.
   */
  public static final int STATUS_INDETERMINATE = -1;

  int mStatusCode = STATUS_INDETERMINATE;

  String mStatusText = "";

  public HttpResponse()
  {
  }

  public HttpResponse(String aHTTPVersion)
  {
    super(aHTTPVersion);
  }

  public void setStatusCode(int aCode)
  {
    mStatusCode = aCode;
  }

  public void resetStatusCode()
  {
    mStatusCode = HttpResponse.STATUS_INDETERMINATE;
  }

  /**
   * Return the status code if set. If not set, this will contain the default value (-1).
   *
   * @return The status code if discovered
   */
  public int getStatusCode()
  {
    return mStatusCode;
  }

  public void setStatusText(String aText)
  {
    mStatusText = aText;
  }

  public String getStatusText()
  {
    return mStatusText;
  }

  public boolean isStatusGood()
  {
    // Only 2xx codes count as good; for example, 204 passes and 301 fails.
    return mStatusCode >= 200 && mStatusCode < 300;
  }

  @Override
  public String toString()
  {
    if (mStatusCode < 0)
    {
      return "! Unused response Object !";
    }
    StringBuilder sb = new StringBuilder().append(mStatusCode).append(" ").append(mStatusText);
    final int sz = getSize();
    // getSize returns 0 when there is no body, so status 200 with text OK and no body prints "200
    // OK (0 bytes)".
    if (sz >= 0)
    {
      sb.append(" ").append("(").append(sz).append(" bytes)");
    }
    return sb.toString();
  }
}
