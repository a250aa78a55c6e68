/*
 * Carries one presence publish message: the tenant hash and operator ID it concerns, its
 * PublishPresenceEvent type, a category, and whether custom and standard status are included.
 * Callers fill a Builder through chained setters in any order, then build copies those values into
 * a new event that is read through getters. Fields left unset keep Java defaults: null for
 * references and false for both flags.
 */
package com.lanritec.platform.presence.listener;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Immutable presence publish message; every field is copied from the Builder once, at
 * construction.
 */
public class PresencePublishEvent {
	
	private static final String VERSION = ModuleVersion.register("$Id: PresencePublishEvent.java 199694 2016-06-22 10:57:10Z CaseyBrown $");

	PresencePublishEventListener.PublishPresenceEvent mPresenceEventType;
	String mTenantHash;
	String mOperatorId;
	String mCategory;
	/**
	 * Flags telling whether the custom status and the standard status are part of this event.
	 */
	boolean mCustomStatus;
	boolean mStandardStatus;
	
	/**
	 * The builder's fields are read once here, so changing the same builder later does not alter
	 * an event already built, and one builder can produce several events.
	 */
	public PresencePublishEvent(Builder aBuilder) {
		this.mPresenceEventType = aBuilder.mPresenceEventType;
		this.mTenantHash = aBuilder.mTenantHash;
		this.mOperatorId = aBuilder.mOperatorId;
		this.mCategory = aBuilder.mCategory;
		this.mCustomStatus = aBuilder.mCustomStatus;
		this.mStandardStatus = aBuilder.mStandardStatus;
	}

	public PresencePublishEventListener.PublishPresenceEvent getEventType() {
		return mPresenceEventType;
	}

	public String getTenantHash() {
		return mTenantHash;
	}

	public String getOperatorId() {
		return mOperatorId;
	}
	
	public String getCategory() {
		return mCategory;
	}

	public boolean getCustomStatus(){
		return mCustomStatus;
	}
	
	public boolean getStandardStatus(){
		return mStandardStatus;
	}

	/**
	 * Collects the fields of one publish message; build hands them to a new event.
	 */
	public static class Builder {
		PresencePublishEventListener.PublishPresenceEvent mPresenceEventType;
		String mTenantHash;
		String mOperatorId;
		String mCategory;
		boolean mCustomStatus;
		boolean mStandardStatus;

		/**
		 * Each setter returns this so calls chain, for example new
		 * Builder().setOperatorId(id).setCustomStatus(true).build(); calling a setter again
		 * overwrites the earlier value.
		 */
		public Builder setPresenceEventType(PresencePublishEventListener.PublishPresenceEvent aPresenceEventType) {
			mPresenceEventType = aPresenceEventType;
			return this;
		}

		public Builder setTenantHash(String aTenantHash) {
			mTenantHash = aTenantHash;
			return this;
		}

		public Builder setOperatorId(String aOperatorId) {
			mOperatorId = aOperatorId;
			return this;
		}

		public Builder setCategory(String aCategory) {
			mCategory = aCategory;
			return this;
		}

		public Builder setCustomStatus(boolean aCustomStatus) {
			mCustomStatus = aCustomStatus;
			return this;
		}

		public Builder setStandardStatus(boolean aStandardStatus) {
			mStandardStatus = aStandardStatus;
			return this;
		}

		/**
		 * No field is checked, so an event built without a type or operator ID returns null from
		 * those getters.
		 */
		public PresencePublishEvent build() {
			return new PresencePublishEvent(this);
		}
	}
}
