package com.lanritec.belvarex.serviceclient.client;

import com.lanritec.belvarex.serviceclient.exception.PRPCServiceException;
import com.lanritec.belvarex.serviceclient.request.IRequest;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.io.IOException;

/**
 * IClient<S,T,U> which is an generic interface which sends request to the
 * server and receive the responses 
 * Receiving the response is dependent on the client implementation
 * Each client has a input source type,which is different for different clients
 * 
 * S - Input source type i.e. what type of source used to receive the response
 * T - Request of type IRequest 
 * U - Response
 */
public interface IClient< S, T extends IRequest<U> , U extends IResponse> {

    /**
     * Fixed notice text shared by every type in this package group; it is not read by any shown
     * logic.
     */
    public static final String COPYRIGHT = "Copyright (c) 2015 Example Software Ltd.";

    public static final String VERSION =
            "$Id: IClient.java 165291 2015-11-25 08:44:47Z DeveloperOne $";
    
    /**
     * Sends Requests and returns the responses
     * @param request 
     * @return response
     * @throws PRPCServiceException
     */
    public U sendRequest(T request) throws PRPCServiceException;
    
    /**
     * Parse Response
     * @param response Input Type dependent on the client 
     * @param request User request object
     * @return Response object
     * @throws IOException
     */
    public U parseReponse(S response,T request) throws IOException;
    
    /**
     * Close the client
     */
    public void close();
    
    
}
