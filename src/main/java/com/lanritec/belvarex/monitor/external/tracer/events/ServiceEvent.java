package com.lanritec.belvarex.monitor.external.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.List;
import java.util.Map;

/**
 * Interface for logging service process events.
 */
public interface ServiceEvent
{
	/**
	 * Registers this file's revision string with the module version registry when the interface is
	 * first initialized.
	 */
	String VERSION = ModuleVersion.register("$Id: ServiceEvent.java 85275 2014-03-26 14:14:12Z SamRivera $");

	/**
	 * Event types and event names for the service operations
	 */
	String EVENT_TYPE_SERVICES        = "Services";
	/**
	 * Each begin name has a matching end name; implementations are expected to log them in
	 * begin/end pairs around one service call.
	 */
	String EVENT_NAME_SERVICE_BEGIN   = "Service Start";
	String EVENT_NAME_SERVICE_END     = "Service End";
	/**
	 * Mapping begin and end events are logged under EVENT_TYPE_MAPPING, not EVENT_TYPE_SERVICES.
	 */
	String EVENT_NAME_MAPPING_BEGIN   = "Mapping Begin";
	String EVENT_NAME_MAPPING_END     = "Mapping End";
	/**
	 * Same text as ParseEvent.EVENT_TYPE_MAPPING; if one is changed without the other, parse and
	 * service mappings stop sharing a type.
	 */
	String EVENT_TYPE_MAPPING         = "Service Mapping";

	/**
	 * Step result texts; "Not Attempted" marks a step that was skipped, which is different from
	 * one that failed.
	 */
	String STEP_RESULT_FAILURE       = "Failure";
	String STEP_RESULT_NOT_ATTEMPTED = "Not Attempted";
	String STEP_RESULT_SUCCESS       = "Success";

	/**
	 * This method will create one page with systempage name & has the query details and response details.
	 * It'll create the following data in the created page:
	 * <code>
	 * Service Name:name of the service
	 * Request:request data
	 * Response:response data if it's error
	 * </code>
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param clipboardPage The clipboard page from which the request is executed.
	 * @param service The service name that processing the request.
	 * @param sRequest Request data string
	 * @return true if creating the temp page was successful, otherwise false.
	 * @deprecated
	 * @see {@link #logServiceRequest(TracerSession, ClipboardPage, String, String, PRThread)}
	 */
	@Deprecated
	boolean logServiceRequest(TracerSession tracerSession, ClipboardPage clipboardPage, String service, String sRequest);


	/**
	 * This method will log the response under the random systempage.
	 * Response set to temp receive page
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param clipboardPage The clipboard page that sending the response out.
	 * @param service The service name that processing the request.
	 * @param sResponse Response data string
	 * @deprecated
	 * @see {@link #logServiceResponse(TracerSession, ClipboardPage, String, String, PRThread)}
	 */
	@Deprecated
	void logServiceResponse(TracerSession tracerSession, ClipboardPage clipboardPage, String service, String sResponse);

	/**
	 * Logs the service begin event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param clipboardPage The clipboard page on which the rule is executed.
	 * @deprecated Use {@link #logServiceBegin(TracerSession, ClipboardPage, PRThread)}
	 */
	@Deprecated
	void logServiceBegin(TracerSession tracerSession, ClipboardPage clipboardPage);

	/**
	 * Logs the service end event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param clipboardPage The clipboard page on which the service is executed.
	 * @param success whether the service succeeded
	 * @deprecated
	 * @see {@link #logServiceEnd(TracerSession, ClipboardPage, boolean, PRThread)}
	 */
	@Deprecated
	void logServiceEnd(TracerSession tracerSession, ClipboardPage clipboardPage, boolean success);

