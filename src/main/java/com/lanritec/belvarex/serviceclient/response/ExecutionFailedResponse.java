/*
 * Represents a failed service call as an IResponse without any HTTP exchange: it keeps the caught
 * Throwable, the status, the system name and the failing operation. It always reports failure and
 * has no headers, attachments or MIME type. Its only text is the status followed by the exception
 * message, and getStatusMessage and getResponseAsString both return it.
 */
package com.lanritec.belvarex.serviceclient.response;

import com.lanritec.belvarex.serviceclient.ExecutionStatus;
import com.lanritec.belvarex.serviceclient.operation.IOperation;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ExecutionFailedResponse implements IResponse {

	private static final String VERSION = "$Id: ExecutionFailedResponse.java 165291 2015-11-25 08:44:47Z DeveloperOne $";
	private final Throwable executionException;
	private final ExecutionStatus status;
	private final String systemName;
	private final IOperation currentOperation;

	/**
	 * Error constructor.
	 * @param systemName The prefix used to identify this service call
	 * @param executionException The exception caught while trying to execute this service call
	 * @param status Execution status
	 * @param currentOperation The IOperation that failed
	 */
	public ExecutionFailedResponse(String systemName, Throwable executionException, ExecutionStatus status, 
		IOperation currentOperation) {
		this.executionException = executionException;
		this.status = status;
		this.systemName = systemName;
		this.currentOperation = currentOperation;
	}	

	@Override
	public ExecutionStatus getStatus() {
		return status;
	}

	@Override
	public List<File> getAttachments() {
		return Collections.emptyList();
	}

	@Override
	public Map<String, String> getHeaders() {
		return Collections.emptyMap();
	}

	@Override
	public String getResponseAsString() {
		// Callers that read the body of a failed call get this status-and-message text rather than
		// an empty string.
		return getStatusMessage();
	}
	
	@Override
	public final boolean isSuccess() {
		return false;
	}

	@Override
	public String getStatusMessage() {
		final String exMessage;
		// Both checks cover a missing cause and a Throwable created without a message. Either way
		// the result is the status text followed by a single trailing space.
		if (executionException != null && executionException.getMessage() != null) {
			exMessage = executionException.getMessage();
		} else {
			exMessage = "";
		}

		return status + " " +  exMessage;
	}

	@Override
	public String getSystemName() {
		return systemName;
	}

	@Override
	public IOperation getOperation() {
		return this.currentOperation;
	}

	@Override
	public String getResponseStringMimeType() {
		return "";
	}

}
