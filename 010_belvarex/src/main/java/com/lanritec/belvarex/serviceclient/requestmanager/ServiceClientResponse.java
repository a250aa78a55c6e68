/*
 * Gathers service responses and derives failed and succeeded views from them, judging each one by
 * its own success flag and by the "pyStatusCode" value read from its map form through
 * ResponseAdapterFactory. Both lists are rebuilt from the stored responses on every call and
 * returned read-only. A successful response whose status is "IN-PROGRESS" (in any case) lands in
 * neither list.
 */
package com.lanritec.belvarex.serviceclient.requestmanager;

import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.operation.handler.ResponseAdapterFactory;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.Page;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ServiceClientResponse implements IServiceResponse
{

	public static final String COPYRIGHT = "Copyright (c) 2015 Example Software Inc.";
	public static final String VERSION = "$Id: ServiceClientResponse.java 204035 2016-07-19 04:42:06Z jdoe $";

	private final static LogHelper oLog = new LogHelper(
			ServiceClientResponse.class);
	/**
	 * Keeps every added response in insertion order; the two list methods only read it.
	 */
	private final List<IResponse> responses;

	public ServiceClientResponse()
	{
		responses = new ArrayList<IResponse>();
	}

	public void add(IResponse response)
	{
		this.responses.add(response);
	}

	public List<IResponse> failedList()
	{
		List<IResponse> failed;
		failed = new ArrayList<IResponse>();


		for (IResponse response : responses)
		{
			if (!response.isSuccess())
			{
				failed.add(response);
				continue;
			}
			String status = getJobStatus(response);
			// Example: isSuccess true with status "in-progress" is skipped here, while a null
			// status, the "" from a read error, or "success" in lower case falls through and is
			// counted as failed.
			if (status != null && (status.equals("SUCCESS")||status.equals("QUEUED")||(status.equalsIgnoreCase("IN-PROGRESS"))))
				continue;

			failed.add(response);
		}

		return Collections.unmodifiableList(failed);
	}

	private String getJobStatus(IResponse response)
	{
		try
		{
			Page prdResponse = ResponseAdapterFactory.getAdapter(response).getResponseAsMap(response);
			return prdResponse.get("pyStatusCode");
		}
		catch (Exception e)
		{
			oLog.error("Error reading Status Code for System {}", response.getSystemName());
			// Returning "" rather than null still makes the caller count this response as failed,
			// because "" matches none of the accepted statuses.
			return "";
		}
	}

	public List<IResponse> successList()
	{
		List<IResponse> success;
		success = new ArrayList<IResponse>();
		for (IResponse response : responses)
		{

			if (response.isSuccess())
			{
				String status = getJobStatus(response);
				// Only the exact values "SUCCESS" and "QUEUED" count, so a response reported as in
				// progress is missing from this list even though failedList also excludes it.
				if (status != null && (status.equals("SUCCESS")||status.equals("QUEUED")))
				{
					success.add(response);
				}
			}

		}

		
		return Collections.unmodifiableList(success);
	}

	public boolean hasJobFailures()
	{
		// This rebuilds the full failed list, reading each status again, just to test whether it
		// is empty.
		return !failedList().isEmpty();
	}
}
