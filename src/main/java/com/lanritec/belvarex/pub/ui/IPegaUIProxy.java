/*
 * Contract that turns an external URL into an HTML string.
 */
package com.lanritec.belvarex.pub.ui;

public abstract interface IPegaUIProxy
{
  public static final String VERSION = "$Id:$";

  public abstract String getExternalUrlHtml(String url);
}
