/*
 * The response helper mocks an operation whose responseType gives the type passed in, and a
 * successful response whose body is the text passed in. Each test feeds it to an adapter, picked
 * by ResponseAdapterFactory or built directly, and reads the resulting Page through get,
 * getPageList and getList.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.operation.IOperation;
import com.lanritec.belvarex.serviceclient.operation.handler.ResponseAdapterFactory;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Reads XML and JSON service responses through the adapter the factory picks.
 */
public class TestResponseAdapters {

	/**
	 * Stubs everything the adapters are given to read: the operation's response type, the success
	 * flag and the body.
	 */
	private static IResponse response(String type, String body) {
		IOperation operation = Mockito.mock(IOperation.class);
		Mockito.when(operation.responseType()).thenReturn(type);
		IResponse response = Mockito.mock(IResponse.class);
		Mockito.when(response.getOperation()).thenReturn(operation);
		Mockito.when(response.isSuccess()).thenReturn(true);
		Mockito.when(response.getResponseAsString()).thenReturn(body);
		return response;
	}

	@Test
	public void xmlListsAndPages() throws Exception {
		// REPEATINGTYPE marks pzErrorMap as a list of pages and the nested pzErrorList as a list
		// of plain values, each row under rowdata.
		String xml = "<pagedata><pyJobID>EXPOSE-1</pyJobID><pyStatusCode>FAILED</pyStatusCode>"
				+ "<pzErrorMap REPEATINGTYPE=\"PageList\"><rowdata REPEATINGINDEX=\"1\"><pzClassName>Work-A</pzClassName>"
				+ "<pzErrorList REPEATINGTYPE=\"PropertyList\"><rowdata REPEATINGINDEX=\"1\">bad column</rowdata>"
				+ "<rowdata REPEATINGINDEX=\"2\">no table</rowdata></pzErrorList></rowdata></pzErrorMap></pagedata>";
		// The factory picks the adapter from the response's type, and that adapter then reads a
		// response of the same type.
		Page page = ResponseAdapterFactory.getAdapter(response("XML", xml)).getResponseAsMap(response("XML", xml));
		Assert.assertEquals("EXPOSE-1", page.get(ResponseConstants.PY_JOB_ID));
		Page[] errors = page.getPageList(ResponseConstants.PZ_ERROR_MAP);
		Assert.assertEquals(1, errors.length);
		Assert.assertEquals("Work-A", errors[0].get(ResponseConstants.PZ_CLASS_NAME));
		// The list values come back in the order of their rows.
		Assert.assertArrayEquals(new String[] { "bad column", "no table" }, errors[0].getList(ResponseConstants.PZ_ERROR_LIST));
	}

	@Test
	public void jsonPagesValuesAndEmptyLists() throws Exception {
		String json = "{\"pyStatusCode\":\"FAILED\",\"QueueItemID\":42,\"errors\":[{\"message\":\"no restore point\"}],"
				+ "\"pxModifiedInstances\":[],\"pyLabels\":[\"a\",\"b\"]}";
		Page page = new JSONResponseAdapter().getResponseAsMap(response("json", json));
		// The JSON number 42 reads back as the string 42.
		Assert.assertEquals("42", page.get(ResponseConstants.ROLLBACK_QUEUE_ITEM_RESPONSE));
		Assert.assertEquals("no restore point", page.getPageList(ResponseConstants.API_ERROR_LIST)[0].get(ResponseConstants.API_ERROR_MESSAGE));
		// An empty JSON array comes back as null, not as an empty array.
		Assert.assertNull(page.getPageList(ResponseConstants.ROLLBACK_MODIFIED_INSTANCES));
		Assert.assertArrayEquals(new String[] { "a", "b" }, page.getList("pyLabels"));
	}

	@Test
	public void unreadableBodyBecomesErrorMessage() throws Exception {
		// A body that does not parse gives a page whose error message ends with the raw body,
		// instead of an exception.
		Page page = new JSONResponseAdapter().getResponseAsMap(response("json", "<html>proxy error</html>"));
		Assert.assertTrue(page.get(ResponseConstants.PY_ERROR_MESSAGE).endsWith("<html>proxy error</html>"));
		page = new XMLResponseAdapter().getResponseAsMap(response("xml", "not xml"));
		Assert.assertTrue(page.get(ResponseConstants.PY_ERROR_MESSAGE).endsWith("not xml"));
	}

	@Test(expected = IllegalAccessException.class)
	public void readingAValueAsAnotherTypeFails() throws Exception {
		// pyStatusCode holds a plain value, so reading it as a page list throws
		// IllegalAccessException.
		Page page = new JSONResponseAdapter().getResponseAsMap(response("json", "{\"pyStatusCode\":\"SUCCESS\"}"));
		page.getPageList(ResponseConstants.PY_STATUS_CODE);
	}
}
