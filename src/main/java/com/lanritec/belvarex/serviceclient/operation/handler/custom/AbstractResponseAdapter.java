/*
 * Base adapter that turns a failed response into a Page holding only pyErrorMsg, taken from the
 * status message. Successful responses and every API error request go to the subclass parser.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.operation.handler.IResponseAdapter;
import com.lanritec.belvarex.serviceclient.response.IResponse;

public abstract class AbstractResponseAdapter implements IResponseAdapter {
    private static final String VERSION = "$Id: AbstractResponseAdapter.java 204035 2016-07-19 04:42:06Z RobinHale $";

    @Override
    public final Page getResponseAsMap(final IResponse response) {
        // A failed response's body is never parsed here, so a malformed failure body does not
        // reach the parser.
        if (!response.isSuccess()) {
            Page responseMap = new Page();
            responseMap.add("pyErrorMsg", response.getStatusMessage());
            return responseMap;
        }
        return getResponseAsMapInner(response);
    }

    @Override
    public Page getAPIErrorResponse(IResponse response) {
        return getResponseAsMapInner(response);
    }

    protected abstract Page getResponseAsMapInner(IResponse response);
}
