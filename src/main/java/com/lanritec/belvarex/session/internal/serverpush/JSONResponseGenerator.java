package com.lanritec.belvarex.session.internal.serverpush;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionData;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.serverpush.model.Advice;
import com.lanritec.platform.message.broadcast.MessageInbound;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Generates JSON response objects based on push service messages
 */
public class JSONResponseGenerator {

	/**
	 * Builds the JSON arrays sent to push clients: message, error and advice responses, each a
	 * one-element array.
	 */
	private static final LogHelper oLog = new LogHelper(
			JSONResponseGenerator.class);

	private static final String VERSION = ModuleVersion.register("$Id: JSONResponseGenerator.java 205507 2016-07-27 11:31:42Z devuser $");

	private final ObjectMapper mMapper= new ObjectMapper();

	// Constant used for transforming into an intermediate map, before
	// constructing the final JSON string
	private static final String CLIENT_ID = "clientId";
	private static final String CHANNEL = "channel";
	private static final String DATA = "data";
	private static final String ERROR = "error";
	private static final String FORMAT = "format";
	private static final String RESPONSE = "response";
	private static final String DEBUG = "debug";
	private static final String CONDITION = "condition";
	private static final String NODE_ID = "nodeId";

	/**
	 * Builds the response JSON string based on the subscription and messages
	 * that are available
	 * E.g. : [{"channel":"SubscribedClassName/Condition","clientId":"504F37EF6F213721593A83A61483AF9F","data":{"response":{},"debug":{"condition":"Condition/Values","portalName":"PortalName","requestorId":"aaqrh4n","nodeId":"NodeID"},"format":"application/json"}}]
	 * 
	 * @param aMessage
	 *            - {@link Message}
	 * @param aSubscription
	 *            - {@link SubscriptionData}
	 * @return String JSON
	 */
	public String buildJsonMessageResponse(MessageInbound aMessage, SubscriptionData aSubscription) {

		// Without a subscription the channel and clientId keys are left out, but data is still
		// written.
		List<Map<String, Object>> messageArray = new ArrayList<>();
		Map<String, Object> messageMap = new HashMap<>();

		if (aSubscription != null) {
			String subscriptionId = aSubscription.getSubscriptionId();

			oLog.debug("SubscriptionID is : [%s]", subscriptionId);

			// Channel is a combination of Subscription class and condition name
			messageMap.put(CHANNEL, getChannel(aSubscription));
			messageMap.put(CLIENT_ID, subscriptionId);
		}

		// add nodeID and debug information to assist push server testing.
        // If Logging at Debug logging level or PUSH LOGGER specified, JsonResponse must include Debug info
		if (oLog.isDebugEnabled() || isPushLoggerEnabled()){
			// Debug info is added at debug level or when the push logger setting is on. It
			// includes the node id even without a subscription.
			messageMap.put(DATA, createData(createResponse(aMessage), createDebug(aSubscription)));
		}else{
			messageMap.put(DATA, createData(createResponse(aMessage), null));
		}

		messageArray.add(messageMap);
		return convertObjectToJson(messageArray);
	}

	protected boolean isPushLoggerEnabled() {
		return DefaultPushSettings.getInstance().hasPushLoggerEnabled();
	}

    /**
     * Builds the JSON string in the following format: [{"error":"errorcode:errorargs:errormessage"}].
     * <p>A Json Error Response message is generated and sent to PRServer when there is an unidentified PushMessage type
     * in the incoming request .
     *
     * @param aErrorCode error code , Example PushErrorCodes.PENG010
     * @param aErrorArgs error arguments , Example Subscription ClassName/Condition
     * @param aErrorMsg  error message, Example Unrecognized pushMessage type,
     * @return String Json error response.
     */
    public String buildJsonErrorResponse(String aErrorCode, String aErrorArgs, String aErrorMsg) {

        List<Map<String, Object>> messageArray = new ArrayList<>();
        Map<String, Object> messageMap = new HashMap<>();

        String error = createErrorMessage(aErrorCode, aErrorArgs, aErrorMsg);
        messageMap.put(ERROR, error);
        messageArray.add(messageMap);

        return convertObjectToJson(messageArray);

    }

	/**
	 * Builds the JSON string in the following format:
	 * [{"advice":{"Interval":1500}}]
	 * 
	 * @param adviceMessage
	 *            - the advice object
	 * @return
	 */
	public String buildAdvice(Advice adviceMessage) {

		List<Map<String, Object>> topAdviceMessage = new ArrayList<>();
        Map<String, Object> adviceValue = new HashMap<>();
        adviceValue.put(adviceMessage.getAdviceName().toString(), adviceMessage.getAdviceValue());

		Map<String, Object> adviceMap = new HashMap<>();
        adviceMap.put("advice", adviceValue);

		topAdviceMessage.add(adviceMap);
		return convertObjectToJson(topAdviceMessage);
	}

