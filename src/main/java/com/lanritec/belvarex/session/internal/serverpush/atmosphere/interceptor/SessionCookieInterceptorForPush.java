/*
 * Rejects push connections that lack a usable requestor ID. inspect pulls the "clientID" parameter
 * from the query string, decrypts it through a PushRequestProcessor and stores the result on the
 * request as the "requestorId" attribute for later handlers. A blank parameter or a blank
 * decryption result raises a 403 HTTPOperationException, and any failure closes the resource and
 * cancels the request.
 */
package com.lanritec.belvarex.session.internal.serverpush.atmosphere.interceptor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.web.HTTPOperationException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.internal.serverpush.PushRequestProcessor;

import java.io.IOException;

import org.atmosphere.cpr.Action;
import org.atmosphere.cpr.AtmosphereConfig;
import org.atmosphere.cpr.AtmosphereInterceptor;
import org.atmosphere.cpr.AtmosphereResource;

/**
 * This AtmosphereInterceptor is used to cancel the request and close the
 * {@link AtmosphereResource} if the requestor ID can't be retrieved from the
 * query string or can't be decrypted.
 *
 */

public class SessionCookieInterceptorForPush implements AtmosphereInterceptor
{
	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(SessionCookieInterceptorForPush.class);

    /* (non-Javadoc)
     * @see org.atmosphere.cpr.AtmosphereInterceptor#configure(org.atmosphere.cpr.AtmosphereConfig)
     */
    @Override
    public void configure(AtmosphereConfig aConfig)
    {
    }

    /**
     * Close failures are only logged at debug level, so inspect can still return CANCELLED.
     */
    private void closeResource(AtmosphereResource aResource)
    {
    	try
    	{
    		aResource.close();
    	}
    	catch(IOException e)
    	{
    		oLog.debug("Error in closing resource %s for invalid scenario", aResource.uuid(), e);
    	}
    }
    /* (non-Javadoc)
     * @see org.atmosphere.cpr.AtmosphereInterceptor#inspect(org.atmosphere.cpr.AtmosphereResource)
     */
    @Override
    public Action inspect(AtmosphereResource aResource)
    {
        try
        {
            // A new PushRequestProcessor is created for each request through the overridable
            // factory method below.
            aResource.getRequest().setAttribute("requestorId", getRequestorID(aResource.getRequest().getQueryString(), getRequestProcessor()));
        }
        catch (HTTPOperationException ex)
        {
            oLog.debug("Failed to decrypt the sessionId. Looks like the received cookie is unauthenticated.");
            // The status carried by the exception, 403 for a missing ID, is set on the response
            // before the resource is closed.
            aResource.getResponse().setStatus(ex.getStatusCode());
            closeResource(aResource);
            return Action.CANCELLED;
        }
        catch (Exception ex)
        {
            // Any other exception cancels the request without setting a response status.
            oLog.debug("Failed to decrypt the clientId " + ex);
            closeResource(aResource);
            return Action.CANCELLED;
        }

        return Action.CONTINUE;
    }

    /**
     * Protected so that a subclass can supply a different processor.
     */
    protected PushRequestProcessor getRequestProcessor()
    {
        return new PushRequestProcessor();
    }

    protected String getRequestorID(String queryString, PushRequestProcessor pushRequestProcessor)
    {
        String reqID;
        oLog.trace("Query string for websocket request " + queryString);

        reqID = pushRequestProcessor.getFromQueryString("clientID",queryString);
        // Decryption runs only when a non-blank value was found; the check below then rejects both
        // a missing parameter and a value that decrypts to blank.
        if (!StringUtils.isBlank(reqID))
        {
            reqID = pushRequestProcessor.decryptRequestorId(reqID);
        }

        // The query string should always have a valid Requestor ID.
        if (StringUtils.isBlank(reqID))
        {
            throw new HTTPOperationException(403, "Could not retrive requestor ID");
        }

        return reqID;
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
