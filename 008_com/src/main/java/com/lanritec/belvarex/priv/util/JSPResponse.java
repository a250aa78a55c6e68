/*
 * Declares a servlet response that also carries a JSP base class name, a map of stream properties
 * and a map of property definitions, each with a setter and a getter, plus read-only access to two
 * runtime API objects and a StreamBuilderToolKit.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public abstract interface JSPResponse extends HttpServletResponse
{
	public static final String VERSION = ModuleVersion.register("$Id: JSPResponse.java 69724 2013-09-24 19:19:02Z ChrisTaylor $");

  public abstract void setJspBaseClass(String paramString);

  public abstract String getJspBaseClass();

  public abstract void setStreamProperties(Map paramMap);

  public abstract Map getStreamProperties();

  public abstract void setPropertyDefinitions(Map paramMap);

  public abstract Map getPropertyDefinitions();

  public abstract PegaAPI getPegaAPI();

  public abstract PublicAPI getPublicAPI();

  public abstract StreamBuilderToolKit getToolsAPI();
}
