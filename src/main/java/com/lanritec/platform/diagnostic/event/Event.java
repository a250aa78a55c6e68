package com.lanritec.platform.diagnostic.event;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base class for an event to be posted to an EventBus.
 * 
 */
public class Event<E extends Payload> extends Message<E> {

	/**
	 * Fixed so that serialized events stay compatible when the class changes.
	 */
	private static final long serialVersionUID = -6900029429500469229L;

	/** Version identifier */
	private static final String VERSION = ModuleVersion.register("$Id$");

	/**
	 * Event types; their names are the topics the event is posted to.
	 */
	protected List<EventType> eventTypes = new ArrayList<>();
	
	/**
	 * Toggle switch to enable or disable a specific type of event.
	 */
	private ToggleSwitch toggleSwitch;
	
	/**
	 * @param eventType - the type of event to subscribe.
	 */
	public Event(EventType...eventType) {
		// With no toggle given, the event is always enabled.
		this(()->true, eventType);
	}
	
	/**
	 * @param eventType - the type of event to subscribe.
	 * @param toggleSwitch - a Toggle that may turn on or off the post/receive of a specific event.
	 */
	public Event(ToggleSwitch toggleSwitch, EventType...eventType) {
		// The varargs array is copied into eventTypes, so changing it afterwards has no effect on
		// the event.
		this(toggleSwitch, Arrays.asList(eventType));
	}
	
	/**
	 * @param eventTypes - a list of event types
	 */
	public Event(List<EventType> eventTypes) {
		this(()->true, eventTypes);
	}
	
	/**
	 * @param eventTypes - a list of event types
	 * @param toggleSwitch - a Toggle that may turn on or off the post/receive of a specific event.
	 */
	public Event(ToggleSwitch toggleSwitch, List<EventType> eventTypes) {
		// The types are copied into a fresh list, and a null list throws NullPointerException. The
		// toggle is not checked, so a null toggle fails later in isEnabled.
		this.eventTypes.addAll(eventTypes);
		this.toggleSwitch = toggleSwitch;
	}

	public List<EventType> getEventTypes() {
		// Returns the live list, so callers can add or remove topics after construction.
		return this.eventTypes;
	}
	
	/**
	 * @return true, if event is on and should be posted.
	 */
	public Boolean isEnabled() {
		// Evaluated on every call, so a toggle that changes between publishes takes effect at
		// once.
		return this.toggleSwitch.isOn();
	}

	/**
	 * @return json variant of this object.
	 */
	public String asJson() {
		ObjectMapper objectMapper = new ObjectMapper();
		// Null fields are left out of the JSON instead of being written as null.
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		String result = null;
		try {
			result = objectMapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Cannot serialize to json: " + this, e);
		}
		return result;
	}
}
