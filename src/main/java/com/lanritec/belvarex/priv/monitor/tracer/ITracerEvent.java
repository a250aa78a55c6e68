package com.lanritec.belvarex.priv.monitor.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
  * Class which represents Tracer event and it's all  information accordingly
 *
 */
public interface ITracerEvent {

	/**
	 * Registered with an empty revision keyword, so the reported version string carries no
	 * revision detail.
	 */
	public final static String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * retrieve Ruleset Name of the pega Rule\Primary Page.
	 * @return the rulesetName
	 */
	public String getRulesetName();

	/**
	 * retrieve Ruleset Version of the pega Rule\Primary Page.
	 * @return the rulesetVersion
	 */
	public String getRulesetVersion();

	/**
	 * retrieve sequence in tracer events.
	 * @return the sequence
	 */
	public int getSequence();

	/**
	 * retrieve ThreadName on with tracer event operating on.
	 * @return the threadName
	 */
	public String getThreadName();

	/**
	 * retrieve RequestorID.
	 * @return the requestorId
	 */
	public String getRequestorId();

	/**
	 * retrieve CorrelationID.
	 * @return the correlationId
	 */
	public String getCorrelationId();

	/**
	 * retrieve NodeID,Application server ID.
	 * @return the nodeID
	 */
	public String getNodeID();

	/**
	 * retrieve java node ID.
	 * @return the nodeName
	 */
	public String getNodeName();

	/**
	 * retrieve key from the tracer event.
	 * @return the eventKey
	 */
	public String getEventKey();

	/**
	 * retrieve Event Name. PagePass,JumpToLabel etc.
	 * @return the eventName
	 */
	public String getEventName();

	/**
	 * retrieve Event Type. Based on tracer filter settings method or rule execution event.
	 * @return the eventType
	 */
	public String getEventType();

	/**
	 * retrieve Interaction value from Tracer event. Rule\Activity execution state.
	 * @return the interaction
	 */
	public int getInteraction();

	/**
	 * retrieve Class name of the pega rule\primary page.
	 * @return the primaryPage
	 */
	public String getPrimaryPage();

	/**
	 * retrieve time in milli seconds  take to complete this tracer event.
	 * @return the elapsed
	 */
	public long getElapsed();

	/**
	 * retrieve Optional properties of the tracer event in a string format based on actual tracer settings.
	 * @return the optionalPropertiesContent
	 */
	public String getOptionalPropertiesContent();

	/**
	 * retrieve key from the tracer event.
	 * @return the insKey
	 */
	public String getInsKey();

	/**
	 * retrieve Rule\Primary page Key.
	 * @return the keyName
	 */
	public String getKeyName();

}
