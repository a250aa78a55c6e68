package com.lanritec.belvarex.session.internal.serverpush.atmosphere.interceptor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.atmosphere.cpr.Action;
import org.atmosphere.cpr.AtmosphereConfig;
import org.atmosphere.cpr.AtmosphereInterceptor;
import org.atmosphere.cpr.AtmosphereResource;

/**
 * This AtmosphereInterceptor is used to set headers on the Response .. like UTF-8
 *
 */

public class AtmosphereHeaderInterceptor implements AtmosphereInterceptor
{
	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * Both headers are set on every resource before it reaches later interceptors, so those later
	 * steps see a UTF-8 text/plain response.
	 */
	private static final LogHelper oLog = new LogHelper(AtmosphereHeaderInterceptor.class);

    /* (non-Javadoc)
     * @see org.atmosphere.cpr.AtmosphereInterceptor#configure(org.atmosphere.cpr.AtmosphereConfig)
     */
    @Override
    public void configure(AtmosphereConfig aConfig)
    {
    }

    /* (non-Javadoc)
     * @see org.atmosphere.cpr.AtmosphereInterceptor#inspect(org.atmosphere.cpr.AtmosphereResource)
     */
    @Override
    public Action inspect(AtmosphereResource aResource)
    {
        // set content-type to plain for client
        if(aResource != null)
        {
        	// The encoding is set before the content type so the charset is already fixed when
        	// text/plain is applied. A null resource is passed through untouched.
        	aResource.getResponse().setCharacterEncoding("UTF-8");
        	aResource.getResponse().setContentType("text/plain");
        }

        // This interceptor never blocks a request; CONTINUE lets the chain proceed.
        return Action.CONTINUE;
    }

    /* (non-Javadoc)
     * @see org.atmosphere.cpr.AtmosphereInterceptor#postInspect(org.atmosphere.cpr.AtmosphereResource)
     */
    @Override
    public void postInspect(AtmosphereResource aR)
    {
        // nothing
    }

    /* (non-Javadoc)
     * @see org.atmosphere.cpr.AtmosphereInterceptor#destroy()
     */
    @Override
    public void destroy()
    {
        // nothing
    }

}
