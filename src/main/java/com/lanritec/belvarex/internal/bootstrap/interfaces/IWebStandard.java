/*
 * Web-tier contract that exposes a settable static-content flag, the servlet init parameters as a
 * raw Map, and the ServletContext.
 */
package com.lanritec.belvarex.internal.bootstrap.interfaces;

import java.util.Map;

import javax.servlet.ServletContext;

public interface IWebStandard
{
   static final String VERSION = "$Id: IWebStandard.java 0 2024-03-15 20:51:46Z - $";

   void setHasStaticContent(boolean aHasStaticContent);

   boolean hasStaticContent();

   Map getServletInitParameters();

   ServletContext getWebServletContext();
}
