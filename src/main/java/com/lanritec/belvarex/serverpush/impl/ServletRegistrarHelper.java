/*
 * Serves as a shared entry point for push servlet registration, passing each request to a new
 * ReflectionStyleServletRegistrar and returning its success flag.
 */
package com.lanritec.belvarex.serverpush.impl;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import javax.servlet.ServletContext;

public class ServletRegistrarHelper
{
    private static final String VERSION = ModuleVersion.register("$Id: ServletRegistrarHelper.java 205106 2016-07-25 13:28:28Z RileyCarter $");
    private static final LogHelper oLog = new LogHelper(ServletRegistrarHelper.class);
    private static ServletRegistrarHelper mHelper = new ServletRegistrarHelper();

    private ServletRegistrarHelper()
    {
        super();
    }

    public static ServletRegistrarHelper getInstance()
    {
        return mHelper;
    }

    /**
     * A new registrar per call carries no cost in state, since the registrar has no instance
     * fields.
     */
    public boolean registerServlet(ServletContext aContext)
    {
        ReflectionStyleServletRegistrar reflectionStyleServletRegistrar = new ReflectionStyleServletRegistrar();
        return reflectionStyleServletRegistrar.register(aContext);
    }
}
