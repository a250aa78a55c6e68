/*
 * Tracks service calls through start and end events, the pending count, last activity time and
 * shutdown.
 */
package com.lanritec.decision.vbd.service.engine;

public interface VBDServiceActivity {

	void activityStart();

	void activityEnd();

	int getPending();

	long getLastActivity();

	void shutdown();

}
