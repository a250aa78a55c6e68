/*
 * Collects the responses of one batch and exposes them split into failed and successful lists.
 */
package com.lanritec.belvarex.serviceclient.requestmanager;

import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.util.List;

public interface IServiceResponse {

	public static final String VERSION = "$Id: IServiceResponse.java 203464 2016-07-14 11:29:28Z AlexRiver $";

	void add(IResponse response);

	List<IResponse> failedList();
	
	public boolean hasJobFailures();
	
	public List<IResponse> successList();
}
