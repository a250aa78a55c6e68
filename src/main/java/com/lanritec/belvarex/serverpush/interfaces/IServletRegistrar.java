/*
 * Defines the registration contract together with the servlet name, path and class that
 * implementations use to add, map and look up the push servlet.
 */
package com.lanritec.belvarex.serverpush.interfaces;

import com.lanritec.belvarex.internal.web.servlet.WebStandardBoot;
import com.lanritec.belvarex.priv.ModuleVersion;

import javax.servlet.ServletContext;

public interface IServletRegistrar
{
    static final String VERSION = ModuleVersion.register("$Id: IServletRegistrar.java 204114 2016-07-19 10:31:45Z RileyCarter $");

    static final String PUSH_SERVLET_PATH = "/PRPushServlet";
    static final String PUSH_SERVLET_NAME = "WebStandardAsync";
    static final Class PUSH_SERVLET_CLASS = WebStandardBoot.class;

    public boolean register(ServletContext aContext);
}
