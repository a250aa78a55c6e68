/*
 * Makes the push servlet available in the servlet container and records its name in the session
 * push settings. register picks one of four paths from the AsyncPush init parameter and the
 * container's major version. The Servlet 3.0 calls on ServletContext and its registration objects
 * are made through reflection rather than directly. Servlet name, path and class come from the
 * IServletRegistrar constants. Each failure is logged and reported as false rather than thrown.
 */
package com.lanritec.belvarex.serverpush.impl;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.serverpush.interfaces.IServletRegistrar;

import java.lang.reflect.Method;

import javax.servlet.ServletContext;

public class ReflectionStyleServletRegistrar implements IServletRegistrar
{
	private static final String VERSION = ModuleVersion.register("$Id: ReflectionStyleServletRegistrar.java 204116 2016-07-19 10:35:32Z RileyCarter $");
    private static final LogHelper oLog = new LogHelper(ReflectionStyleServletRegistrar.class);

    /**
     * Example cases: AsyncPush "true" on major version 3 enables async on the existing
     * registration; "true" on version 2 only records the name and returns true; missing on version
     * 3 registers the servlet dynamically; missing on version 2 logs and returns false.
     */
    @Override
    public boolean register(ServletContext aContext)
    {
        if (aContext == null)
        {
            oLog.error("context received as null.");
            return false;
        }
        // Boolean.valueOf yields true only for "true", ignoring case, and false for null. A
        // missing parameter therefore counts as absent.
        boolean isAsyncServletPresent = Boolean.valueOf(aContext.getInitParameter("AsyncPush"));
        if (isAsyncServletPresent && isServlet30(aContext))
        {
            return addAsyncSupportForServlet(aContext);
        }
        else if (isAsyncServletPresent && !isServlet30(aContext))
        {
            setServletName();
            return true;
        }
        else if (!isAsyncServletPresent && isServlet30(aContext))
        {
            return dynamicRegisterPushServlet(aContext);
        }
        else if (!isAsyncServletPresent && !isServlet30(aContext))
        {
            oLog.infoForced("Current server is not Servlet 3.0 complaint and AsyncPush context parameter is not present, in such case you can't use push feature");
            return false;
        }
        // The four branches above cover every combination of the two flags.
        return false;
    }

    /**
     * Used when the servlet is already declared. If setAsyncSupport throws, the name is not
     * recorded and false is returned.
     */
    private boolean addAsyncSupportForServlet(ServletContext aContext)
    {
        // we are in 3.0 complaint server, we need to enable isAsyncSupported to servlet before starting it.
        try
        {
            setAsyncSupport(aContext);
            setServletName();
            return true;
        }
        catch (Exception e)
        {
            oLog.error("Exception occured in enabling async-ness to push servlet WebStandardAsync:" + e.getMessage(), e);
        }
        return false;

    }

    /**
     * Order matters. addServlet creates the registration that the mapping and init parameters act
     * on. setAsyncSupport looks that registration up by name, so it must come after addServlet. An
     * exception skips the remaining steps but leaves the steps already applied in place.
     */
    private boolean dynamicRegisterPushServlet(ServletContext aCtx)
    {
        try
        {
            Object servletRegistrationDynamic = addServletToContext(aCtx);
            addServletMapping(servletRegistrationDynamic);
            setInitParameters(servletRegistrationDynamic);
            setAsyncSupport(aCtx);
            setServletName();
            oLog.infoForced("Successfully registered push servlet to context.");
            return true;
        }
        catch (Exception e)
        {
            oLog.error("Exception occured in configuring push servlet dynamically to context" + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Per the Servlet API, addServlet returns null when the name is already registered. The next
     * step then fails on getClass() and the caller returns false.
     */
    protected Object addServletToContext(ServletContext aCtx) throws Exception
    {
        Method addServlet = aCtx.getClass().getMethod("addServlet", String.class, Class.class);
        Object servletRegistrationDynamic = addServlet.invoke(aCtx, PUSH_SERVLET_NAME, PUSH_SERVLET_CLASS);
        return servletRegistrationDynamic;
    }

    protected void addServletMapping(Object servletRegistrationDynamic) throws Exception
    {
        Method addMapping = servletRegistrationDynamic.getClass().getMethod("addMapping", String[].class);
        addMapping.invoke(servletRegistrationDynamic, new Object[] { new String[] { PUSH_SERVLET_PATH, PUSH_SERVLET_PATH + "/*" } });          // NOSONAR
    }

    protected void setInitParameters(Object servletRegistrationDynamic) throws Exception
    {
        Method setInitParameter = servletRegistrationDynamic.getClass().getMethod("setInitParameter", String.class, String.class);
        setInitParameter.invoke(servletRegistrationDynamic, "PegaEtierClass", "com.lanritec.belvarex.session.internal.engineinterface.service.AsyncRequestAPI");
        setInitParameter.invoke(servletRegistrationDynamic, "StatusPage", "/diagnostic/status.jsp");
    }

    private void setServletName()
    {
        PREngineProvider.getSession().getPushComponent().getPushSettings().setAsyncServletName("PRPushServlet");
    }

    /**
     * Any major version of 3 or higher counts, so 4 qualifies too.
     */
    private boolean isServlet30(ServletContext aCtx)
    {
        return aCtx.getMajorVersion() >= 3;
    }

    /**
     * When no registration exists under PUSH_SERVLET_NAME, this does nothing and throws nothing,
     * so the caller can still report success.
     */
    protected void setAsyncSupport(ServletContext sctx) throws Exception
    {
        Method getServletRegistration = sctx.getClass().getMethod("getServletRegistration", String.class);
        Object servletRegistration = getServletRegistration.invoke(sctx, PUSH_SERVLET_NAME);
        if (servletRegistration != null)
        {
            Class registrationClass = servletRegistration.getClass();
            Method setAsyncSupported = registrationClass.getMethod("setAsyncSupported", boolean.class);
            setAsyncSupported.invoke(servletRegistration, true);
            if (oLog.isInfoEnabled())
            {
                oLog.info("Async support is enabled for servlet: " + PUSH_SERVLET_NAME);
            }
        }
    }
}
