package com.lanritec.decision.vbd.client.request;

import java.io.Serializable;

/**
 * Used as processing requests for the VBD engine. This must include everything necessary to process the request.
 * 
 * @param <R>
 *            return type of the request
 */
public interface ClientRequest<R> extends Serializable {

	/**
	 * Executes the given request and returns the results.
	 * 
	 * @return the expected result.
	 */
	public R execute();
}
