/*
 * Handles one HTTP request for a SOAP service and returns the HTTP response as a map wrapped in a
 * pooled object array. invoke picks the character encoding and, in a multitenant setup, may
 * resolve a tenant from the path. It rejects anything but POST, serving WSDL for GET requests that
 * ask for it. It then gets the service keys through getActionToken, borrows a requestor,
 * configures a ServiceAPI and runs it, with XWSS verification and securing around the call when
 * the service is secured. Instances are pooled, so mIsSOAP12 and the request mapper are reset in
 * cleanForReuse. The finally block always writes the status and body, restores the caller's thread
 * and clears the log context.
 */
package com.lanritec.belvarex.integration.engine.internal.services.soap;

import org.apache.axiom.om.OMException;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.integration.config.internal.util.WSDLUtils;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.integration.engine.internal.services.FileAttachments;
import com.lanritec.belvarex.integration.engine.internal.services.ProcessingMode;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceAPI;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceAPIFactory;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceType;
import com.lanritec.belvarex.integration.engine.internal.services.http.HTTPUtils;
import com.lanritec.belvarex.integration.engine.internal.services.soap.security.PegaSOAPSecurityHandler;
import com.lanritec.belvarex.integration.engine.internal.services.soap.security.PegaSOAPSecurityHandlerFactory;
import com.lanritec.belvarex.integration.engine.internal.services.soap.security.SOAPSecurityConstants;
import com.lanritec.belvarex.integration.engine.internal.services.soap.security.SecurityInfo;
import com.lanritec.belvarex.integration.engine.internal.services.soap.security.saml2.SAMLInfo;
import com.lanritec.belvarex.integration.engine.internal.util.SOAPUtils;
import com.lanritec.belvarex.integration.engine.internal.util.SecurityUtils;
import com.lanritec.belvarex.integration.engine.internal.util.ServiceAPIUtils;
import com.lanritec.belvarex.internal.etier.interfaces.EngineServant;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.GenericPoolable;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.ContextConfigTuple;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.ServicePackage;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.belvarex.util.PRFileInternal;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.request.internal.HttpRequestMapper;
import com.sun.xml.wss.ProcessingContext;
import com.sun.xml.wss.XWSSProcessor;
import com.sun.xml.wss.XWSSProcessorFactory;
import com.sun.xml.wss.XWSSecurityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.stream.StreamSource;

/**
 * Engine servant that reads the request map from aInput[0]; because it is GenericPoolable, any
 * per-request field must be reset in cleanForReuse or it carries over into the next request served
 * by the same instance.
 */
public class SOAPService implements EngineServant, GenericPoolable
{
  private static final String VERSION = ModuleVersion.register ("$Id: SOAPService.java 176864 2016-02-18 08:56:41Z devuser $");
  private static final LogHelper oLog = new LogHelper(SOAPService.class);
  /**
   * Read once when the class loads, from the session's node container; invoke pushes it onto the
   * LogContext so log lines from a request name the node.
   */
  public static final String gNodeName = ((IPRNode)PREngineProvider.getSession().getNodeContainer()).getName();
  public static final int POOL_DEFAULT_SIZE = 10;
  public static final int POOL_LIMIT_SIZE = 50;

  /**
   * Resets mIsSOAP12 so a SOAP 1.2 request does not make the next request on this pooled instance
   * answer with the SOAP 1.2 content type and fault format, and fetches the request mapper again.
   */
  @Override
  public void cleanForReuse()
  {
	  mIsSOAP12 = false;
	  mRequestMapper = PRModulesProvider.get().getWeb().getHttpRequestMapper();
  }

  /**
   * Set to true by getActionToken when Content-Type contains application/soap+xml, then
   * overwritten from the parsed envelope; it picks the response content type, the SAAJ
   * MessageFactory protocol and the fault format.
   */
  boolean mIsSOAP12 = false;
  /**
   * Assigned only when a multitenant path names a known tenant context.
   */
  private String tenantId;
  private HttpRequestMapper mRequestMapper = PRModulesProvider.get().getWeb().getHttpRequestMapper();
  /**
   * Fallback encoding when neither the request nor the servlet init parameters give one; also used
   * for the byte order mark check and for all XWSS byte conversions, whatever the request encoding
   * is.
   */
  private static final String DEFAULT_CHARSET = "UTF-8";

