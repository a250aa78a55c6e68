package com.lanritec.platform.diagnostic;

import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.Payload;

/**
 * Main API for clients to publish an event.
 *
 */
public interface Diagnostic {

	/**
	 * ID of this file.
	 */
	public static final String VERSION = "$Id$";
	/**
	 * Copyright statement.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2019  Example Software Inc.";

	/**
	 * Publishes Events to all interested listeners. Events are discarded if the
	 * Toggle switch is off. An Event can be filtered by to which topics the Event
	 * is published to.
	 *
	 * @param anEvent - a payload to be sent to interested listeners
	 */
	<E extends Payload> void publish(Event<E> anEvent);

}