	/**
	 * Logs the inbound data mapping (DOM to Data Page) begin event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param clipboardPage The clipboard page on which the service is executed.
	 * @deprecated
	 * @see {@link #logInboundDataMappingBegin(TracerSession, ClipboardPage, ClipboardPage, ParameterPage, Map, Map, List, PRThread)}
	 */
	@Deprecated
	void logInboundDataMappingBegin(TracerSession tracerSession, ClipboardPage clipboardPage, ClipboardPage thePage, ParameterPage thePageMetadata, Map theSource, Map theTarget, List parentPages);

	/**
	 * Logs the inbound data mapping (DOM to Data Page) begin event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param primary The clipboard page on which the service is executed.
	 * @deprecated
	 * @see {@link #logInboundDataMappingBegin(TracerSession, ClipboardPage, ClipboardPage, ParameterPage, PRThread)}
	 */
	@Deprecated
	void logInboundDataMappingBegin(TracerSession tracerSession, ClipboardPage primary, ClipboardPage thePage, ParameterPage thePageMetadata);

	/**
	 * Logs the inbound data mapping (DOM to Data Page) end event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param primary The clipboard page on which the service is executed.
	 * @deprecated
	 * @see {@link #logInboundDataMappingEnd(TracerSession, ClipboardPage, ClipboardPage, ParameterPage, String, PRThread)}
	 */
	@Deprecated
	void logInboundDataMappingEnd(TracerSession tracerSession, ClipboardPage primary, ClipboardPage thePage, ParameterPage thePageMetadata, String overridePageName);

	/**
	 * Logs the outbound data mapping begin event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param primary The clipboard page on which the service is executed.
	 * @deprecated
	 * @see {@link #logOutboundDataMappingBegin(TracerSession, ClipboardPage, ClipboardPage, PRThread)}
	 */
	@Deprecated
	void logOutboundDataMappingBegin(TracerSession tracerSession, ClipboardPage primary, ClipboardPage thePage);

	/**
	 * Logs the outbound data mapping end event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param primary The clipboard page on which the service is executed.
	 * @param ultimateTargetHost ultimate target name if not .pxTargetBaseURL
	 * @param paramMap Map parameter mapping [optional]
	 * @param mappings List of parameter names to be mapped [optional]
	 * @deprecated
	 * @see {@link #logOutboundDataMappingEnd(TracerSession, ClipboardPage, ClipboardPage, ClipboardPage, String, Map, Map, List, PRThread)}
	 */
	@Deprecated
	void logOutboundDataMappingEnd(TracerSession tracerSession, ClipboardPage primary, ClipboardPage returnedData, ClipboardPage theRequestPage, String ultimateTargetHost, Map paramMap, Map reverseMappings, List mappings);

	/**
	 * Logs the outbound data mapping end event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param primary The clipboard page on which the service is executed.
	 * @param ultimateTargetHost ultimate target name if not .pxTargetBaseURL
	 * @deprecated
	 * @see {@link #logOutboundDataMappingEnd(TracerSession, ClipboardPage, ClipboardPage, ClipboardPage, String, PRThread)}
	 */
	@Deprecated
	void logOutboundDataMappingEnd(TracerSession tracerSession, ClipboardPage primary, ClipboardPage returnedData, ClipboardPage theRequestPage, String ultimateTargetHost);



	/**
	 * This method will create one page with systempage name & has the query details and response details.
	 * It'll create the following data in the created page:
	 * <code>
	 * Service Name:name of the service
	 * Request:request data
	 * Response:response data if it's error
	 * </code>
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param pageForTrace The clipboard page from which the request is executed.
	 * @param serviceName The service name that processing the request.
	 * @param sRequest Request data string
	 * @param thread the thread being traced
	 * @return true if creating the temp page was successful, otherwise false.
	 */
	public boolean logServiceRequest(TracerSession tracerSession,
			ClipboardPage pageForTrace,
			String serviceName, String sRequest, PRThread thread);

