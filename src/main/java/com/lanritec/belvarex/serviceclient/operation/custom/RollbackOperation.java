package com.lanritec.belvarex.serviceclient.operation.custom;

import com.google.common.base.Strings;
import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.RollbackType;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;
import com.lanritec.belvarex.serviceclient.operation.AbstractOperation;
import com.lanritec.belvarex.serviceclient.operation.RollbackMode;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

/**
 *
 * 
 * <h2><a name="rollback"/>Rollback</h2>
 * <p>
 * The <code>rollback</code> operation reverts a system to a previous snapshot.
 * <p>
 * <b>Required Inputs:<br></b>
 * <code>
 * <ul>
 * <li>rollback.restorePointName - Restore Point name</li>
 * <li>rollback.action - Rollback action (see {@link RollbackType})</li>
 * <li>rollback.userName - Name of the user (applicable when rollback.action 
 * is set to user)</li>
 * <li>rollback.applicationName - Name of the application (applicable when 
 * rollback.action is set to application)</li>
 * <li>rollback.applicationVersion - Version of the application (applicable 
 * when rollback.action is set to application)</li>
 * </ul>
 * </code>
 * <b>Optional Inputs:<br></b>
 * <code>
 *  <ul>
 *  <li>rollback.async - To indicate whether to roll back in asynchronous or 
 *      synchronous (true - asynchronous, otherwise synchronous) mode.
 *  </li>
 *  <li>rollback.downloadLogToFile - When true, pulls the Rollback log from 
 *      the target system.
 *  </li>
 *  </ul>
 * </code>
 * <br>
 * The rollback operation has the options to roll back in synchronous or 
 * asynchronous fashion.<br> When the operation is created in status mode, 
 * <code>getstatus.jobID</code> is required and the rollback status is returned.
 *
 */
public class RollbackOperation extends AbstractOperation {

	private static final String VERSION="$Id: ExposeOperation.java 165291 2015-11-25 08:44:47Z DevUserA $";	
	
	//operatoin mode
	private final RollbackMode mode;
		
	/**
	 * Construct Rollback Operation.
	 * <p>
	 * {@link #getOperation()} returns {@link PRPCOperation#GETSTATUS} for the mode {@link RollbackMode#STATUS}; otherwise (i.e. syncronous or asynchronous rollback) returns {@link PRPCOperation#ROLLBACK}.
	 *
	 * @param 	requestParameters			parameters to be used by the operation, cannot be <code>null</code>
	 */
	public RollbackOperation(final RequestParameters requestParameters) {
		this(requestParameters, false);
	}
	

