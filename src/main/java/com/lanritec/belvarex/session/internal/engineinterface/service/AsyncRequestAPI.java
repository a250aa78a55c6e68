/*
 * Forwards an asynchronous push request from the engine's servant interface to the push server
 * handler. `invoke` takes a map in `aInput[0]` that carries the servlet request, the servlet
 * response and, if present, the post data bytes. It stores that map in `mRequestMap`;
 * `processRequest` and the two getters then read from it, so they only see servlet objects after
 * `invoke` has run. A handler failure becomes a 400 error on the response instead of an exception.
 * The result map is returned the same way whether handling succeeded or failed.
 */
package com.lanritec.belvarex.session.internal.engineinterface.service;

import com.lanritec.belvarex.internal.etier.interfaces.EngineServant;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.services.PRApplicationException;
import com.lanritec.belvarex.session.internal.serverpush.PushServerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsyncRequestAPI implements EngineServant
{
    private static final String VERSION = ModuleVersion.register("$Id: AsyncRequestAPI.java 205507 2016-07-27 11:31:42Z SaiNukala $");

    /**
     * Replaced on each `invoke`; until then it is empty, and both getters return null.
     */
    private Map mRequestMap = new HashMap();

    private static final LogHelper oLog = new LogHelper(AsyncRequestAPI.class);

    @Override
    public Object[] invoke(Object[] aInput, Map aInfo) throws PRApplicationException
    {
        // The first input element must be a `Map`; any other type fails here with a
        // `ClassCastException`.
        mRequestMap = (Map) aInput[0];

        Map resultMap = processRequest();
        return ObjectArrayFactory.acquire(resultMap);
    }

    public Map processRequest()
    {
        Map resultMap = new HashMap();
        // Set on every result, including when the handler throws, so the caller always receives
        // the push marker.
        resultMap.put("com.lanritec.web.response.push_identifier", true);
        HttpServletRequest request = getServletRequest();
        HttpServletResponse response = getServletResponse();

        // Copies the post bytes onto the request under the same attribute name, but only when the
        // map holds them.
        if (mRequestMap.get("postDataBytes") != null)
        {
            request.setAttribute("postDataBytes", mRequestMap.get("postDataBytes"));
        }

        try
        {
            PushServerFactory.INSTANCE.getHandler().handleRequest(request, response);
        }
        catch (Exception ex)
        {
            // The exception message becomes the text of a `SC_BAD_REQUEST` response; the exception
            // itself is logged only at debug level and not rethrown.
            sendErrorMessage(response, ex);
            oLog.debug("Exception occured while handling async request", ex);
        }

        return resultMap;
    }

    private void sendErrorMessage(HttpServletResponse response, Exception ex)
    {
        try
        {
            // An `IOException` from `sendError` is logged at debug level and swallowed, so
            // `processRequest` still returns its result map.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
        }
        catch (IOException e)
        {
            oLog.debug("Exception occurend in setting error message", e);
        }
    }

    public HttpServletRequest getServletRequest()
    {
        return (HttpServletRequest) mRequestMap.get("httpServletRequest");
    }

    public HttpServletResponse getServletResponse()
    {
        return (HttpServletResponse) mRequestMap.get("httpServletResponse");
    }
}
