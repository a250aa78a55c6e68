package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionData;
import com.lanritec.belvarex.session.external.serverpush.monitor.PushServerMonitorStatistics;
import com.lanritec.belvarex.session.internal.serverpush.model.Advice;
import com.lanritec.platform.message.broadcast.MessageInbound;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements operations involved in Request and Response processing for the PushClient
 *
 */
public interface PushHandler {

	/**
	 * Contract for turning push traffic into HTTP or socket responses for the PushClient.
	 */
	static final String VERSION = ModuleVersion.register("$Id: PushHandler.java 205507 2016-07-27 11:31:42Z devuser $");

    /**
     * Used to process the incoming subscribe/unsubscribe requests.
     * All queries attached to the URi are validated.
     * <p>
     * Used by PegaRest to process usual (non long polling) PushClient requests
     * </p>
     * @param aRequest
     * @param aResponse
     */
    void handleRequest(HttpServletRequest aRequest, HttpServletResponse aResponse);

	/**
     * Used to generate the JSON response message based on incoming messages.
     * <p>
     * All incoming messages are built in to a JsonResponse similar to:
     * <i>[{"channel":"subscribed class/condition" clientId:"requestorId.sessionId",data:{format:"application/json",response:"PushMessage"}}]</i>.
     * In case of advice messages, the response json appears as :
     * <i>[{"advice":{"Interval":TimeInMs}}]</i>
     * In case of unsupported messages, the response json appears as :
     * <i>[{"error":"errorcode:errorargs:errormsg"}]</i>
     * <h>Unsupported messages so far...</h>
     * <ul>
     * <li>SubscriptionData not found : PACCT002</li>
     * </ul>
     * </p>
     * @param aMessage with the incoming message, could be a {@link PushMessage}
     * @param aSubscription with the relevant subscription, can be null
     */
    void handleResponse(MessageInbound aMessage, SubscriptionData aSubscription);

    /**
     * Sends an error message to the webSocket or the sessionWaitAgent to be flushed to the client
     * @param aClient client identifier to be used ti retrieve the session
     * @param aErrorCode will be used in retrieving the errorMessage template
     * @param aErrorArgs error may have some arguments that have to be inserted into the actual message
     */
    void sendErrorMessage(final PushClientIdentifier aClient, PushEngineErrorCode aErrorCode, String aErrorArgs);

    /**
     * Sends an error advice to the webSocket or the sessionWaitAgent to be flushed to the client.
     * An advice is simply a directive to be picked up in the PushClient business logic.
     * A delay of 0 would mean that the client should resubscribe immediately
     * @param aErrorCode used to get the advice
     * @param aArgs optional information for the advice value
     */
    void sendErrorAdvice(final PushEngineErrorCode aErrorCode, String aArgs);

    /**
     * Convenience to send an advice that takes no arguments
     */
    void sendErrorAdvice(final PushEngineErrorCode aErrorCode);

    /**
     * Sends an advice message to the webSocket or the sessionWaitAgent to be flushed to the client.
     * An advice is simply a directive to be picked up in the PushClient business logic.
     * A delay of 0 would mean that the client should resubscribe immediately
     * @param aClient client identifier to be used ti retrieve the session
     * @param aAdvice to be sent
     */
    void sendAdviceMessage(final PushClientIdentifier aClient, Advice aAdvice);

    /**
     * Exposes the counters fed by the monitor events published on subscribe and unsubscribe.
     */
    PushServerMonitorStatistics getPushServerMonitorStatistics();
}
