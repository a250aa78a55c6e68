/*
 * Contract for request handlers: execute takes a request and returns a future of its response.
 */
package com.lanritec.fnx.stream.spi.impl.processor;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.Response;

import java.util.concurrent.CompletableFuture;

public interface RequestProcessor<R extends Request, T extends Response> {
	
	public CompletableFuture<T> execute(R request);

}
