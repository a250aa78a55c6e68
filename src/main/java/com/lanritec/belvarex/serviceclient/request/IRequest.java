/*
 * Contract for one request task. Extending Callable lets a request be submitted to an
 * ExecutorService, whose call() yields the typed response.
 */
package com.lanritec.belvarex.serviceclient.request;

import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;
import com.lanritec.belvarex.serviceclient.exception.PRPCServiceException;
import com.lanritec.belvarex.serviceclient.operation.IOperation;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.util.concurrent.Callable;

public interface IRequest<T extends IResponse> extends Callable<T> {

	public static final String VERSION = "$Id: IRequest.java 165291 2015-11-25 08:44:47Z JaneDoe $";

	T execute() throws PRPCServiceException, InvalidParametersException;

	/**
	 * Meant to release whatever the request holds. Nothing in Callable calls it automatically.
	 */
	void close();

	IOperation operation();
}
