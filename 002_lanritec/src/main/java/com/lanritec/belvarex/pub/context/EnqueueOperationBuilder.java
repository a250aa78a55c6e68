package com.lanritec.belvarex.pub.context;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Mutable builder; build() rejects a snapshot combined with any lock type other than NONE.
 */
public class EnqueueOperationBuilder {
	
	public static final String VERSION = ModuleVersion
			.register("$Id: EnqueueOperationBuilder.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$

	private boolean writeNow;
	private boolean isSnapShot;
	private String accessGroup;
	private String dateTimeDelayProperty;
	/**
	 * Later puts with the same key overwrite earlier ones. A null key or value is accepted here.
	 */
	private Map<String,String> activityParams = Maps.newHashMap();
	/**
	 * Defaults to no locking, which is the only lock setting allowed together with withSnapshot.
	 */
	private QueueProcessorLockConfiguration lockConfig = QueueProcessorLockConfiguration.getConfigForNoLock();
	
	
	/**
	 * Sets the lock configuration for the message
	 * @param lockConfig configuration to use to acquire lock
	 * @return a reference to this object
	 */
	public EnqueueOperationBuilder withLockConfiguration(QueueProcessorLockConfiguration lockConfig){
		// Null is rejected at once with a NullPointerException, so the build() check always has a
		// config to read.
		this.lockConfig = Objects.requireNonNull(lockConfig);
		return this;
	}
	
	/**
	 * Sets flag to write the message now
	 * 
	 * @return a reference to this object
	 */
	public EnqueueOperationBuilder writeNow(){
		// The writeNow and snapshot flags can only be turned on; no method here turns them off.
		this.writeNow = true;
		return this;
	}
	
	/**
	 * Sets flag to use a snapshot for the message
	 * 
	 * @return a reference to this object
	 */
	public EnqueueOperationBuilder withSnapshot(){
		this.isSnapShot = true;
		return this;
	}
	
	/**
	 * Sets the access group name for this message
	 * @param accessGroup
	 * @return a reference to this object
	 */
	public EnqueueOperationBuilder withExecutionContext(String accessGroup){
		this.accessGroup =accessGroup;
		return this;
	}
	
	
	/**
	 * Sets the date time delay property name for this message
	 * @param dateTimeDelayProperty the name of the property holding the delay date time
	 * @return a reference to this object
	 */
	public EnqueueOperationBuilder withDelay(String dateTimeDelayProperty){
		this.dateTimeDelayProperty=dateTimeDelayProperty;
		return this;
	}
	
	/**
	 * Adds an activity parameter to the enqueued item
	 * @param key the name of the parameter
	 * @param value value of the parameter
	 * @return a reference to this object
	 */
	public EnqueueOperationBuilder withActivityParam(String key,String value){
		this.activityParams.put(key, value);
		return this;
	}
	
	
	/**
	 * Builds an {@link EnqueueOperationConfig} object from this object
	 * @return the built {@link EnqueueOperationConfig} object
	 */
	public EnqueueOperationConfig build(){
		// Checked only at build time, so setters may be called in any order before build().
		if(isSnapShot && lockConfig.getLockType()!=QueueProcessorLockConfiguration.LOCK_TYPE.NONE)
			throw new PRQueueException("Invalid configuration: cannot use lock option when queueing snapshot");
		// The config reads this builder through its package-private getters.
		return new EnqueueOperationConfig(this);
	}
	
	
	
	@Override
	public String toString() {
		// Null fields such as an unset access group are left out of the output.
		return MoreObjects.toStringHelper(this)
				.omitNullValues()
				.add("accessGroup", accessGroup)
				.add("delay time", dateTimeDelayProperty)
				.add("writeNow", writeNow)
				.add("snapShot",isSnapShot)
				.add("activity-params",activityParams)
				.add("lock",lockConfig)
				.toString();
	}
	
	
	boolean isWriteNow() {
		return writeNow;
	}

	boolean isSnapShot() {
		return isSnapShot;
	}

	String getAccessGroup() {
		return accessGroup;
	}

	String getDateTimeDelayProperty() {
		return dateTimeDelayProperty;
	}
	
	// Blank parameter values are left out
	Map<String, String> getActivityParams() {
		// Entries with null, empty or whitespace-only values are dropped, for example {a="x", b="
		// "} gives {a="x"}. The result is an immutable copy, so later builder calls do not change
		// it.
		return ImmutableMap.copyOf(this.activityParams.entrySet().stream().filter(e -> StringUtils.isNotBlank(e.getValue())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
	}
	
	QueueProcessorLockConfiguration getLockConfig() {
		return this.lockConfig;
	}
	
}
