/*
 * asJson serializes the concrete subclass with a single shared ObjectMapper; a serialization
 * failure becomes an unchecked IllegalStateException that names the class.
 */
package com.lanritec.dsm.dnode.api.prpc.service.monitoring;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

/**
 * Base of the responses of the monitoring REST services: serializable between nodes and written
 * to the client as JSON through the getters of the subclass.
 */
public abstract class JsonSerializableRESTResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Static, so it is not part of the Java-serialized state sent between nodes.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public String asJson() {
		try {
			return MAPPER.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(String.format("Cannot serialize object to json [%s]", getClass().getName()), e);
		}
	}
}
