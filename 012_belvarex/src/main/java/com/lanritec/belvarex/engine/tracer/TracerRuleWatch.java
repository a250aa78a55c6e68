package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Records one client's request to trace a rule, given by its insKey, and moves through WAITING,
 * then ACTIVATED, then DEACTIVATED until reset returns it to WAITING.
 */
public class TracerRuleWatch {

	public final static String COPYRIGHT = "Copyright (c) 2006 Pegasystems Inc.";
	public final static String VERSION = ModuleVersion
			.register("$Id: TracerRuleWatch.java,v 1.2 2006/04/26 21:10:36 rroe Exp $");

	// rule requested status
	private final static short WAITING = 0;
	private final static short ACTIVATED = 1;
	private final static short DEACTIVATED = 2;

	// variables

	// the client that started the rule trace
	private String clientRequestorId;

	// the target (ie, the one tracing rules). Empty until an access to the rule
	// is encountered.
	private String targetRequestorId = "";

	// the rule insKey to trace.
	private String pzInsKey;

	// light indicating whether or not trace is activated.
	private short state = WAITING;

	// trace settings
	private TracerSettings settings;

	// tracer session in effect - null unless there is an active session.
	private TracerSession session;

	// constructor
	public TracerRuleWatch(String clientRequestor, String pzInsKey) {
		this.clientRequestorId = clientRequestor;
		this.pzInsKey = pzInsKey;
	}

	/**
	 * Returns the watch to WAITING so the next access to the rule can start a new session; the
	 * client, insKey and settings are kept.
	 */
	protected void reset() {
		this.session = null;
		this.state = WAITING;
		this.targetRequestorId = "";
	}

	public boolean isWaiting() {
		return state == WAITING;
	}

	public boolean isActivated() {
		return state == ACTIVATED;
	}

	public boolean isDeactived() {
		return state == DEACTIVATED;
	}

	public void activate() {
		state = ACTIVATED;
	}

	public void deactivate() {
		state = DEACTIVATED;
	}

	/**
	 * get the rule insKey, ie, the rule resources insKey
	 */
	public String getInsKey() {
		return pzInsKey;
	}

	public String getClientRequestorId() {
		return clientRequestorId;
	}

	public TracerSettings getSettings() {
		return settings;
	}

	public void setSettings(TracerSettings settings) {
		this.settings = settings;
	}

	public TracerSession getTracerSession() {
		return session;
	}

	public void setTracerSession(TracerSession session) {
		this.session = session;
	}

	public String getTargetRequestorId() {
		return this.targetRequestorId;
	}

	public void setTargetRequestorId(String targetRequestorId) {
		this.targetRequestorId = targetRequestorId;
	}

}
