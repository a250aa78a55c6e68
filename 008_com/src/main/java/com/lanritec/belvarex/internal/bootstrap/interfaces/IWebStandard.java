/*
 * Declares what a web component exposes: a settable static-content flag, the servlet init
 * parameters as a raw Map, and its servlet context.
 */
package com.lanritec.belvarex.internal.bootstrap.interfaces;

import java.util.Map;

import javax.servlet.ServletContext;

public interface IWebStandard {

  /** ID: Version string */
  static final String VERSION = "$Id: IWebStandard.java 91647 2014-06-02 13:07:03Z MorganReyes $";

  void setHasStaticContent(boolean value);

  boolean hasStaticContent();

  Map getServletInitParameters();

  ServletContext getWebServletContext();

}
