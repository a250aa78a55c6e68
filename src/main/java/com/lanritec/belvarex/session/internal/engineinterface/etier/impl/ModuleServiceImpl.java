/*
 * Reuses EngineImpl's delegate behaviour but turns its startup and shutdown hooks into no-ops, and
 * adds an HTTP handler. doPost takes the request's extra path, strips one leading slash, and
 * writes ModuleVersion.report for that text as UTF-8 plain text.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.impl;

import com.lanritec.belvarex.internal.etier.interfaces.ModuleServiceBI;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The module service as a POJO: the web environment's "ModuleService" delegate when no bean of that
 * name is deployed. It is an engine delegate (invokeEngine and getStaticContent as the POJO engine
 * has them) whose doPost answers an HTTP request with the report of the modules registered with
 * ModuleVersion: those whose version string holds the rest of the request's path
 * (/PRModuleService/<text>), or all of them.
 */
public class ModuleServiceImpl extends EngineImpl implements ModuleServiceBI
{
    private static final String VERSION = ModuleVersion.register("$Id: ModuleServiceImpl.java $");

    /**
     * The engine is started and stopped by the web application's own listener; the module service
     * has nothing of its own to start.
     */
    @Override
    public HashMap doStartup(HashMap aInput)
    {
        return null;
    }

    /**
     * Stopping is likewise left to the listener; the null return gives the caller no result map.
     */
    @Override
    public HashMap doShutdown(HashMap aInput)
    {
        return null;
    }

    public void doPost(ServletContext aContext, HttpServletRequest aRequest, HttpServletResponse aResponse)
        throws IOException
    {
        // getPathInfo is null when nothing follows the servlet mapping, and that null is passed to
        // report unchanged. A path info of /Foo becomes the filter Foo; text without a leading
        // slash is passed as it is.
        String module = aRequest.getPathInfo();
        if (module != null && module.startsWith("/"))
        {
            module = module.substring(1);
        }
        // The content type is set before getWriter is called so that the writer uses UTF-8.
        aResponse.setContentType("text/plain;charset=UTF-8");
        aResponse.getWriter().print(ModuleVersion.report(module));
    }
}
