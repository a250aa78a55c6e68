/*
 * Parses a response body as XML into a Page. When parsing throws a parser, SAX or I/O exception,
 * it returns a page holding only an error message instead of throwing.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class XMLResponseAdapter extends AbstractResponseAdapter {

	private static final String VERSION = "$Id: XMLResponseAdapter.java 205439 2016-07-27 05:43:39Z JordanReed $";

	private static final LogHelper oLog = new LogHelper(XMLResponseAdapter.class);
	public static final String MSG_ERROR_PARSING_XML_RESPONSE = "Error Parsing XML response";

	@Override
	public Page getResponseAsMapInner(IResponse response) {

		// The page starts empty, so a parse failure still returns a page the error entry can be
		// added to.
		Page responseMap = new Page();

		String responseMessage = response.getResponseAsString();

		try {

			responseMap = PageXMLParser.parseResponseXML(responseMessage);

		} catch (ParserConfigurationException | SAXException | IOException ex) {

			// Other runtime exceptions are not caught here and propagate to the caller.
			logAndPrepareErrorResponse(responseMap, responseMessage, ex);
		}

		return responseMap;
	}

	private void logAndPrepareErrorResponse(Page responseMap, String responseMessage, Exception e) {
		oLog.error(MSG_ERROR_PARSING_XML_RESPONSE, e);
		// The exception message and the raw body, joined by a newline, go under pyErrorMsg, which
		// RollbackOperationHandler reads as the error message.
		responseMap.add(com.lanritec.belvarex.serviceclient.operation.handler.custom.ResponseConstants.PY_ERROR_MESSAGE,
				e.getMessage() + "\n" + responseMessage);
	}

}
