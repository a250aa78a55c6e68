/*
 * Builds requests for the MANAGERESTOREPOINTS operation, whose HTTP method and URL depend on a
 * mode parsed once in the constructor from the manageRestorePoints.action parameter. url() appends
 * the restore point name for GET and DELETE, and adds a restorePointLabel query parameter through
 * URIBuilder only for CREATE. validateInputParameters requires that name for GET and DELETE.
 * requestParameters() is overridden to return an empty map, so the values used here are read from
 * the requestParameters field instead.
 */
package com.lanritec.belvarex.serviceclient.operation.custom;

import com.google.common.base.Strings;
import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;
import com.lanritec.belvarex.serviceclient.operation.AbstractOperation;
import com.lanritec.belvarex.serviceclient.operation.RestorePointMode;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

/**
 * 
 * A class extending {@link AbstractOperation} to provide support for
 * {@link PRPCOperation#MANAGERESTOREPOINTS}
 * 
 *
 */
public class RestorePointOperation extends AbstractOperation {

	@SuppressWarnings("unused")
	private static final String VERSION = "$Id: TestOperationFactory.java 180614 2016-03-08 18:21:14Z ChrisTaylor $";
	/**
	 * Fixed at construction; the HTTP method, the URL shape and the validation all branch on it.
	 */
	private final RestorePointMode mode;

	/**
	 * Shared by every instance and used both as the operation identity and for the service name in
	 * url().
	 */
	private static final PRPCOperation operation = PRPCOperation.MANAGERESTOREPOINTS; 
	
	public RestorePointOperation(RequestParameters requestParameters) {
		super(requestParameters);

		// Read in the constructor, so a missing or unknown action fails at construction with
		// IllegalArgumentException rather than during validation.
		String action = requestParameters.getValue("manageRestorePoints.action");

		if (Strings.isNullOrEmpty(action)) {
			throw new IllegalArgumentException("Please provide a restore point action");
		}

		try {
			// Matching ignores case, so "create" becomes CREATE. Any name the enum lacks is
			// rethrown with the action as given.
			this.mode = RestorePointMode.valueOf(action.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Unknown restorepoint action " + action);
		}

	}

	@Override
	public PRPCOperation getOperation() {
		return operation;
	}

	@Override
	public HttpMethod httpMethodType() {
		// The HTTP method comes from the mode itself rather than being fixed for the operation.
		return mode.getMethod();
	}

	public RestorePointMode getRestorePointMode() {
		return mode;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.belvarex.serviceclient.operation.AbstractOperation#
	 * requestParameters()
	 */
	@Override
	public Map<String, String> requestParameters() {
		// Returns a new empty map on each call, so no entries are offered through this accessor.
		return new HashMap<>();
	}

	private void addParameters(URIBuilder builder) {
		// Only CREATE sends a label, and the value is passed on as read, even when absent.
		if (mode == RestorePointMode.CREATE) {
			builder.addParameter("restorePointLabel", requestParameters
					.getValue("manageRestorePoints.restorePointLabel"));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.belvarex.serviceclient.operation.AbstractOperation#url()
	 */
	@Override
	public String url() {
		try {
			// For example, the base URL plus "/SystemManagement/v2/" plus the operation's service
			// name.
			String urlString = getURLBase() + "/SystemManagement/v2/" + operation.getServiceName(); 

			if (mode == RestorePointMode.DELETE || mode == RestorePointMode.GET) {
				// For a GET of a restore point named rp1, the path ends in "/rp1".
				urlString = urlString + "/" + requestParameters.getValue("manageRestorePoints.restorePointName");
			}

			// Every mode other than CREATE returns here with no query string.
			if (mode != RestorePointMode.CREATE) {
				return urlString;
			}

			URIBuilder builder = createURIBuilder(urlString);

			addParameters(builder);

			// URIBuilder adds the label as an encoded query parameter.
			return builder.build().toString();

		} catch (MalformedURLException | URISyntaxException | UnsupportedEncodingException e) {
			// Checked URL-building errors are rethrown as an unchecked exception, keeping the
			// cause.
			throw new IllegalArgumentException("Error occurred while building URL", e);
		}

	}

	@Override
	public String responseType() {
		return "json";
	}

	@Override
	public void validateInputParameters() throws InvalidParametersException {

		// This GET and DELETE check runs before the inherited validation, so a missing name is reported
		// first.
		if ((mode == RestorePointMode.GET || mode == RestorePointMode.DELETE)
				&& Strings.isNullOrEmpty(requestParameters.getValue("manageRestorePoints.restorePointName"))) {
			// The mode name is lowercased in the message, for example "delete".
			throw new InvalidParametersException("Restore Point name must be specified for the " + mode.name().toLowerCase() + " operation");
		}
		
		super.validateInputParameters();
	}

}
