/*
 * Event reporting a processing problem as a message plus an optional cause, and visiting itself as
 * this interface type.
 */
package com.lanritec.belvarex.monitor.internal.observability.event;

import com.lanritec.belvarex.monitor.internal.observability.visitor.PlatformEventVisitor;

import java.util.Optional;

public interface ProcessingIssueEvent extends PlatformEvent {
	String getMessage();
	Optional<Throwable> getCause();
	
	@Override
	default void accept(PlatformEventVisitor visitor) {
		visitor.visit(this);
	}
}