	/**
	 * This method will log the response under the random systempage.
	 * Response set to temp receive page
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param pageForTrace The clipboard page that sending the response out.
	 * @param serviceName The service name that processing the request.
	 * @param sResponse Response data string
	 * @param thread the thread being traced
	 */
	public void logServiceResponse(TracerSession tracerSession,
			ClipboardPage pageForTrace,
			String serviceName, String sResponse, PRThread thread);

	/**
	 * Logs the service begin event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param pageForTrace The clipboard page on which the rule is executed.
	 * @param thread the thread being traced
	 */
	public void logServiceBegin(TracerSession tracerSession,ClipboardPage pageForTrace, PRThread thread);

	/**
	 * Logs the service end event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param pageForTrace The clipboard page on which the service is executed.
	 * @param success whether the service succeeded
	 * @param thread the thread being traced
	 */
	public void logServiceEnd(TracerSession tracerSession, ClipboardPage pageForTrace, boolean success, PRThread thread);

	/**
	 * Logs the inbound data mapping (DOM to Data Page) begin event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param inputPage The clipboard page on which the service is executed.
	 * @param thread the thread being traced
	 */
	public void logInboundDataMappingBegin(
			TracerSession tracerSession, ClipboardPage inputPage, ClipboardPage clipboardPage,
			ParameterPage parameterPage, Map sourceMap, Map targetMap,List mappings, PRThread thread);

	/**
	 * Logs the inbound data mapping (DOM to Data Page) begin event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param source The clipboard page on which the service is executed.
	 * @param thread the thread being traced
	 */
	public void logInboundDataMappingBegin(TracerSession tracerSession, ClipboardPage source, ClipboardPage target, ParameterPage parameterPage, PRThread thread);

	/**
	 * Logs the inbound data mapping (DOM to Data Page) end event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param source The clipboard page on which the service is executed.
	 * @param thread the thread being traced
	 */
	public void logInboundDataMappingEnd(TracerSession tracerSession, ClipboardPage source,ClipboardPage target, ParameterPage parameterPage, String	inboundDataPage, PRThread thread);

	/**
	 * Logs the outbound data mapping begin event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param requestPage The clipboard page on which the service is executed.
	 * @param returnedData the returned data page
	 * @param thread the thread being traced
	 */
	public void logOutboundDataMappingBegin(TracerSession tracerSession, ClipboardPage requestPage, ClipboardPage returnedData, PRThread thread);

	/**
	 * Logs the outbound data mapping end event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param requestPage The clipboard page on which the service is executed.
	 * @param responsePage the response page
	 * @param returnedData the returned data page
	 * @param outboundDataPage ultimate target name if not .pxTargetBaseURL
	 * @param paramMap Map parameter mapping [optional]
	 * @param mappings List of parameter names to be mapped [optional]
	 * @param thread the thread being traced
	 */
	public void logOutboundDataMappingEnd(TracerSession tracerSession, ClipboardPage requestPage, ClipboardPage responsePage, ClipboardPage returnedData,
			String outboundDataPage, Map paramMap, Map reverseMappings, List mappings, PRThread thread);

	/**
	 * Logs the outbound data mapping end event.
	 *
	 * @param tracerSession Tracer session being used for logging the service event.
	 * @param requestPage The clipboard page on which the service is executed.
	 * @param responsePage the response page
	 * @param returnedData the returned data page
	 * @param outboundDataPage ultimate target name if not .pxTargetBaseURL
	 * @param thread the thread being traced
	 */
	public void logOutboundDataMappingEnd(TracerSession tracerSession, ClipboardPage requestPage, ClipboardPage responsePage, ClipboardPage returnedData,
			String outboundDataPage, PRThread thread);

    /**
     * Logs the begin of a new generated page.
     *
     * @param tracerSession Tracer session being used for logging the service event.
     * @param pageName name of the page
     * @param thread the thread being traced
     */
    public void logNewGenPageBegin(TracerSession tracerSession, String pageName, PRThread thread);

}