	/**
	 * Construct Rollback Operation.
	 *
	 * @param 	requestParameters			parameters to be used by the operation, cannot be <code>null</code>
	 * @param 	status						if <code>true</code> get status will be invoked, otherwise it is rollback
	 */
	public RollbackOperation(final RequestParameters requestParameters, final boolean status) {
		super(requestParameters);
		if(status) {
			mode = RollbackMode.STATUS;
		} else {
			// Only the exact text "true", in any case, selects asynchronous mode; a missing, empty
			// or any other value falls back to synchronous.
			final String async = requestParameters.getValue("rollback.async");
			if("true".equalsIgnoreCase(async)) {
				mode = RollbackMode.ASYNC;
			} else {
				mode = RollbackMode.SYNC;
			}
		}
	}

	
	/**
	 * {@inheritDoc}
	 * <p>
	 * {@inheritDoc}
	 * <p>
	 * <code>getStatus</code> is returned for the mode {@link RollbackMode#STATUS}; otherwise <code>rollback</code> is returned
	 * 
	 * @see com.lanritec.belvarex.serviceclient.operation.AbstractOperation#getOperation()
	 */
	@Override
	public PRPCOperation getOperation() {
		if(mode == RollbackMode.STATUS) {
			return PRPCOperation.GETSTATUS;
		} else {
			return PRPCOperation.ROLLBACK;
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validateInputParameters() throws InvalidParametersException {
		super.validateInputParameters();
		// Status mode never checks the restore point or action, because the status URL does not
		// carry a restore point name.
		switch(mode) {
		case ASYNC:
			verifyRestorePointName();
			verifyAction();
			break;
		case STATUS:
			verifyJobID();
			verifyAttachLog();
			break;
		case SYNC:
			verifyAttachLog();
			verifyRestorePointName();
			verifyAction();
			break;
		default:
			// Unreachable while RollbackMode has only these three values; it guards against a new
			// mode being added without validation.
			throw new IllegalStateException("invalid mode: " + mode);
		}
	}
	
	/**
	 * verify Job ID exists or not.
	 * 
	 * @throws InvalidParametersException
	 */
	private void verifyJobID() throws InvalidParametersException {
		if (Strings.isNullOrEmpty(requestParameters.getValue("getstatus.jobID"))) {
			throw new InvalidParametersException("Job ID is required");
		}
	}
	
	/**
	 * verify Attach Log param is an boolean or not.
	 * 
	 * @throws InvalidParametersException
	 */
	private void verifyAttachLog() throws InvalidParametersException {
		String attachLog = requestParameters.getValue("rollback.downloadLogToFile");
		// Absent or empty is accepted, so the flag stays optional; only a present non-boolean
		// value is rejected.
		if (!Strings.isNullOrEmpty(attachLog) && !isBool(attachLog)) {
			throw new InvalidParametersException("Attach Log parameter should be a boolean");
		}
	}
	
	/**
	 * verify restore point name.
	 * 
	 * @throws InvalidParametersException
	 */
	private void verifyRestorePointName() throws InvalidParametersException {
		if (Strings.isNullOrEmpty(requestParameters.getValue("rollback.restorePointName"))) {
			throw new InvalidParametersException("Restore Point name is required");
		}
	}
	
	/**
	 * validate input params
	 * 
	 * @throws InvalidParametersException
	 */
	private void verifyAction() throws InvalidParametersException {
		String actionValue = requestParameters.getValue("rollback.action");
		if(Strings.isNullOrEmpty(actionValue)) {
			throw new InvalidParametersException("Rollback action is required");
		}
		// A null result means the text matched no known type, which is reported along with the
		// list of valid values.
		RollbackType type = RollbackType.getType(actionValue);
		if(type == null) {
			throw new InvalidParametersException("Unknown Rollback action '"+actionValue+"' requested. Valid values are: " 
																	+ RollbackType.typesAsString());
		}
		
		switch (type) {
		case USER:
			verifyParameter("rollback.userName", "Rollback user name is required");
			break;

		case APPLICATION:
			verifyParameter("rollback.applicationName", "Rollback application name is required");
			verifyParameter("rollback.applicationVersion", "Rollback application version is required");
			break;

		// Other rollback types need no extra parameters beyond the restore point and action.
		default:
			break;
		}
	}

	/**
	 * common method to verify whether the param is valid or not.
	 * 
	 * @param parameter
	 * @param messageOnException
	 * @throws InvalidParametersException
	 */
	private void verifyParameter(String parameter, String messageOnException) throws InvalidParametersException {
		if(Strings.isNullOrEmpty(requestParameters.getValue(parameter))) {
			throw new InvalidParametersException(messageOnException);
		}
	}
	

	/**
	 * {@inheritDoc}
	 * <p>
	 * empty request paramaters are returned for the modes {@link RollbackMode#ASYNC} and {@link RollbackMode#SYNC}; 
	 * otherwise (i.e. status) parameters as returned by {@link #getRequestParameters ()} are returned.
	 * 
	 * @see com.lanritec.belvarex.serviceclient.operation.AbstractOperation#requestParameters()
	 */
	@Override
	public Map<String,String> requestParameters() {
		// Only status mode exposes its parameters here; the rollback modes carry theirs as query
		// parameters built in url() instead.
		if(mode == RollbackMode.STATUS) {
			return Collections.unmodifiableMap(getRequestParameters());
		} else {
			return Collections.unmodifiableMap(new HashMap<String, String>());
		}
	}
	

	/**
	 * get all the parameters for the specific operation.
	 * 
	 * @return Map<String, String>
	 */
	private Map<String,String> getRequestParameters() {
		// Properties under the "rollback" prefix are read even in status mode, so rollback
		// settings such as downloadLogToFile also reach the status request.
		Map<String,String> params = requestParameters.getPropertiesWithIndex(getPropPrefix());
		params = translateClientParamsToServiceParams(params);
		if(mode == RollbackMode.STATUS) {
			// The service expects the job ID under the name queueItemId; the later putAll can
			// still override it if a getstatus property maps to that key.
			params.put("queueItemId", requestParameters.getValue("getstatus.jobID"));
			params.putAll(requestParameters.getPropertiesWithIndex("getstatus"));
		}
		return Collections.unmodifiableMap(params);
	}
	
	/**
	 * translates the client params to service params to invoke Rollback operation.
	 * 
	 * @param params
	 * @return Map<String, String>
	 */
	private Map<String,String> translateClientParamsToServiceParams(Map<String,String> params) {
		return translateDownloadLogToFileToAttachLog(params);
	}
	
	/**
	 * translates the download Log to file to attach Log
	 * 
	 * @param params
	 * @return Map<String, String>
	 */
	private Map<String,String> translateDownloadLogToFileToAttachLog(Map<String,String> params) {
		// The client-side name is swapped for the service-side name; for example,
		// downloadLogToFile=true becomes attachLog=true, and the old key is removed.
		String value = params.remove("downloadLogToFile");
		if(value!=null)
			params.put("attachLog", value);
		return params;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * {@link HttpMethod#GET} is returned for the mode {@link RollbackMode#STATUS}; otherwise, {@link HttpMethod#POST} is returned.
	 * 
	 * @see com.lanritec.belvarex.serviceclient.operation.AbstractOperation#httpMethodType()
	 */
	@Override
	public HttpMethod httpMethodType() {
		if(mode == RollbackMode.STATUS) {
			return HttpMethod.GET;
		} else {
			return HttpMethod.POST;
		}
	}
	
	/**
	 * build REST URL to invoke rollback operation.
	 * 
	 * @return String
	 */
	@Override
	public String url() {
		String result = "";
		try {
		  // The service ID depends on the mode, so status and rollback calls reach different
		  // endpoints.
		  String urlString = getURLBase() + "/SystemManagement/v2/"+mode.getServiceID();
	      if(mode == RollbackMode.ASYNC || mode == RollbackMode.SYNC) {
			  // Rollback modes put the restore point name in the path; it is already checked as
			  // non-empty during validation.
			  urlString += "/"+requestParameters.getValue("rollback.restorePointName");
		  }
		  // POST requests carry their parameters in the query string; GET status requests get
		  // theirs from requestParameters() instead.
		  if (httpMethodType() == HttpMethod.POST) {
		      URIBuilder builder = createURIBuilder(urlString);
		      Map<String, String> params = getRequestParameters();
		      for (String key : params.keySet()) {
		    	  builder.setParameter(key, params.get(key));
	          }
		      result = builder.build().toString();
		  } else {
		      result = urlString;
		  }
		}
		catch (MalformedURLException | URISyntaxException | UnsupportedEncodingException e) {
	           // Checked URL-building failures are rethrown as unchecked, so callers of url() need
	           // no throws clause.
	           throw new IllegalArgumentException("Error occurred while building URL", e);
	    }
		return result;
	}
	
	
	
	  /**
     * {@inheritDoc}
     * 
     * <p>
     * Method always returns &quot;<code>json</code>&quot;.
     * <p>
     */
    @Override
    public String responseType() {
        return "json";
    }
	
	protected RollbackMode getMode() {
		return mode;
	}
	
	protected static String getPropPrefix() {
		// For example, ROLLBACK gives the prefix "rollback", matching the rollback.* input keys.
		return PRPCOperation.ROLLBACK.name().toLowerCase();
	}
	
	private boolean isBool(String s) {
		// Only true or false in any case counts; "yes" or "1" is rejected.
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false");
	}
}
