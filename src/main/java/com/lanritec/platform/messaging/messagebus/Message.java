/*
 * Holds one bus message as plain mutable properties with getters and setters: a serializable
 * payload, an id, a timestamp, a string-to-string metadata map and a separate text field. A random
 * UUID is assigned as the id when an instance is created. The timestamp, metadata and text stay
 * null until set.
 */
package com.lanritec.platform.messaging.messagebus;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/**
 * A message carrying a payload together with its id, timestamp and metadata.
 */
@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public class Message<E extends Serializable> implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 2773269377799686179L;

	private static final String VERSION = ModuleVersion.register("$Id$");
	
	private E mPayLoad;
	/**
	 * Each new instance gets a fresh random id at construction, and setMessageId can overwrite it.
	 */
	private UUID mMessageId = UUID.randomUUID();
	/**
	 * Left null unless setTimeStamp is called, because nothing in this class stamps the time.
	 */
	private Instant mTimeStamp;
	private Map<String, String> mMetadata;
	private String message; 

	public E getPayLoad() {
		return mPayLoad;
	}

	public void setPayLoad(E mPayLoad) {
		this.mPayLoad = mPayLoad;
	}

	public UUID getMessageId() {
		return mMessageId;
	}

	public void setMessageId(UUID mMessageId) {
		this.mMessageId = mMessageId;
	}

	public Instant getTimeStamp() {
		return mTimeStamp;
	}

	public void setTimeStamp(Instant mTimeStamp) {
		this.mTimeStamp = mTimeStamp;
	}

	public Map<String, String> getMetadata() {
		return mMetadata;
	}

	public void setMetadata(Map<String, String> mMetadata) {
		this.mMetadata = mMetadata;
	}
	
    public String getMessage() {
      return message;
    }

    public void setMessage(String message) {
      this.message = message;
    }

}
