/*
 * Picks the parser for a response from the response type its operation declares, compared without
 * regard to case, so "XML" and "xml" both get an XMLResponseAdapter.
 */
package com.lanritec.belvarex.serviceclient.operation.handler;

import com.lanritec.belvarex.serviceclient.operation.handler.custom.JSONResponseAdapter;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.XMLResponseAdapter;
import com.lanritec.belvarex.serviceclient.response.IResponse;

public class ResponseAdapterFactory {
    private static final String VERSION = "$Id: ResponseAdapterFactory.java 205439 2016-07-27 05:43:39Z ChrisLane $";

    private ResponseAdapterFactory() {
    }

    public static IResponseAdapter getAdapter(final IResponse response) {
        if (response.getOperation().responseType().equalsIgnoreCase("xml")) {
            return new XMLResponseAdapter();
        }
        if (response.getOperation().responseType().equalsIgnoreCase("json")) {
            return new JSONResponseAdapter();
        }
        // Any other type, for example "csv", fails at once with UnsupportedOperationException
        // instead of returning null, so callers such as extractDetails never get a missing
        // adapter.
        throw new UnsupportedOperationException("Unsupported response type " + response.getOperation().responseType());
    }
}
