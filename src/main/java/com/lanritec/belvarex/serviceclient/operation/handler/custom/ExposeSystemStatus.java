/*
 * Holds a job's SystemStatus plus a map from each key to a list of error messages, and adds that
 * map to the parent's toString text.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ExposeSystemStatus extends SystemStatus {
	
	public static final String COPYRIGHT = "Copyright (c) 2015 Example Software Inc.";
	public static final String VERSION = "$Id: ExposeSystemStatus.java 165291 2015-11-25 08:44:47Z AlexMorgan $";
	
	private final Map<String, List<String>> errorMessages;
	
	public ExposeSystemStatus(String jobID, String status,
			String serviceErrorMsg, String attachmentDir, Map<String, List<String>> classErrorMessages) {
		super(jobID, status, "", serviceErrorMsg, attachmentDir);
		
		this.errorMessages = classErrorMessages;
	}

	/**
	 * Returns a read-only view of the constructor's map, not a copy, so the caller's later changes
	 * still show; a null map makes this call throw.
	 */
	public Map<String, List<String>> getErrorMessages() {
		return Collections.unmodifiableMap(errorMessages);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(";errorMessages=");
		sb.append(errorMessages);
		return sb.toString();
	}
}
