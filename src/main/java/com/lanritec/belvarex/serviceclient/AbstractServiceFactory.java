package com.lanritec.belvarex.serviceclient;

import com.lanritec.belvarex.serviceclient.client.IClient;
import com.lanritec.belvarex.serviceclient.request.IRequest;
import com.lanritec.belvarex.serviceclient.response.IResponse;

/**
 * Ties a request type T to its response type U so the client built here executes exactly the
 * requests this factory creates.
 */
public abstract class AbstractServiceFactory<S, T extends IRequest<U>, U extends IResponse> {

  private static final String VERSION = "$Id: AbstractServiceFactory.java 165291 2015-11-25 08:44:47Z jdoe $";

  /**
   * Creates the request for the given operation and system.
   * 
   * @param operation
   * @param parameters
   * @param systemName
   * @return
   */
  public abstract T createRequest(final PRPCOperation operation, final RequestParameters parameters, String systemName);

  /**
   * Creates the client that executes the requests.
   * 
   * @return
   */
  public abstract IClient<S, T, U> createClient();

}
