/*
 * Base for request tasks that get a request id and a private working directory when built. The
 * constructor takes the next id from RequestIDGenerator and creates a directory named after the
 * operation's system name and that id. call() is what an executor runs, and it passes straight
 * through to the subclass's execute().
 */
package com.lanritec.belvarex.serviceclient.request;

import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;
import com.lanritec.belvarex.serviceclient.operation.IOperation;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.io.File;

/**
 * Base class for service requests, each with its own id and temp directory
 * 
 */
public abstract class AbstractRequest<T extends IResponse> implements IRequest<T> {

	private static final String VERSION = "$Id: AbstractRequest.java 165291 2015-11-25 08:44:47Z JaneDoe $";

	private static final LogHelper oLog = new LogHelper(AbstractRequest.class);

	/**
	 * unique identifier for every Request
	 */
	private final long requestId;

	private final String tempDirPath;

	protected final IOperation operation;

	/**
	 * The operation is dereferenced to build the path before it is stored, so a null operation
	 * throws NullPointerException here. For example, dirPath "/tmp/op", system name "SYS" and id 7
	 * give "/tmp/op/SYS_7" on Unix.
	 */
	public AbstractRequest(String dirPath, IOperation operation) {
		requestId = RequestIDGenerator.getNext();
		tempDirPath = dirPath + File.separator + operation.systemName() + "_" + requestId;
		new File(tempDirPath).mkdirs();
		this.operation = operation;
		oLog.debug("{}: RequestID ", requestId);
	}

	/**
	 * Validates the parameters of this request
	 */
	protected abstract void validateInputParameters() throws InvalidParametersException;

	/**
	 * Only logs and delegates to execute(). It does not itself invoke validateInputParameters.
	 */
	@Override
	public final T call() throws Exception {
		String systemName = operation.systemName();
		oLog.debug("{}: Call ", systemName);
		return execute();
	}

	public final long requestId() {
		return requestId;
	}

	public final String tempDirPath() {
		return tempDirPath;
	}

	@Override
	public final IOperation operation() {
		return operation;
	}
}
