/*
 * Turns a service response into a Page of named values, either as the normal parsed result or as
 * its API error content.
 */
package com.lanritec.belvarex.serviceclient.operation.handler;

import com.lanritec.belvarex.serviceclient.operation.handler.custom.Page;
import com.lanritec.belvarex.serviceclient.response.IResponse;

public interface IResponseAdapter {
    public static final String VERSION = "$Id: IResponseAdapter.java 203464 2016-07-14 11:29:28Z JamieReed $";

    Page getResponseAsMap(IResponse response);

    Page getAPIErrorResponse(IResponse response);
}
