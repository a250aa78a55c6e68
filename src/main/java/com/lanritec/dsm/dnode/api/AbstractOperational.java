/*
 * Answers operation lookups from a single name-keyed map that subclasses fill through the
 * protected supportedOperations field. The array, the lookup and the membership query all read
 * that same map, so it must be set before any of them is called.
 */
package com.lanritec.dsm.dnode.api;

import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.dnode.api.dataset.operation.Operation;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractOperational implements Operational {

	private static final Logger log = LoggerFactory.getLogger(AbstractOperational.class);

	protected ImmutableMap<String, Operation<?>> supportedOperations;

	@Override
	public Operation<?>[] getSupportedOperations() {
		Collection<Operation<?>> values = supportedOperations().values();
		// Copies the map values into a new array sized to the map, so changes to the array do not
		// reach the map.
		return values.toArray(new Operation<?>[values.size()]);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Operation<?>> T getOperationByName(String operationName) {
		// The cast is unchecked: the caller's chosen T is not verified here, so a type mismatch
		// shows up as a ClassCastException at the call site. An unknown name returns null.
		return (T) supportedOperations().get(operationName);
	}

	@Override
	public boolean isSupported(String operationName) {
		return supportedOperations().containsKey(operationName);
	}

	public boolean canExecuteOperations() {
		return true;
	}

	private ImmutableMap<String, Operation<?>> supportedOperations() {
		return this.supportedOperations;
	}

}
