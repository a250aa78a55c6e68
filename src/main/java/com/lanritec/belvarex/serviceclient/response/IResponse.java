/*
 * Common view of a service call's outcome. Parsed HTTP replies and failures caught before any
 * reply both implement it, so callers read status, body text, headers, attachments and the
 * originating operation the same way.
 */
package com.lanritec.belvarex.serviceclient.response;

import com.lanritec.belvarex.serviceclient.ExecutionStatus;
import com.lanritec.belvarex.serviceclient.operation.IOperation;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface IResponse {
	
	public final static String VERSION = "$Id: IResponse.java 165291 2015-11-25 08:44:47Z DeveloperOne $";

	public ExecutionStatus getStatus();

	public String getStatusMessage();

	public List<File> getAttachments();

	public Map<String, String> getHeaders();

	public String getResponseAsString();
	
	public String getResponseStringMimeType();
	
	public boolean isSuccess();
	
	public String getSystemName();
	
	public IOperation getOperation();
}
