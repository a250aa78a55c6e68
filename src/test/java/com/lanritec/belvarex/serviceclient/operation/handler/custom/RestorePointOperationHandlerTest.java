/*
 * Checks that a list-mode restore point response parses into a status whose points each keep only
 * their own modified instances. Mocks give an operation set to JSON and LIST and a successful
 * response carrying the JSON below. The handler is built on the path of a temporary folder.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.operation.RestorePointMode;
import com.lanritec.belvarex.serviceclient.operation.custom.RestorePointOperation;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.Mockito;

public class RestorePointOperationHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void listedPointsKeepTheirOwnModifiedInstances() throws Exception {
		// Point "a" holds instance K1 and point "b" holds K2. If instances were shared or
		// collected across points, the first instance of the second point would not be K2.
		String json = "{\"pyStatusCode\":\"SUCCESS\",\"pxRestorePoints\":["
				+ "{\"pxRestorePointName\":\"a\",\"pxModifiedInstances\":[{\"pzInsKey\":\"K1\",\"pyLabel\":\"delete\"}]},"
				+ "{\"pxRestorePointName\":\"b\",\"pxModifiedInstances\":[{\"pzInsKey\":\"K2\",\"pyLabel\":\"update\"}]}]}";
		RestorePointOperation operation = Mockito.mock(RestorePointOperation.class);
		Mockito.when(operation.responseType()).thenReturn("json");
		Mockito.when(operation.getRestorePointMode()).thenReturn(RestorePointMode.LIST);
		IResponse response = Mockito.mock(IResponse.class);
		Mockito.when(response.getOperation()).thenReturn(operation);
		Mockito.when(response.isSuccess()).thenReturn(true);
		Mockito.when(response.getResponseAsString()).thenReturn(json);

		// The response mock carries the operation, so the handler reads the mode and response type
		// through it.
		RestorePointSystemStatus status = new RestorePointOperationHandler(folder.getRoot().getPath()).extractDetails(response);

		Assert.assertEquals(RestorePointMode.LIST, status.getMode());
		Assert.assertEquals(2, status.getRestorePoints().size());
		// Index 1 is point "b", and its single modified instance must have key K2.
		Assert.assertEquals("K2", status.getRestorePoints().get(1).getModifiedInstances().get(0).getKey());
	}
}
