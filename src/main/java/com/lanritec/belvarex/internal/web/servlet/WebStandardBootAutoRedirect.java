/*
 * Standard boot servlet whose main requests go to the auto-redirect implementation; remote
 * requests still reach the shared gateway.
 */
package com.lanritec.belvarex.internal.web.servlet;

public class WebStandardBootAutoRedirect extends WebStandardBoot {
  public static final String VERSION  = "$Id: WebStandardBootAutoRedirect.java 0 2024-03-15 20:51:47Z - $";

  static final long      serialVersionUID   = 0;

  public WebStandardBootAutoRedirect() {
    super("com.lanritec.belvarex.web.impl.AutoRedirectImpl");
  }
}