	/**
	 * Any serialization failure is logged and rethrown unchecked, because callers declare no
	 * checked exceptions.
	 */
	private String convertObjectToJson(Object aObj) {
		String resultJSONString = null;
		try {
			resultJSONString = mMapper.writeValueAsString(aObj);
		} catch (Exception e) {
			oLog.error(e,
							"Exception occured during JSON generation for object : [%s]",
							aObj);
			throw new PushRuntimeException(e);
		}
		oLog.debug("Response JSON string generated is: [%s]", resultJSONString);
		return resultJSONString;
	}

	@SuppressWarnings("rawtypes")
	private Map createData(Map<String, Object> aResponseMap, Map<String, Object> aDebugMap) {
		Map<String, Object> data = new HashMap<>();

		if (aResponseMap != null) {
			data.put(FORMAT, "application/json");
			data.put(RESPONSE, aResponseMap);
		}

		if (aDebugMap != null) {
			data.put(DEBUG, aDebugMap);
		}
		return data;
	}

	/**
	 * Converts the message into a Map so that it can be used for final JSON
	 * generation TODO if we see performance impact, then directly convert this
	 * JSON message in to java objects rather than converting in to map
	 * 
	 * @param aMessage
	 *            - {@link Message} containing the incoming Json String
	 * @return Map containing the JSON as a map
	 */
	private Map createResponse(MessageInbound aMessage) {
		Map<String, Object> response = new HashMap<>();

		String jsonMessage;
        jsonMessage = aMessage.getMessageAsJSON();

		oLog.debug("received JSON message as:"+jsonMessage);

		try
		{
			response = mMapper.readValue(jsonMessage, new TypeReference<Map<String, Object>>() {
			});

		} catch (IOException e)
		{
			oLog.error(
					"Error in converting JSON in to map while response is built, the message JSON structure is :" + jsonMessage, e);

			throw new PushRuntimeException(e);
		}

		oLog.debug("Message converted to Map as: " + response.toString());
		return response;

	}

	@SuppressWarnings("rawtypes")
	protected Map createDebug(SubscriptionData aSubscription) {
		Map<String, Object> debugMap = new HashMap<>();

		// aSubscription can be null when the usual Push subscription mechanism is not used
		// such as in case of internal jobs using Push and in that case we would not have a SubscriptionInfo

		if (aSubscription != null) {
			// A null condition name or values shows up as the text "null", for example
			// "null/null".
			debugMap.put(
					CONDITION,
					aSubscription.getSettings().getConditionName() + "/"
							+ aSubscription.getSettings().getConditionValues());

			debugMap.put(
					"requestorId",
					aSubscription.getSubscriber().getRequestorId());

			if (aSubscription.getSubscriber().isAssociateRequestorSubscription()) {
				debugMap.put(
						"mainRequestorId",
						aSubscription.getSubscriber().getMainRequestorId());
			}

			debugMap.put(
					"portalName",
					aSubscription.getSubscriber().getPortalName());

		}

		debugMap.put(NODE_ID, getNodeId());
		return debugMap;
	}

	/**
	 * Creates the required Error Message String using the error code, error
	 * arguments and error message.
	 * 
	 * @param aErrorCode
	 * @param aErrorArgs
	 * @param aErrorMsg
	 * @return
	 */
	private String createErrorMessage(String aErrorCode, String aErrorArgs,
			String aErrorMsg) {
		// Without a message the result is an empty string, whatever code and args are given. Null
		// args become empty, for example "PENG010::text".
		String msg = "";

		if (null != aErrorMsg) {
			StringBuilder error = new StringBuilder();
			error.append(aErrorCode)
					.append(":")
					.append(aErrorArgs == null ? "" : aErrorArgs)
					.append(":").append(aErrorMsg);

			msg = error.toString();
			oLog.debug("Adding error information to the response JSON : [%s]",
							msg);
		}
		return msg;
	}

	protected String getNodeId() {
		return PRNodeImpl.getInstance().getNodeUniqueID();
	}

	/**
	 * Channel is the class name, or the class name followed by "/name/values" when a condition
	 * name is set. For example, class "C", name "N" and values "V" give "C/N/V". An empty name is
	 * treated like no name.
	 */
	private String getChannel(SubscriptionData aSubscription) {
		String subClassName = aSubscription.getClassName();
		String subcondition = null;
		String conditionName = aSubscription.getSettings().getConditionName();

		if (!StringUtils.isEmpty(conditionName)) {
			subcondition = conditionName + "/"
                + aSubscription.getSettings().getConditionValues();
		}

		oLog.debug("Subscription className is : [%s]", subClassName);
		oLog.debug("Subscription condition is : [%s]", subcondition);

		return subcondition == null ? subClassName : subClassName + "/" + subcondition;
	}

}
