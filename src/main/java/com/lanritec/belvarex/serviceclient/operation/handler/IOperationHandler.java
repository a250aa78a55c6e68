package com.lanritec.belvarex.serviceclient.operation.handler;

import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.util.List;

/**
 * An operation handler is responsible for processing the responses of an operation.
 *
 */
public interface IOperationHandler<S> {
    public static final String VERSION = "$Id: IOperationHandler.java 165291 2015-11-25 08:44:47Z AlexMorgan $";

    /**
     * Each handler maps a batch of responses to one result of type S; success and failure batches
     * arrive separately.
     */
    public S handleSuccessResponses(List<IResponse> succesfulResponses);

    S handleFailureResponses(List<IResponse> failedResponses);

}