  /**
   * Invokes the SOAPService.
   */
  @Override
  public Object[] invoke(Object[] aInput, Map aInfo)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Received SOAP request message");
    }
    
    // Saved so the finally block can put it back, because the service call may install the
    // borrowed requestor's thread on this one.
    PRThread oldThread = ThreadContainer.get();
    Map requestMap = (Map)aInput[0];
    HashMap responseMap = new HashMap();
    ServiceAPI serviceAPI = null;
    // Stays false until inbound attachments have been handed to the ServiceAPI; if anything fails
    // before that, the finally block deletes the uploaded files.
    boolean uploadedFilesCleanedUp = false;
    HashMap initParams =  (HashMap)requestMap.get("com.lanritec.web.request.request_servlet_initparam");
    boolean oneWay = false;
    // Passed to the ServiceAPI and used to transform the session cookie when processing is
    // stateful.
    String sessionCookieName = "Pega-RULES";
    // Encoding precedence is the request's characterEncoding, then the servlet init parameter
    // CharacterEncoding, then UTF-8; surrounding quotes are stripped, so a quoted ISO-8859-1 value
    // becomes ISO-8859-1.
    String encoding = (String)requestMap.get("characterEncoding");
    if (encoding == null && initParams != null)
    {
      encoding = (String)initParams.get("CharacterEncoding");
    }
    if (encoding != null)
    {
      encoding = StringUtils.stripQuotes(encoding);
    }
    else
    {
      encoding = DEFAULT_CHARSET;
    }

    HashMap httpMapInfo = new HashMap();
    // invoke the HttpRequestMapper.
    httpMapInfo.putAll(mRequestMapper.buildRequestorDataFromHttpRequest(requestMap));
    // The path from the mapper's pxReqPathInfo entry is the one examined for a tenant segment.
    String reqPathInfo = httpMapInfo.get("pxReqPathInfo").toString();
    // Defaults to the shared tenant; these are replaced only when a multitenant path names a
    // tenant that the information cache knows.
    String tenantName = "shared";
    TenantIdentifier tenantIdentifier = TenantIdentifier.oDefaultShared;
    
    //if it's a multitenant environment and the request pathInfo is not blank and not StartWith( "/SOAP" ) || "/dotNet" || "/sap"
    if(PREngineProvider.getData().isMultiTenantEnvironment() && (!StringUtils.isBlank(reqPathInfo) && !reqPathInfo.startsWith("/SOAP") && !reqPathInfo.startsWith("/dotNet") && !reqPathInfo.startsWith("/sap")))
    {
    	// Example: "/t1/Pkg/Cls/Meth" splits into "", "t1", "Pkg", "Cls", "Meth", so urlTokens[1]
    	// is the tenant context name; "shared" is left on the defaults.
    	String[] urlTokens = reqPathInfo.split("/");
    	if(urlTokens.length > 1 && !urlTokens[1].equals("shared"))
    	{
	    	ContextConfigTuple ccTuple = PREngineProvider.getSession().static_ContextMap().getContextConfig(urlTokens[1]);
	    	// An unknown context name returns 401 with a plain text body right away, before the
	    	// try block, so no requestor is borrowed and no cleanup runs.
	    	if(ccTuple == null)
	    	{
	    		String msg = "Undefined tenant configuration";
	  	      	responseMap.put("com.lanritec.web.response.content_type", "text/html;charset=" + encoding);
	  	      	responseMap.put("com.lanritec.web.response.http_status",IntegerPool.get(401));
	  	      	responseMap.put("com.lanritec.web.response.result_bytes", HTTPUtils.getBytesFromString(msg, encoding));
	  	      	return ObjectArrayFactory.acquire(responseMap);
	    	}
	    	tenantId = ccTuple.getTenantID();
	    	// Look up the tenant using the tenantInformationCache
	    	ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoForName(tenantId);
	    	// If the cache has no entry, tenantId is still set but the shared tenant name and
	    	// identifier stay in use.
	    	if(tenantInfo != null)
	    	{
	    		tenantIdentifier = tenantInfo.getTenantIdentifier();
	    		tenantName = tenantInfo.getTenantName();
	    	}
    	}
    }
    
    String method = (String)requestMap.get("method");

    // Make sure it's coming in using HTTP POST, unless this is a request for WSDL via http GET
    if (!method.equalsIgnoreCase("post"))
    {
      // The 405 response is built first; serveWSDL overwrites the response map entries when it
      // serves a WSDL.
      String msg = "Invalid HTTP method: " + method;
      responseMap.put("com.lanritec.web.response.content_type", "text/html;charset=" + encoding);
      responseMap.put("com.lanritec.web.response.http_status",IntegerPool.get(405));
      responseMap.put("com.lanritec.web.response.result_bytes", HTTPUtils.getBytesFromString(msg, encoding));
      
      String pathInfo = StringUtils.urlCrossScriptingFilter((String)requestMap.get("pathInfo"));
      if (method.equalsIgnoreCase("get") && pathInfo != null)
      {
        try
        {
          String queryString = (String)requestMap.get("queryString");
          // Matches case-insensitively, so both "wsdl" and "WSDL=..." qualify.
          if(queryString != null && queryString.toLowerCase().startsWith("wsdl"))
          {
            String[] tokens = pathInfo.split("/");
            // A leading slash gives an empty first token: "/Pkg/Cls/Meth" has 4 tokens and
            // "/t1/Pkg/Cls/Meth" has 5; other shapes keep the 405.
            if(tokens.length == 4 || tokens.length == 5)
            {
            	WSDLUtils.serveWSDL((String)httpMapInfo.get("pxReqContextURI"), tokens, requestMap, responseMap, tenantName, encoding);
            }
          }
        }
        catch (PRRuntimeException pr)
        {
        	// A PRRuntimeException from WSDL generation turns the response into 400 with its
        	// message as the body.
        	responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(400));
            responseMap.put("com.lanritec.web.response.result_bytes", HTTPUtils.getBytesFromString(pr.getMessage(), encoding));
        }
        catch (Exception e)
        {
          // Other failures keep the 405 status but replace the body with the exception message, or
          // a fixed text when it has none.
          String exceptionMessage = e.getMessage();
          if (exceptionMessage == null)
          {
            exceptionMessage = "Caught exception while creating WSDL";
          }
          oLog.error(exceptionMessage, e);
          responseMap.put("com.lanritec.web.response.result_bytes", HTTPUtils.getBytesFromString(exceptionMessage, encoding));
        }
      }
      return ObjectArrayFactory.acquire(responseMap);
    }
    // initLogger fills the two buffers as out-parameters so the finally block can remove the same
    // socket appender.
    boolean remoteLogging = false;
    StringBuffer remoteHost = new StringBuffer();
    StringBuffer remotePort = new StringBuffer();
    // Starts empty so the finally block has something to encode even if a failure happens before a
    // fault is built.
    String responseData = "";
    // text/xml is the default; it is switched to application/soap+xml when SOAP 1.2 is detected.
    responseMap.put("com.lanritec.web.response.content_type", "text/xml;charset=" + encoding);
    ProcessingMode processingMode = null;

    try
    {
		// The node name, then the remote address, are pushed; LogContext.clear in the finally
		// block drops both.
		LogContext.push(gNodeName);
		LogContext.push((String) requestMap.get("remoteAddr"));

		String principalName = null;
		if (aInfo != null) {
			principalName = (String) aInfo.get("com.lanritec.enterprise.caller_principal");
		}
		// The principal, or null when aInfo is absent, is copied into the request map, which is
		// later handed to the ServiceAPI.
		requestMap.put("com.lanritec.enterprise.caller_principal", principalName);

		Map headerMap = (Map) requestMap.get("headers");

		// Remote logging is only set up for a caller the container has authenticated.
		remoteLogging = principalName != null && HTTPUtils.initLogger(HTTPUtils.getHeaderValue(
				headerMap, "logger"), remoteHost, remotePort);

		String authHeader = HTTPUtils.getHeaderValue(headerMap, "authorization");
		// Must run before the mIsSOAP12 check below, because getActionToken sets the flag from the
		// Content-Type header.
		String actionToken = getActionToken(requestMap);
		if (mIsSOAP12) {
			responseMap.put("com.lanritec.web.response.content_type","application/soap+xml;charset=" + encoding);
		}
		// need to check if the posted data is present in the
		// serviceRequestData
		String requestData = (String) requestMap.get("serviceRequestData");
		byte[] postDataBytes = null;
		// serviceRequestData takes precedence over the raw posted bytes; postDataBytes is only
		// decoded when that string is missing.
		if (requestData != null) {
			postDataBytes = requestData.getBytes();
		} else {
			postDataBytes = (byte[]) requestMap.get("postDataBytes");
			if (postDataBytes != null) {
				requestData = StringUtils.xlateBytesToString(postDataBytes, -1, encoding);
			}
		}

		// Check if any content is present in the posted data
		if (requestData == null || requestData.length() == 0) {
			// The "400:" prefix marks a client error; the PRException catch strips it and answers
			// with status 400.
			throw new PRException("400:Received SOAP request with no data");
		}

		// check if DTD is present, if present throw exception
		if (requestData.contains("<!DOCTYPE")) {
			throw new PRException("Received SOAP request containing Document Type Declaration (DTD).");
		}

		//Throw an error if attachments are not correctly passed in a multipart message
		if((requestMap.get("MultipartProcessingError") != null) && 
			(requestMap.get("MultipartProcessingError") instanceof OMException)){
			// A multipart parsing error stored in the request map earlier is rethrown as a
			// PRException, so it becomes a 500 fault.
			throw new PRException(((OMException)requestMap.get("MultipartProcessingError")).getMessage());
		}              

		// Ignore byte order mark (in UTF-8 Charset) if exists at the
		// beginning of requestData string before parsing
		if (encoding.equalsIgnoreCase(DEFAULT_CHARSET)) {
			byte[] bomByte = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
			String bomString = new String(bomByte, encoding);
			if (requestData.startsWith(bomString)) {
				requestData = requestData.substring(bomString.length());
			}
		}

		// At info level the whole request envelope is logged.
		if (oLog.isInfoEnabled()) {
			oLog.info("SOAP Request Envelope:\n" + requestData);
		}

		String pathInfo = (String) requestMap.get("pathInfo");
		// Keys come from the action token and the path; the ServicePackage key picks the package
		// used for the requestor and the service rule lookup.
		Map<String, String> keys = SOAPUtils.getServiceKeys(actionToken,pathInfo);

		String servicePackageName = keys.get("ServicePackage");
		RequestDescriptor requestDesc = ServiceAPIUtils.getRequestDescriptor(servicePackageName, tenantName);
		// The requestor is borrowed per package and tenant, and locked before the request data is
		// attached to the ServiceAPI.
		IPRRequestor requestor = (IPRRequestor) PREngineProvider.getSession().borrowRequestor(requestDesc);

		ServicePackage servicePackage = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getServiceRequestorManager().getPackageData(servicePackageName,tenantName);
		// The package's stateless flag selects the ServiceAPI implementation and decides whether
		// the session cookie later supplies the requestor id.
		processingMode = servicePackage.isStateless() ? ProcessingMode.STATELESS	: ProcessingMode.STATEFUL;

		serviceAPI = ServiceAPIFactory.getServiceAPI(ServiceType.SOAP,processingMode);

		SOAPUtils.setServiceKeys(serviceAPI, keys);
		serviceAPI.setRequestor(requestor);
		serviceAPI.setRequestorId(requestor.getId());
		serviceAPI.setServicePackage(servicePackage.getPackageName());
		requestor.lockAcquire();
		serviceAPI.setRequestMap(requestMap);
		serviceAPI.setInitialParameters(initParams);
		serviceAPI.setRequestContent(requestData);
		// When the keys give no service method, it is taken from the SOAP envelope body.
		if (serviceAPI.getServiceMethod() == null) {
			serviceAPI.setServiceMethod(SOAPUtils.getMethodNameFromSOAPEnvelope(requestData));
		}
		serviceAPI.setHTTPMapInfo(httpMapInfo);

		HTTPUtils.setAuthorization(authHeader, serviceAPI);

		// The data volume counts the raw posted bytes, measured before the byte order mark is
		// stripped.
		serviceAPI.addDataVolumeSize(postDataBytes.length);
		serviceAPI.setRequestSOAPEnvelope(requestData);

		serviceAPI.setTenantName(tenantName);
		// The service rule page supplies the security flag, the WSS profile name and the execution
		// mode that drive the rest of the request.
		ClipboardPage servicePage = serviceAPI.getServiceMethod(serviceAPI.getServiceType(), serviceAPI.getServicePackage(), serviceAPI.getServiceClass(), serviceAPI.getServiceMethod(),tenantName);
		serviceAPI.setSecurityFlag(servicePage.getBoolean("pyEnableSecurity"));
		serviceAPI.setWssProfileName(servicePage.getString("pyWSSProfileName"));
		serviceAPI.setExecutionMode(servicePage.getString("pyExecutionMode"));

		// Worked out now from the service page but used only when the response is built.
		String styleAndUse = SOAPUtils.getServiceStyle(servicePage,	servicePage.getProperty("pyResponseMsgParameters"));

		SOAPMessage message = null;
		SOAPMessage securedMessage = null;
		XWSSProcessor xwssProcessor = null;

		// In one-way mode no response body is produced and the finally block forces status 200,
		// even after errors.
		if (SOAPUtils.isOneWay(serviceAPI.getExecutionMode())) {
			oneWay = true;
		}
		// Set whether the response uses MTOM based on the service
		// configuration
		if (SOAPUtils.isMTOMEnabled(serviceAPI)) {
			responseMap.put("com.lanritec.web.respose.use_mtom", "true");
		} else {
			responseMap.put("com.lanritec.web.respose.use_mtom", "false");
		}
		// Start SOAP WSS Stuff
		if (serviceAPI.isSecured()) {

			// Sets a JVM-wide system property, on every secured request.
			System.setProperty("com.sun.xml.wss.debug", "FaultDetail");
			String wssProfile = serviceAPI.getWssProfileName();
			String requestorInfo = PREngineProvider.getSession().getRequestorInfoForPackage(serviceAPI.getServicePackage());

			String[] parameters = { wssProfile };
			// The profile name goes in as the only parameter to gGetWssProfileMethod; the result
			// map holds the WSSPROFILE, KEYSTOREPAGE and TRUSTSTOREPAGE pages.
			Map<String, ClipboardPage> wssProfileArtifactMap = (Map<String, ClipboardPage>) PREngineProvider.getSession().doWithRequestorLocked
			(
				requestorInfo, 
				1, 
				0L, 
				null, 
				null, 
				parameters, 
				null, 
				SOAPSecurityEnvironmentHandler.gGetWssProfileMethod, 
				tenantIdentifier
			);
			ClipboardPage wssProfilePage = wssProfileArtifactMap.get("WSSPROFILE");

			// Create the XWSS processor from the server security configuration
			InputStream serverConfig = null;
			try {
				serverConfig = this.getClass().getResourceAsStream("/secConfig.xml");
				XWSSProcessorFactory factory = XWSSProcessorFactory.newInstance();
				// The processor is built before the branch below because securing the outbound
				// response uses it as well, on the SAML path too.
				xwssProcessor = factory.createProcessorForSecurityConfiguration(serverConfig, new SOAPSecurityEnvironmentHandler(serviceAPI.getWssProfileName(), requestorInfo, tenantIdentifier));
			} finally {
				serverConfig.close();
			}
			// On the SAML2 path a handler checks the raw posted bytes and is stored on the
			// ServiceAPI; XWSS inbound verification is skipped and requestData stays as received.
			if (wssProfile != null && wssProfile.length() > 0 && SecurityUtils.isSecurityHandlerType(wssProfilePage, SOAPSecurityConstants.HandlerType.SAML2_TOKEN_HANDLER)) {
				// Create the security handler Class
				PegaSOAPSecurityHandler securityHandler = PegaSOAPSecurityHandlerFactory
						.getSecurityHandlerInstance(SOAPSecurityConstants.HandlerType.SAML2_TOKEN_HANDLER);
				SecurityInfo securityInfo = new SAMLInfo();
				securityInfo.setDataBytes(postDataBytes);
				securityInfo.setWssProfilePage(wssProfilePage);
				securityInfo.setKeyStorePage(wssProfileArtifactMap.get("KEYSTOREPAGE"));
				securityInfo.setTruststorePage(wssProfileArtifactMap.get("TRUSTSTOREPAGE"));
				securityHandler.setSecurityInfo(securityInfo);
				securityHandler.handleMessage();
				serviceAPI.setSecurityHandler(securityHandler);
			} else {
				// otherwise verify the inbound message with the XWSS processor
				if (mIsSOAP12)
					message = MessageFactory.newInstance("SOAP 1.2 Protocol").createMessage();
				else 
					message = MessageFactory.newInstance().createMessage();
				SOAPPart soapPart = message.getSOAPPart();

				byte[] buffer = requestData.getBytes(DEFAULT_CHARSET);
				ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
				StreamSource source = new StreamSource(stream);

				soapPart.setContent(source);
				ProcessingContext context = new ProcessingContext();
				context.setSOAPMessage(message);

				try {
					message = xwssProcessor.verifyInboundMessage(context);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					message.writeTo(out);
					requestData = new String(out.toByteArray(), DEFAULT_CHARSET);
					
				} catch (XWSSecurityException ex) {
					// On authentication failure a one-way call gets 200 with no body. Any other
					// call gets 500 and a FailedAuthentication fault whose text is the cause's
					// message, else the exception's message, else a fixed text. The finally block
					// still runs after the return.
					oLog.error("Exception while authenticating the service request " + ex.getMessage(), ex);
					if (oneWay) {
						responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(200));
					} else {
						responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(500));
						responseData = SOAPUtils.createSOAPFault(ex.getCause() != null ? ex.getCause().getLocalizedMessage() : ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "The security token could not be authenticated or authorized", mIsSOAP12, "wsse:FailedAuthentication");
						responseMap.put("com.lanritec.web.response.result_bytes", HTTPUtils.getBytesFromString(responseData, encoding));
					}
					return ObjectArrayFactory.acquire(responseMap);
				}
			}
		}
		// SOAP WSS Stuff Ends
		mIsSOAP12 = SOAPUtils.parseRequestData(requestData, serviceAPI, servicePage);
		String contentType = mIsSOAP12 ? "application/soap+xml" : "text/xml";
		responseMap.put("com.lanritec.web.response.content_type", contentType + ";charset=" + encoding);
		
		String attachmentInfo = (String) requestMap.get("attachmentInfo");

		// Files listed in attachmentInfo become the ServiceAPI's inbound attachments.
		if (attachmentInfo != null) {
		  SOAPUtils.handleInboundAttachments(attachmentInfo, serviceAPI);
		} 

		// Set after the handoff so the finally block no longer deletes uploaded files.
		uploadedFilesCleanedUp = true;
		serviceAPI.setSessionCookieName(sessionCookieName);
		// For stateful processing the requestor id comes from the session cookie after
		// transformCookieUnsafe; a missing or empty cookie sets the id as it is.
		if (processingMode == ProcessingMode.STATEFUL) {
			String sessionId = HTTPUtils.getSessionCookie(requestMap);
			if (sessionId != null && sessionId.length() > 0) {
				sessionId = PRModulesProvider.get().getWeb().getRequestProcessor().transformCookieUnsafe(sessionCookieName, sessionId);
			}

			serviceAPI.setRequestorId(sessionId);
		}

		// The request runs only when the node exists and is usable; otherwise "Service
		// unavailable" goes through the catch as a 500 fault.
		if (ServiceAPI.oNode != null && ServiceAPI.oNode.isUsable()) {
			serviceAPI.processRequest();
			// Failure on a two-way call maps to a basic-auth challenge for missing credentials,
			// 401 when authentication failed, and 500 otherwise; success or one-way gives 200.
			if (!serviceAPI.statusIsGood() && !oneWay) {
				if (serviceAPI.missingCredentials()) {
					// return a 401 status and include the appropriate headers
					// to authenticate
					HTTPUtils.returnBasicAuthChallenge((String) requestMap.get("serverName"), responseMap);
				} else if (serviceAPI.authenticationFailed()) {
					responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(401));
				} else {
					responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(500));
				}
			} else {
				responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(200));
			}

			String requestorID = serviceAPI.getRequestorId();
			// The session cookie is asked for only when the server, not the client, manages the
			// requestor id; an empty context path becomes "/" so the cookie covers the root.
			if (!serviceAPI.getClientManagedRequestorId()
					&& requestorID != null && requestorID.length() > 0) {
				// return the requestor's id, and have it maintained in the
				// current session
				responseMap.put("com.lanritec.web.response.maintain_session_and_cookie", "true");
				// the path under where the session cookie is to be returned
				String contextPath = (String) requestMap.get("contextPath");
				if (contextPath != null && contextPath.length() == 0)
					contextPath = "/";
				responseMap.put("com.lanritec.web.response.cookie_path",contextPath);
				String sessionId = serviceAPI.getResponseSessionId();
				responseMap.put("com.lanritec.web.response.requestor_id",sessionId);
			}

			// For one-way calls responseData stays empty.
			if (!oneWay) {
				responseData = SOAPUtils.getResponseData(serviceAPI, mIsSOAP12, styleAndUse);
			}
			// Start SOAP WSS Stuff
			if (serviceAPI.isSecured()) {
				// Secure the outbound response message
				if (mIsSOAP12)
					message = MessageFactory.newInstance("SOAP 1.2 Protocol").createMessage();
				else
					message = MessageFactory.newInstance().createMessage();
				SOAPPart soapPart = message.getSOAPPart();

				// responseData does not contain the security header,
				// hence the message structure has to be created and secured.
				byte[] buffer = responseData.getBytes(DEFAULT_CHARSET);
				ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
				StreamSource source = new StreamSource(stream);
				soapPart.setContent(source);
				ProcessingContext context = new ProcessingContext();
				context.setSOAPMessage(message);

				try {
					securedMessage = xwssProcessor.secureOutboundMessage(context);
				} catch (XWSSecurityException ex) {
					// Same fault pattern as inbound, with FailedSecurityHeaderConstruction as the
					// fault code.
					oLog.error("Exception while engaging outbound security " + ex.getMessage(), ex);
					if (oneWay) {
						responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(200));
					} else {
						responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(500));
						responseData = SOAPUtils.createSOAPFault(ex.getCause() != null ? ex.getCause().getLocalizedMessage() : ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "The response payload could not be processed while engaging outbound security", mIsSOAP12, "wsse:FailedSecurityHeaderConstruction");
						responseMap.put("com.lanritec.web.response.result_bytes", HTTPUtils.getBytesFromString(responseData, encoding));
					}
					return ObjectArrayFactory.acquire(responseMap);
				}

				// If the processor returns no message, the response goes out unsecured.
				if (securedMessage != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					securedMessage.writeTo(out);
					responseData = new String(out.toByteArray(), DEFAULT_CHARSET);
				}
			}
			// End SOAP WSS Stuff

			if (serviceAPI.statusIsGood() && !oneWay) {
				SOAPUtils.handleOutboundAttachments(serviceAPI	.getResponseAttachments(), responseMap, mIsSOAP12);
			}
		} else {
			throw new PRException("Service unavailable");
		}
    }
    catch (PRException e)
    {
      // Example: "400:Received SOAP request with no data" gives status 400 and a fault that reads
      // "Received SOAP request with no data"; any other message gives 500. One-way calls get
      // neither a status nor a fault here, and the finally block sets 200.
      String msg = e.getMessage();
      if (msg != null && msg.startsWith("400:"))
      {
    	if(!oneWay)
    	{
    		responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(400));
    	}
        msg = msg.substring(4);
      }
      else
      {
    	if(!oneWay)
    	{
    		responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(500));
    	}
      }
      oLog.error(msg, e);
      if (!oneWay)
      {
        responseData = SOAPUtils.createSOAPFault(msg, mIsSOAP12, null);
      }
    }
    catch (Throwable e)
    {
      // Any other Throwable, errors included, becomes a 500 fault naming the class and, if
      // present, the message.
      String msg = "Caught unexpected " + e.getClass().getName();
      if (e.getMessage() != null)
      {
        msg += ", message='" + e.getMessage() + "'";
      }
      oLog.error(msg, e);
      if (!oneWay)
      {
        responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(500));
        responseData = SOAPUtils.createSOAPFault(msg, mIsSOAP12, null);
      }
    }
    finally
    {
      // The order here is: log the response, trace it, clean up the ServiceAPI, delete leftover
      // uploads, restore the thread, end the tracer watch, write the status or body, remove the
      // appender, then clear the log context.
      if (oLog.isInfoEnabled())
      {
        oLog.info("SOAP Response Envelope:\n" + responseData);
      }

      if (serviceAPI != null && serviceAPI.isTracingRequest())
      {
        PRThread prt = null;
        // The tracer gets the borrowed requestor's thread when there is one, otherwise null.
        IPRRequestor req = serviceAPI.getRequestor();
        if (req != null)
        {
          prt = req.getThread();
        }

        TracerSession tracer = serviceAPI.getTracer();
        PREngineProvider.getMon().getServiceEvent().logServiceResponse(tracer, serviceAPI.getServicePage(), serviceAPI.getServiceType(), responseData, prt);
      }
           
      if (serviceAPI != null)
      {
        serviceAPI.cleanup();
      }

      if(!uploadedFilesCleanedUp)
      {
    	  // Runs only when the attachment handoff never happened; attachmentInfo is parsed with
    	  // the "%3D" delimiter and each non-empty reference is deleted if the file exists.
    	  String attachmentInfo = (String)requestMap.get("attachmentInfo");
    	  String delimiter = "%3D";
    	  FileAttachments fileAttachments = new FileAttachments(attachmentInfo,delimiter,false);
    	  List<FileAttachments.FileAttachment> attachmentsList = fileAttachments.getAttachments();
    	  if(attachmentsList != null && !attachmentsList.isEmpty())
    	  {
    		  for(FileAttachments.FileAttachment attachment : attachmentsList)
    		  {
    			  if(attachment.getAttachRef() != null && attachment.getAttachRef().length() > 0)
    			  {
                      PRFileInternal file = new PRFileInternal(attachment.getAttachRef());
                      if(file.exists()){
                            file.delete();
                      }
    			  }
    		  }
    		  uploadedFilesCleanedUp = true;
    	  }
      }
      
      // Puts back the thread context saved on entry.
      if (oldThread != null)
      {
        ThreadContainer.put(oldThread);
      }

      if (serviceAPI != null && serviceAPI.isTracingRequest())
      {
        TracerSession tracer = serviceAPI.getTracer();
        PREngineProvider.getMon().endTracerRuleWatch(tracer, serviceAPI.getServiceRuleInsKey());
      }

      // One-way calls always end with 200 and no body set here; others get responseData encoded
      // with the request encoding, replacing any body written earlier.
      if(oneWay)
      {
    	  responseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(200));
      }
      else
      {
          responseMap.put("com.lanritec.web.response.result_bytes", HTTPUtils.getBytesFromString(responseData, encoding));
      }

      if (remoteLogging)
      {
        // A failure removing the appender is only logged, so the response is still returned.
        try {
        	LogHelper.removeSocketAppender(remoteHost.toString(), remotePort.toString());
        } catch (Throwable e)
        {
          oLog.error("Caught exception clearing remote logging tools", e);
        }
      }

      LogContext.clear();
    }
    return ObjectArrayFactory.acquire(responseMap);
  }

  /**
   * Resolves the SOAP action in order: the SOAPAction header, trimmed and unquoted; then, only for
   * a SOAP 1.2 Content-Type, its action parameter; then the request path. As a side effect it sets
   * mIsSOAP12, and it throws PRException when Content-Type is needed but missing or nothing
   * resolves.
   */
  private String getActionToken(Map aRequestMap) throws PRException
  {
    Map headerMap = (Map)aRequestMap.get("headers");
    String actionToken = HTTPUtils.getHeaderValue(headerMap, "soapaction");
    if (actionToken != null)
    {
      actionToken = actionToken.trim();
      actionToken = StringUtils.stripQuotes(actionToken);
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Received SOAP request message, trying to obtain SOAP Action value from SOAPAction HTTP Header");
        // After stripQuotes the header is also compared with two quote characters; this test only
        // affects the debug message.
        if ((actionToken.length() == 0) || actionToken.equals("\"\""))
        {
          oLog.debug("Failed to obtain SOAP Action value from SOAPAction HTTP Header");
        }
        else
        {
          oLog.debug("Obtained SOAP Action value from SOAPAction HTTP Header: " + actionToken);
        }
      }
    }
    // An empty SOAPAction header counts as absent.
    if ((actionToken == null) || (actionToken.length() == 0))
    {
      if (oLog.isDebugEnabled())
      {
    	  oLog.debug("Trying to obtain SOAP Action value from Content-Type HTTP Header");
      }
      String contentTypeHeader = HTTPUtils.getHeaderValue(headerMap,"content-type");
      if(contentTypeHeader == null)
      {
    	  throw new PRException("Content-Type HTTP header is missing");
      }
      else
      {
    	  contentTypeHeader = contentTypeHeader.trim();
          if(contentTypeHeader.contains("application/soap+xml"))
          {
        	  // The flag is set even when no action parameter follows.
        	  mIsSOAP12 = true;
              for (StringTokenizer st = new StringTokenizer(contentTypeHeader, ";"); st.hasMoreTokens(); )
              {
                String token = st.nextToken();
                if (token.trim().startsWith("action="))
                {
                	// Example: for the header application/soap+xml; charset=utf-8; action="urn:x"
                	// the matching token trims to action="urn:x", substring(7) drops "action=" and
                	// stripQuotes leaves urn:x.
                	actionToken = token.trim().substring(7);
                	actionToken = StringUtils.stripQuotes(actionToken);
                    if (oLog.isDebugEnabled())
                    {
                      oLog.debug("Obtained SOAP Action value from Content-Type HTTP Header: " + actionToken);
                    }
                    break;
                }
              }
          }
      }
    }
    
    // Any value without the URN prefix checked here is replaced from the path when the path has a
    // usable shape; otherwise the header value is kept.
    if((actionToken == null || actionToken.length() == 0) || (!actionToken.startsWith("urn:BelvaRex")))
    {
    	if (oLog.isDebugEnabled())
        {
    		oLog.debug("Failed to obtain SOAP Action value from HTTP Headers, will attempt to retrieve it from the request URL");
        }
    	String pathInfo = (String)aRequestMap.get("pathInfo");
    	if (pathInfo != null)
    	{
    		String[] tokens = pathInfo.split("/");
    		if (tokens.length == 4 || tokens.length == 5 || tokens.length == 6)
    		{
    			// if it's a multitenant system and the path does not start with '/SOAP', '/dotNet' or '/sap', the tenant name is part of the URL
    			if(PREngineProvider.getData().isMultiTenantEnvironment() && (!pathInfo.startsWith("/SOAP") && !pathInfo.startsWith("/dotNet") && !pathInfo.startsWith("/sap")))
    			{
    				// Example: "/t1/Pkg/Cls/Meth" has 5 tokens and gives prefix:Pkg:Cls:Meth; with
    				// 6 tokens, '#' and tokens[5] are added. A 4-token multitenant path leaves the
    				// action unchanged.
    				if(tokens.length == 5)
    				{
    					// tenantId/PackageName/ClassName/MethodName
    					actionToken = "urn:BelvaRex:" + tokens[2] +   ':' + tokens[3] + ':' + tokens[4];
    				}
    				else if(tokens.length == 6)
    				{
    					// tenantId/PackageName/ClassName/MethodName#1234
    					actionToken = "urn:BelvaRex:" + tokens[2] +   ':' + tokens[3] + ':' + tokens[4] + '#'+ tokens[5];
    				}
    			}
    			else
    			{
    				// PackageName/ClassName/MethodName
    				actionToken = "urn:BelvaRex:" + tokens[1] +   ':' + tokens[2] + ':' + tokens[3];
    				// Example: "/Pkg/Cls/Meth/7" has 5 tokens, giving prefix:Pkg:Cls:Meth#7; with
    				// 6 tokens, only tokens 1 to 3 are used.
    				if (tokens.length == 5)
    				{
    					actionToken = actionToken + '#' + tokens[4];
    				}
    				if (oLog.isDebugEnabled())
    				{
    					oLog.debug("Retrieved SOAP Action value from request URL: " + actionToken);
    				}
    			}
    		}
    	}
    }
      
    // Only a missing or empty value fails here; a non-prefixed header value that the path could
    // not replace is returned as it is.
    if ((actionToken == null) || (actionToken.length() == 0))
    {
      throw new PRException("Could not resolve SOAP service keys from either HTTP header or request URL");
    }

    return actionToken;
  }

}
