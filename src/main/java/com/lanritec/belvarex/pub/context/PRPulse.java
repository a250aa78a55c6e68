package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * PRPulse is a data record packaging pulse messages
 *
 *
 */
public class PRPulse<E extends Serializable> implements PRMessage<E> {

	/**
	 * Registers this class with the version registry when the class loads.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: PRPulse.java 143766 2015-07-10 11:34:09Z DevUserH $");

	/**
	 * Must stay fixed, or serialized pulses already sent to other nodes can no longer be read.
	 */
	private static final long serialVersionUID = -2944977589121411274L;

	/**
	 * SimpleDateFormat is not thread-safe, so toString() locks this shared instance while
	 * formatting.
	 */
	private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Starts empty for the no-argument constructor; the other constructors replace it with the
	 * caller's collection.
	 */
	private Collection<PRPulseMessage> aPulseMessages = new ArrayList<PRPulseMessage>();
	private Date created;
	private String originatingNodeID;
	private boolean performOnOriginNode = false;


	public PRPulse() {
		// originatingNodeID stays null with this constructor.
		this.created = new Date();
	}

	/**
	 * Creates a pulse message with an empty originating node ID
	 *
	 * @param aPulseMessages - Messages to be packaged in the pulse
	 * @param performOnOriginNode - Whether the originating node performs the pulse
	 */
	public PRPulse(Collection<PRPulseMessage> aPulseMessages, boolean performOnOriginNode) {
		// The originating node ID is set to an empty string, never left null.
		this(aPulseMessages, "", performOnOriginNode);
	}

	/**
	 * Creates a pulse message
	 * 
	 * @param aPulseMessages - Messages to be packaged in the pulse
	 * @param originatingNodeID - ID of the node that originates the pulse. Whether the node will
	 * 							perform the action or not depends on the performOnOriginNode parameter
	 * @param performOnOriginNode - Whether the originating node performs the pulse
	 */
	public PRPulse(Collection<PRPulseMessage> aPulseMessages, String originatingNodeID, boolean performOnOriginNode) {
		// Only the collection is checked for null; a null originatingNodeID is accepted.
		if (aPulseMessages == null) {
			throw new IllegalArgumentException( "null" );
		}
		// Keeps the caller's collection as-is, so later changes by the caller show up in this
		// pulse.
		this.aPulseMessages = aPulseMessages;
		this.created = new Date();
		this.originatingNodeID = originatingNodeID;
		this.performOnOriginNode = performOnOriginNode;
	}

	public Date getCreatedDate() {
		// Returns a new Date so callers cannot change the creation time.
		return new Date(created.getTime());
	}

	public String getOriginatingNode(){
		return this.originatingNodeID;
	}

	public void setOriginatingNode(String originatingNode){
		this.originatingNodeID = originatingNode;
	}

	public boolean performOnOriginNode(){
		return this.performOnOriginNode;
	}

	public Collection<PRPulseMessage> getPulseMessages() {
		// Returns the live collection, so changes made through it change this pulse.
		return aPulseMessages;
	}


	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (o.getClass() != this.getClass()) {
			return false;
		}
		PRPulse other = (PRPulse) o;
		// Equality uses only the creation time and the messages; the node ID and
		// performOnOriginNode are ignored.
		return this.created.equals(other.getCreatedDate()) && this.aPulseMessages.equals((other.getPulseMessages()));
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int hashCode = 17;
		// Uses the same fields as equals, so equal pulses hash alike.
		hashCode = prime * hashCode + this.created.hashCode();
		hashCode = prime * hashCode + this.aPulseMessages.hashCode();
		return hashCode;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[createDate:");
		synchronized (df) {
			sb.append(df.format(created));
		}
		sb.append(", [");
		int i = 0;
		for (PRPulseMessage pulseMessage : this.aPulseMessages) {
			sb.append(pulseMessage.toString());
			// Puts a separator between messages but not after the last. The output ends with a
			// single bracket, so only the inner list's bracket is closed.
			if (i < this.aPulseMessages.size() - 1) {
				sb.append(", ");
			}
			++i;
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public E getMessageObject() {
		// Returns this pulse itself, cast to the payload type.
		return (E) this;
	}
}
