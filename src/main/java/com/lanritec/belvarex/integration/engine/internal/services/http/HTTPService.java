/*
 * Handles one inbound HTTP service request for the engine and returns the response map the web
 * tier writes back. invoke reads the request map and works out the encoding and body, then parses
 * the path into package, class, method and tenant keys. It borrows a requestor for that package
 * and tenant, runs a REST or plain HTTP ServiceAPI, and turns the outcome into status, content
 * type, headers and body. Every exception is caught and mapped to a status code. The finally block
 * cleans up the ServiceAPI, any uploaded files left over, the thread and the log context, then
 * stores the body bytes. HttpURL only gathers URI pieces from the same request map.
 */
package com.lanritec.belvarex.integration.engine.internal.services.http;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.integration.engine.internal.services.FileAttachments;
import com.lanritec.belvarex.integration.engine.internal.services.ProcessingMode;
import com.lanritec.belvarex.integration.engine.internal.services.RESTServiceAPI;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceAPI;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceAPIFactory;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceType;
import com.lanritec.belvarex.integration.engine.internal.services.monitor.model.ServiceMonitorData;
import com.lanritec.belvarex.integration.engine.internal.util.ServiceAPIUtils;
import com.lanritec.belvarex.internal.etier.interfaces.EngineServant;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebTierConstants;
import com.lanritec.belvarex.priv.factory.GenericPoolable;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.services.PRApplicationException;
import com.lanritec.belvarex.pub.services.ServiceException;
import com.lanritec.belvarex.pub.util.HttpUtils;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.ServicePackage;
import com.lanritec.belvarex.util.PRFileInternal;
import com.lanritec.platform.clipboard.feature.StacklessUnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.feature.UnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.request.internal.HttpRequestMapper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Instances are pooled through GenericPoolable. The only per-instance state is mRequestMapper, so
 * cleanForReuse refreshes it; everything else in invoke is held in local variables for one
 * request.
 */
