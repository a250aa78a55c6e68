/*
 * Keeps every added response and classifies them anew on each query. A response is successful only
 * if isSuccess() is true and its pyStatusCode is SUCCESS, QUEUED or IN-PROGRESS. Every other
 * response is failed, so the two lists split the responses with no overlap.
 */
package com.lanritec.belvarex.serviceclient.requestmanager;

import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.operation.handler.ResponseAdapterFactory;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.Page;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ServiceClientResponse implements IServiceResponse {

	private static final String VERSION = "$Id: ServiceClientResponse.java 204035 2016-07-19 04:42:06Z SamStone $";
	private static final LogHelper oLog = new LogHelper(ServiceClientResponse.class);
	private final List<IResponse> responses = new ArrayList<>();

	public void add(IResponse response) {
		responses.add(response);
	}

	/**
	 * A response with isSuccess() true still fails here if its status is null, empty or anything
	 * else. For example, "ERROR" lands in failed while "QUEUED" does not.
	 */
	public List<IResponse> failedList() {
		List<IResponse> failed = new ArrayList<>();
		for (IResponse response : responses) {
			if (!response.isSuccess()) {
				failed.add(response);
			} else {

				String jobStatus = getJobStatus(response);
				if (jobStatus == null
						|| !(jobStatus.equals("SUCCESS") || jobStatus.equals("QUEUED") || jobStatus.equals("IN-PROGRESS"))) {

					failed.add(response);
				}
			}
		}
		return Collections.unmodifiableList(failed);
	}

	/**
	 * Falls back to "" when the adapter lookup or map read throws. "" is not an accepted code, so
	 * such a response counts as failed.
	 */
	private String getJobStatus(IResponse response) {
		String status = "";
		try {
			Page responseAsMap = ResponseAdapterFactory.getAdapter(response)
					.getResponseAsMap(response);

			status = responseAsMap.get("pyStatusCode");
		} catch (Exception e) {
			oLog.error("Error reading Status Code for System {}",response.getSystemName());
		}
		return status;
	}

	/**
	 * Mirror of failedList(). The null check keeps equals() from being called on a missing status.
	 */
	public List<IResponse> successList() {
		List<IResponse> success = new ArrayList<>();
		for (IResponse response : responses) {
			if (response.isSuccess()) {
				String jobStatus = getJobStatus(response);
				if (jobStatus != null
						&& (jobStatus.equals("SUCCESS") || jobStatus.equals("QUEUED") || jobStatus.equals("IN-PROGRESS"))) {

					success.add(response);
				}
			}
		}
		return Collections.unmodifiableList(success);
	}
	
	/**
	 * Rebuilds the failed list on each call, reading the status of every successful response
	 * again.
	 */
	public boolean hasJobFailures(){
		return !failedList().isEmpty();
	}
}