public class HTTPService implements EngineServant, GenericPoolable
{
	private static final String VERSION = ModuleVersion
			.register("$Id: HTTPService.java 191103 2016-05-05 10:50:18Z devuser $");
	private static final LogHelper oLog = new LogHelper(HTTPService.class);
	private static final LogHelper reduxLog = new LogHelper("REDUX");
	/**
	 * Resolved once when the class loads, from the session's node container, and pushed onto
	 * LogContext at the start of every request.
	 */
	public static final String gNodeName = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getName();
	private static final boolean isMT = ((IPRNode)PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment();
	private static final String CONTEXT_PATH_KEY = "contextPath";
	private static final String SERVICE_TYPE_REST = "Rest";
	private static final String SERVICE_PACKAGE  = "ServicePackage";
	private static final String SERVICE_CLASS = "ServiceClass";
	private static final String SERVICE_METHOD = "ServiceMethod";
	private static final String TENANT_NAME = "TenantName";
	private static final String TENANT_HASH = "TenantHash";
	private static final String REQUEST_URI = "RequestURI";
	private static final String BASE_URL = "BaseURL";
	private static final String PATH_INFO = "PathInfo";
	/**
	 * Key in httpMapInfo that is read as the path info when the request map carries no pathInfo.
	 */
	private static final String PATH_INFO_REAL = "pxReqPathInfoReal";
	/**
	 * extractKeys puts its error text under this key when the path cannot be turned into service
	 * keys; its presence ends the request with 401.
	 */
	private static final String ERROR = "Error:";
	/**
	 * Used when neither the request nor the servlet init params name an encoding. The chosen
	 * encoding drives the content type, post body decoding and response byte conversion.
	 */
	private static final String DEFAULT_CHARSET = "UTF-8";
	private static final String REMOTE_ADDRESS = "remoteAddr";
	private static final String METHOD = "method";
	private static final String HEADERS = "headers";
	private static final String QUERY_STRING = "queryString";
  
	/**
	 * Built from the web module when the instance is created and rebuilt in cleanForReuse; it
	 * converts the request map into requestor data once per request.
	 */
	private HttpRequestMapper mRequestMapper =  PRModulesProvider.get().getWeb().getHttpRequestMapper();
	
	public void cleanForReuse()
	{
		mRequestMapper = PRModulesProvider.get().getWeb().getHttpRequestMapper();
  	}
	
	/**
	 * aInput[0] must be the web tier's request Map. Whatever happens, the result is a pooled
	 * Object array wrapping responseMap, and the finally block adds the body under result_bytes
	 * before the caller reads it.
	 */
	public Object[] invoke(Object[] aInput, Map aInfo) throws PRApplicationException {
		// Kept so the finally block can put the caller's thread back into ThreadContainer after
		// service processing.
		PRThread oldThread = ThreadContainer.get();
		
		Map requestMap = (Map) aInput[0];
		HashMap initParams = (HashMap) requestMap.get("com.lanritec.web.request.request_servlet_initparam");
		
		// Encoding comes from the request first, then from the CharacterEncoding init param. For
		// example, with no request encoding and an init param of "\"UTF-16\"", stripQuotes is
		// applied and that value is used.
		String encoding = (String) requestMap.get("characterEncoding");
		if (encoding == null && initParams != null)
		{
		  encoding = ((HashMap<String, String>)initParams).get("CharacterEncoding");
		}
		if (encoding != null)
		{
		  encoding = StringUtils.stripQuotes(encoding);
		}
		else
		{
		  encoding = DEFAULT_CHARSET;
		}
		
		Map responseMap = new HashMap();
		HashMap httpMapInfo = new HashMap();
		// The entries are copied into a fresh HashMap that is later handed to the ServiceAPI
		// through setHTTPMapInfo.
		httpMapInfo.putAll(mRequestMapper.buildRequestorDataFromHttpRequest(requestMap));
		responseMap.put("com.lanritec.web.response.content_type", "text/html;charset=" + encoding);
    
		responseMap.put("com.lanritec.web.response.maintain_session_and_cookie", "false");
    
		// remoteHost and remotePort are filled in by initLogger. The finally block uses them to
		// remove the socket appender, but only when remoteLogging came back true.
		boolean remoteLogging = false;
    StringBuffer remoteHost = new StringBuffer();
    StringBuffer remotePort = new StringBuffer();

		// Starts as an empty string, so a request that sets no body still produces zero-length
		// result bytes in the finally block.
		Object responseData = "";
    
		ProcessingMode processingMode = null;
		
		ServiceAPI serviceAPI = null;
		// Becomes true only after handleRequestAttachments returns. While it stays false, the
		// finally block deletes every uploaded file listed in attachmentInfo.
		boolean uploadedFilesCleanedUp = false;
		String delimiter = "%00";
		// Null until the requestor is borrowed; the finally block checks this before disabling
		// redux on it.
		IPRRequestor requestor = null;
    try {
			// Node name and remote address are pushed before any logging; LogContext.clear in
			// finally removes them even on failure.
			LogContext.push(gNodeName);
			LogContext.push((String) requestMap.get("remoteAddr"));
      
			Map<String, Object> headerMap = (Map<String, Object>) requestMap.get("headers");
      
      // Adds every request header whose name matches X-.* to the log context.
      HttpUtils.addHeadersToLogContext(headerMap, "X-.*");
      remoteLogging = HTTPUtils.initLogger(HTTPUtils.getHeaderValue(headerMap, "logger"), remoteHost, remotePort);

			String queryString = (String) requestMap.get("queryString");

			// The body is taken from serviceRequestData first, then from postDataBytes decoded
			// with the chosen encoding, then from the multipart field string. In the multipart
			// case postDataBytes stays null when it reaches setDataVolumeSize.
			String requestData = (String) requestMap.get("serviceRequestData");
			byte[] postDataBytes = null;
			if (requestData != null) {
				postDataBytes = requestData.getBytes();
			} else {
				postDataBytes = (byte[]) requestMap.get("postDataBytes");
				if (postDataBytes != null) {
					requestData = StringUtils.xlateBytesToString(postDataBytes, -1, encoding);
				} else {
					// the web tier hands a multipart request's fields on as "fileUploadString"
					requestData = (String) requestMap.get("fileUploadString");
				}
			}

			if (oLog.isDebugEnabled()) {
				oLog.debug(HTTPUtils.getHTTPRequestSummary(requestMap, requestData));
			}
			
			// get key information from the request
			HttpURL url = new HttpURL(requestMap);
			String requestURI = url.getRequestURI();
			String servletPath = url.getServletPath();
			String baseURL = url.getBaseURL();
			boolean useServicesSessionCookie = false;
			
			boolean svcCalledWithAPIPrefix = false;

			// default tenant name
			String tenantName = "shared";
			
			//get rule keys
			String originalPathInfo = url.getRuleKeys();
			if (originalPathInfo == null)
			{
			  originalPathInfo = (String) httpMapInfo.get(PATH_INFO_REAL);
			}
			
			boolean hasRestServlet = HTTPUtils.hasRestServlet(servletPath);
			boolean isAppURLFlow = false;
			String appAliasName = "";

			// App alias URLs are only tried when the servlet is not a REST servlet. A non-blank
			// alias means the path is rewritten by sanitizeAppURL and isAppURLFlow is set. That
			// flag later forces REST handling on prefixed servlets and requires the package to use
			// authentication.
			if (!hasRestServlet)
			{
				 // invoke service alias to resolve the the app based URL to rule based.
				 appAliasName = HTTPUtils.processAppURL(originalPathInfo);
				 if (StringUtils.isNotBlank(appAliasName))
				 {
					 originalPathInfo = HTTPUtils.sanitizeAppURL(originalPathInfo, appAliasName);
					 isAppURLFlow = true;
				 }
				
			}
			
			// When adjustPathInfo returns something other than the original (ignoring case), or
			// the original is null, svcCalledWithAPIPrefix is set, and that feeds into the isRest
			// decision.
			String pathInfo = HTTPUtils.adjustPathInfo(originalPathInfo, encoding);
			if (originalPathInfo == null  || !originalPathInfo.equalsIgnoreCase(pathInfo))
			{
				// path info was adjusted, so drop the /api prefix from the request URI as well
				requestURI = requestURI.replaceFirst("/api", "");
				svcCalledWithAPIPrefix = true;
			}

			// Must parse the pathInfo to determine the service key information...
			Map<String, String> keys = HTTPUtils.extractKeys(pathInfo, encoding);
			if (keys != null && keys.containsKey(ERROR))
			{
				responseData = new String(keys.get(ERROR));
				responseMap.put("com.lanritec.web.response.http_status",
						IntegerPool.get(HttpServletResponse.SC_UNAUTHORIZED));
				// This early return still runs the finally block, which writes the ERROR text into
				// the same responseMap as result_bytes, so the 401 carries that message as its
				// body.
				return ObjectArrayFactory.acquire(responseMap);
			}
			String servicePackage = keys.get(SERVICE_PACKAGE);
			String serviceClass = keys.get(SERVICE_CLASS);
			String serviceMethod = keys.get(SERVICE_METHOD);
			tenantName = keys.get(TENANT_NAME);
			String tenantId = keys.get(TENANT_HASH);
			// The keys map is enriched with the URI, base URL and adjusted path; on the REST path
			// it is handed to RESTServiceAPI through setKeys.
			keys.put(REQUEST_URI, requestURI);
			keys.put(BASE_URL, baseURL);
      keys.put(PATH_INFO, pathInfo);
			if (oLog.isInfoEnabled()) {
				oLog.info("Received request for " + servicePackage + "." + serviceClass + "." + serviceMethod);
			}

			Boolean useAuthentication = Boolean.FALSE;
			ServicePackage.AuthenticationType authenticationType = null;
			
			// Initialize a processing thread with the service requestor...

			RequestDescriptor requestDesc = ServiceAPIUtils.getRequestDescriptor(servicePackage, tenantName);

			// The requestor is borrowed per package and tenant. A PRException whose message starts
			// with "Timed out borrowing service requestor" is still answered with a status but is
			// not error-logged.
			requestor = (IPRRequestor) PREngineProvider.getSession().borrowRequestor(requestDesc);
			ServicePackage sp = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine())
					.getServiceRequestorManager().getPackageData(servicePackage, tenantName);
			// The package's stateless flag picks the processing mode that ServiceAPIFactory uses
			// to build the ServiceAPI.
			processingMode = sp.isStateless() ? ProcessingMode.STATELESS : ProcessingMode.STATEFUL;
			
			useAuthentication = sp.requiresAuthentication();
			
			// Locks the borrowed requestor before any ServiceAPI is created or run.
			requestor.lockAcquire();
			
			boolean isPegaAPI = HTTPUtils.isPegaAPIRestService(servletPath, servicePackage);
			
			boolean isAnyServletWithAPIPrefix = HTTPUtils.isPegaAPIRestServiceWithAnyServlet(servletPath, servicePackage);
		
			//if custom rest service or it is a rule based URL with prefix as /api, then treat that service as a REST service.
			boolean isRest = HTTPUtils.isRest(hasRestServlet, svcCalledWithAPIPrefix);
			// REST is chosen in three cases: for a REST servlet or a path that was adjusted, for
			// the API-service check on servletPath and package, or for an app alias URL on any
			// servlet that has the API prefix. Everything else becomes a plain HTTP service.
			if (isRest || isPegaAPI || (isAnyServletWithAPIPrefix && isAppURLFlow)) {
				serviceAPI = ServiceAPIFactory.getServiceAPI(ServiceType.REST, processingMode);
				serviceAPI.setServiceType(SERVICE_TYPE_REST);
				HTTPUtils.setRequestDescriptors(serviceAPI, requestor, servicePackage, tenantName);

				// The method is looked up from the REST resource cache by tenant id and path. A
				// miss throws a message starting "Couldn't find Rule-Service-Rest instance", which
				// the PRException handler matches and answers with 404.
				String cusMethod = RESTServiceCacheProvider.getInstance()
						.findBestMatchingResource(HTTPUtils.getTenantIdFromTenantURLHash(tenantId), pathInfo);
				if (cusMethod == null || cusMethod.isEmpty()) {
					String msg = StringUtils.concat(0, new Object[] { "Couldn't find Rule-Service-", SERVICE_TYPE_REST,
							" instance for the following uri:" + pathInfo });
					throw new PRException(msg);
				}
				serviceAPI.setServiceMethod(cusMethod);
				((RESTServiceAPI) serviceAPI).setKeys(keys);
				((RESTServiceAPI) serviceAPI).setIsPegaAPI(isPegaAPI);
				((RESTServiceAPI) serviceAPI).setAppALiasName(appAliasName);
				((RESTServiceAPI) serviceAPI).setAppURLFlow(isAppURLFlow);
			} else {
				serviceAPI = ServiceAPIFactory.getServiceAPI(ServiceType.HTTP, processingMode);
				serviceAPI.setServiceType("HTTP");
				HTTPUtils.setRequestDescriptors(serviceAPI, requestor, servicePackage, tenantName);
			}
			serviceAPI.setServiceClass(serviceClass);
			// REST services already have the method from the cache; for HTTP services, or when the
			// cache gave a blank value, the method parsed from the path is used.
			if (StringUtils.isBlank(serviceAPI.getServiceMethod())) {
				serviceAPI.setServiceMethod(serviceMethod);
			}
			
			String httpMethod = (String) requestMap.get(METHOD);
			serviceAPI.setHTTPMethod(httpMethod);
			serviceAPI.setRequestMap(requestMap);
			serviceAPI.setRequestContent(requestData);
			
			// Thrown after the ServiceAPI is set up. The message matches neither 404 text, so the
			// PRException handler answers 400.
			if (isAppURLFlow && !useAuthentication)
			{
				String msg = "Authentication is required for app alias based endpoints";
        throw new PRException(msg);
			}
			
		    useServicesSessionCookie = sp.getUseServiceSessionCookie();
		 
		    serviceAPI.setInitialParameters(initParams);
		    serviceAPI.setHTTPMapInfo(httpMapInfo);
		    
		    // Adds query string parameters to the service API
		    HTTPUtils.parseQueryStringParameters(headerMap, serviceAPI);

			String jwtToken = HTTPUtils.getCookie(requestMap, "Pega-AAT");
			serviceAPI.setJwtToken(jwtToken);
			
          	// The returned cookie name and the context path from the call below are both needed
          	// later by setRequestorIdIntoSessionCookie.
          	String sessionCookieName = HTTPUtils.handleSessionCookie(useServicesSessionCookie,serviceAPI);
			
		    HTTPUtils.setDataVolumeSize(queryString, postDataBytes, serviceAPI);
		    
		    HTTPUtils.setRequestHeaders(serviceAPI);
		    
			if (oLog.isDebugEnabled()) 
				oLog.debug("Setting service request data, value='" + requestData + "'");
					        
		    HTTPUtils.setRequestParameterByContentType(serviceAPI);
		    
		    // Once attachments are handed to the ServiceAPI, the flag stops the finally block from
		    // deleting the uploaded files.
		    HTTPUtils.handleRequestAttachments(serviceAPI);
		    uploadedFilesCleanedUp = true;
		    	    
        	String contextPath = HTTPUtils.handleContextPathForCookie(useServicesSessionCookie,serviceAPI);
					        
			//Process the request
		    
		    serviceAPI.processRequest();

        // The log label is only for mapping errors on synchronous requests that are queued on
        // error. When processing step 4 reports "Failure" the label is inbound; any other result
        // is reported as outbound.
        if ( serviceAPI.isSynchronousQueueOnErrorRequest() && "mapping".equals(serviceAPI.getServiceErrorType())) {
			String mappingErrorType = "Failure".equals(serviceAPI.getProcessingStepResult(4)) ? "Inbound mapping "
					: "Outbound mapping ";
			StringBuffer logMessage = new StringBuffer();
            logMessage.append(mappingErrorType);
            logMessage.append("failed during the processing of below REST service request:");
            logMessage.append(HTTPUtils.getHTTPRequestSummary(requestMap, requestData));
			oLog.error(logMessage);
		}

        // This branch runs only when an authentication failure was recorded, it is not the basic
        // kind, and the status is not 200. A status of 0 becomes 401 for
        // AuthenticationRequiredException and 200 otherwise. The body is the failure's challenge
        // stream.
        if ((serviceAPI.getAuthenticationFailed() != null) && (!serviceAPI.getAuthenticationFailed().isUseBasic())
            && (serviceAPI.getHTTPStatusCode() != HttpServletResponse.SC_OK)) 
        {
          if (serviceAPI.getHTTPStatusCode() == 0)
          {
            Exception exception = serviceAPI.getAuthenticationFailed();
            if ((exception instanceof AuthenticationRequiredException))
            {
              responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(HttpServletResponse.SC_UNAUTHORIZED));
            } else {
              responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(HttpServletResponse.SC_OK));
            }
          }
          else
          {
            responseMap.put("com.lanritec.web.response.http_status", serviceAPI.getHTTPStatusCode());
          }
          responseData = new String(serviceAPI.getAuthenticationFailed().getChallengeStream());
          
          String contentType = serviceAPI.getResponseType();
          if ((contentType != null) && (!"".equals(contentType))) {
            HTTPUtils.setContentType(responseMap, contentType, encoding);
          } else {
            HTTPUtils.setContentType(responseMap, "text", encoding);
          }
          if (serviceAPI.getHTTPStatusCode() == HttpServletResponse.SC_UNAUTHORIZED)
          {
            String serverName = (String)requestMap.get( "serverName" );

            if (authenticationType == ServicePackage.AuthenticationType.BASIC ) 
            {
            	HTTPUtils.returnBasicAuthChallenge(serverName, responseMap);
            }
            else if (authenticationType == ServicePackage.AuthenticationType.OAUTH2)
            {
            	HTTPUtils.returnBearerAuthChallenge(serverName, responseMap, (String) responseData);
            }

          }
          
        }
        else if (serviceAPI.missingCredentials())
        {
          HTTPUtils.setContentType(responseMap, "text", encoding);
          
          //Response 401 code if missing credentials.
          HTTPUtils.returnBasicAuthChallenge((String)requestMap.get( "serverName" ), responseMap);
        }
        else {
          // A status of 0 is derived from the outcome. A good outcome gives 200. A security error
          // gives 401, or 403 when a REST SSL check failed. A privilege error gives 403, and a
          // service error gives 404 if its message names a lookup or alias failure and 500
          // otherwise. Anything else gives 500.
          int code = serviceAPI.getHTTPStatusCode();
          if (code == 0) {
            if (serviceAPI.statusIsGood()) {
              code = HttpServletResponse.SC_OK;
            } else {
              Throwable ex = serviceAPI.getExceptionObject();
              if ((ex != null) && ((ex instanceof ServiceException)) && ("security".equals(((ServiceException)ex).getErrorType())))
              {
				code = HttpServletResponse.SC_UNAUTHORIZED;
				// On a failed SSL check the body is cleared. Only the API-service flow outside an
				// app alias URL gets the JSON error body; non-API services are answered as
				// text/plain.
				if((serviceAPI instanceof RESTServiceAPI) && (!((RESTServiceAPI)serviceAPI).isSSLCheckPassed()))
				{
					  responseData = null;
					  if(isPegaAPI)
					  {
						  HTTPUtils.setContentType(responseMap, "application/json", encoding);
						  if(!isAppURLFlow)
						  {
						      responseData = ((RESTServiceAPI)serviceAPI).getPegaAPIErrorResponse();
						  }
					  }
					  else
					  {
						  responseMap.put("com.lanritec.web.response.content_type","text/plain");
					  }
					  code = HttpServletResponse.SC_FORBIDDEN;
				  }
			  }
			  else if ((ex != null) && ((ex instanceof ServiceException))
					  && ("privilege".equals(((ServiceException)ex).getErrorType())))
			  {
				  // Only the Pega-API usage layer gets a JSON body built with the Pega_API_019
				  // code; every privilege error ends as 403.
				  String usageLayer = ((ServiceException)ex).getUsageLayer();
				  if(usageLayer != null && usageLayer.equals("Pega-API"))
				  {
					  HTTPUtils.setContentType(responseMap, "application/json", encoding);
					  responseData = serviceAPI.configurePegaAPIErrorResponse((ServiceException)ex,serviceAPI.getServicePackage(),serviceAPI.getTenantName(),"Pega_API_019","InsufficientPrivilege");
				  }
				  code = HttpServletResponse.SC_FORBIDDEN;
				  
			  } else if ((ex != null) && ((ex instanceof ServiceException))
                  && ("service".equals(((ServiceException)ex).getErrorType()))) {
					if (ex.getMessage() != null && (ex.getMessage().contains("Service page lookup failed")
							|| ex.getMessage().contains("Invalid app alias"))) {
						responseData = "Resource not found";
						code = HttpServletResponse.SC_NOT_FOUND;
						if (WebTierConstants.oLogHTTP404.isInfoEnabled()) {
							WebTierConstants.oLogHTTP404.info((String) responseData);
						}
					} else {
						code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
					}
          	  } else {
					code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

					// For a 500 whose cause is an unsupported clipboard operation or feature, on a
					// requestor that creates redux pages, the body becomes a generic timestamped
					// message and the details go to the REDUX log.
					Throwable t = (ex != null) ? ex.getCause() : null;
					if ((requestor.shouldCreateReduxPage())
							&& (((t instanceof UnsupportedClipboardOperationException))
									|| ((t instanceof StacklessUnsupportedClipboardOperationException))
									|| ((t instanceof UnsupportedFeatureException)))) {
						HTTPUtils.setContentType(responseMap, "text/html", encoding);
						responseData = "An error occurred while processing the request. Check log files around "
								+ new Date() + " for more information.";
						reduxLog.error(
								"Because Lightweight clipboard mode is enabled, the service is having issues. Check the exception below for more information and disable Lightweight clipboard mode, if necessary");
						reduxLog.error("ServicePackage:" + servicePackage + "ServiceClass:" + serviceClass
								+ " ServiceType:" + processingMode + " ServiceMethod:" + serviceMethod + " requestor:"
								+ requestor.getId() + " requestURI:" + requestURI);
						reduxLog.error(StackTrace.getStackTrace(t));
					}
				}
            }
          }
            // Written for both the derived status and a nonzero status the service already set.
            responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(code));
        }
        HTTPUtils.setRequestorIdIntoSessionCookie(contextPath, responseMap, useServicesSessionCookie, sessionCookieName, serviceAPI);

        // headerMap is reused here to hold the response headers from the ServiceAPI.
        headerMap = HTTPUtils.getResponseHeaders(serviceAPI);
        HTTPUtils.setHeadersAndCookiesIntoResponse(responseMap, headerMap, sp, serviceAPI);
        
        // Response data from the ServiceAPI overrides any body set above. A byte[] body sets
        // encoding to null before setContentTypeOnResponse and handleResponseAttachments receive
        // it.
        Object responseDataObject = HTTPUtils.getResponseData(serviceAPI);
        if (responseDataObject != null)
        {
          responseData = responseDataObject;
          if ((responseData instanceof byte[])) {
            encoding = null;
          }
        }
        HTTPUtils.setContentTypeOnResponse(responseMap, encoding, serviceAPI);
        HTTPUtils.handleResponseAttachments(responseMap, encoding, serviceAPI);

    		
    } catch (PRException e) {
    	 // A service lookup failure or a REST resource miss gives 404 with "Resource not found".
    	 // Any other PRException gives 400 with a fixed message.
    	 if(e.getMessage() !=null && (e.getMessage().contains("Service page lookup failed") || e.getMessage().contains("Couldn't find Rule-Service-Rest instance")))
         {
              responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(HttpServletResponse.SC_NOT_FOUND));
              responseData = "Resource not found";
              if(WebTierConstants.oLogHTTP404.isInfoEnabled())
                WebTierConstants.oLogHTTP404.info((String) responseData);
         }
         else
         {
              responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(HttpServletResponse.SC_BAD_REQUEST));
              responseData = "The request could not be understood by the server due to malformed syntax";
              if(WebTierConstants.oLogHTTP400.isInfoEnabled())
                WebTierConstants.oLogHTTP400.info("Received exception processing HTTP service request", e);
         }
         String timeoutMsg = "Timed out borrowing service requestor";
         if (e.getMessage() != null && !e.getMessage().toString().startsWith(timeoutMsg))
         {
            oLog.error((Object) responseData, e);
         }			
	} catch (Throwable e) {
      responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
      
      if(StringUtils.isNotBlank(e.getMessage()) && e.getMessage().contains("Can't continue with file attachment")){
    	  responseData = e.getMessage();
      }else{
    	  responseData = "An error occurred while processing the request. Please contact your Administrator.";	  
      }
      oLog.error(StringUtils.concat(0, new Object[] { "Caught unexpected ", e.getClass().getName(), ", message='",
            e.getMessage(), "', stacktrace=", StackTrace.getStackTrace(e) }));
	} finally {
		// Only REST services carry monitoring data. Invocation id, elapsed adjustment and data go
		// into responseMap for the caller.
		if (serviceAPI instanceof RESTServiceAPI) {
			ServiceMonitorData invocationData = ((RESTServiceAPI) serviceAPI).getServiceInvocationData();
			if (invocationData != null) {
				responseMap.put("com.lanritec.services.monitor.invocationId", invocationData.getInvocationId());
				responseMap.put("com.lanritec.services.monitor.elapsedtimeadjustment",
						((RESTServiceAPI) serviceAPI).getMonitorElapsedAdjustTime());
				responseMap.put("com.lanritec.services.monitor.invocationData", invocationData);
			}

			// disable redux on a requestor that is still alive
			if (requestor != null && !requestor.isDestroyed()) {
				// Redux is turned off on REST requestors that have not been destroyed.
				HTTPUtils.disableRedux(requestor);
			}
		}
      // Runs on every path that got as far as creating a ServiceAPI.
      if(serviceAPI != null)
        serviceAPI.cleanup();
      
      // Reached when processing failed before attachments were handled. attachmentInfo is split by
      // FileAttachments with the given delimiter, and each referenced file that exists is deleted.
      if(!uploadedFilesCleanedUp){  
		String attachmentInfo = (String)requestMap.get( "attachmentInfo" );
		FileAttachments fileAttachments = new FileAttachments(attachmentInfo, delimiter, true);
		List<FileAttachments.FileAttachment> attachmentsList = fileAttachments.getAttachments();

		if (attachmentsList != null && !attachmentsList.isEmpty())
		{
			for (FileAttachments.FileAttachment attachment : attachmentsList)
			{
				if (attachment.getAttachRef() != null && attachment.getAttachRef().length() > 0)
				{
					PRFileInternal file = new PRFileInternal(attachment.getAttachRef());
					if (file.exists())
					{
						file.delete();
					}
				}
			}
			uploadedFilesCleanedUp = true;
		}            
      }
      

      // Restores the thread captured on entry so later work on this thread sees the caller's
      // context.
      if ( oldThread != null ) {
        ThreadContainer.put( oldThread );
      }
      
      // The response summary is logged only at debug level. A byte[] body is decoded with the
      // current encoding just for logging, and a decoding failure is logged instead of thrown.
      if (oLog.isDebugEnabled())
      {
        String responseDataStr = null;
        if ((responseData != null) && ((responseData instanceof String)))
        {
          responseDataStr = (String)responseData;
        }
        else if ((responseData != null) && ((responseData instanceof byte[])))
        {
          try
          {
            responseDataStr = new String((byte[])(byte[])responseData, encoding);
          }
          catch (Exception exp)
          {
            oLog.error("Caught exception while logging the response stream", exp);
          }
        }
        oLog.debug(HTTPUtils.getHTTPResponseSummary(responseMap, responseDataStr));
      }
      // A String body is encoded with the chosen encoding and a byte[] body is used as is; any
      // other body type or null leaves result_bytes null.
      byte[] responseDataBytes = null;
      if ((responseData != null) && ((responseData instanceof String)))
      {
        responseDataBytes = HTTPUtils.getBytesFromString((String)responseData, encoding);
      }
      else if ((responseData != null) && ((responseData instanceof byte[])))
      {
        responseDataBytes = (byte[])responseData;
      }
      responseMap.put("com.lanritec.web.response.result_bytes", responseDataBytes);
      
      // Removes the socket appender that initLogger added; a failure here is logged and never
      // stops the response.
      if (remoteLogging) {
        try {
          LogHelper.removeSocketAppender(remoteHost.toString(), remotePort.toString());
        } catch (Throwable e) {
          oLog.error("Caught exception clearing remote logging tools", e);
        }
      }
      
      LogContext.clear();
    }


	// Reached after normal processing or after either catch; the finally block has already stored
	// result_bytes in responseMap.
	return ObjectArrayFactory.acquire(responseMap);
  }
  
  
  /**
   * Holds the URI pieces invoke needs; it is read once per request and not kept between requests.
   */
  private class HttpURL
  {
      String requestURI;
      String baseURL;
      String ruleKeys;
      String servletPath;
      
      public HttpURL(Map requestMap){
    	  requestURI = (String) requestMap.get("requestURI");
          servletPath = (String) requestMap.get("servletPath");
          // Built by string concatenation, so contextPath "/app" and servletPath "/svc" give
          // "/app/svc", and a missing value appears as the text "null".
          baseURL = requestMap.get(CONTEXT_PATH_KEY) + servletPath;                
          ruleKeys = (String) requestMap.get("pathInfo");
       }
      public String getRequestURI(){
          return requestURI;
      }
      public String getBaseURL(){
          return baseURL;
      }
      public String getRuleKeys(){  
          return ruleKeys;
      }
      public String getServletPath(){
    	  return servletPath;
      }    
  }

}
