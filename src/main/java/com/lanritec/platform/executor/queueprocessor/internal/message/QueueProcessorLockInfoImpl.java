/*
 * Holds lock information as final fields: an attempt count, an optional first-attempt time and a
 * required lock configuration. Equality, hashing and toString all cover these three fields.
 */
package com.lanritec.platform.executor.queueprocessor.internal.message;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.QueueProcessorLockConfiguration;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorLockInfo;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

class QueueProcessorLockInfoImpl implements QueueProcessorLockInfo {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final int attempts;
	private final Date firstAttempt;
	private final QueueProcessorLockConfiguration config;

	QueueProcessorLockInfoImpl(QueueProcessorLockConfiguration config) {
		// Starts a fresh lock info with zero attempts and no first attempt yet.
		this(0, null, config);
	}

	QueueProcessorLockInfoImpl(int attempts, Date firstAttempt, QueueProcessorLockConfiguration config) {
		this.attempts = attempts;
		this.firstAttempt = firstAttempt;
		// A null config throws NullPointerException at construction, so getConfig never returns
		// null.
		this.config = Objects.requireNonNull(config);
	}

	@Override
	public int getAttempts() {
		return attempts;
	}

	@Override
	public Optional<Date> getFirstAttempt() {
		// Returns a new Date with the same time rather than the stored instance, so changes a
		// caller makes to the returned value do not reach this object; a null first attempt yields
		// an empty Optional.
		return Optional.ofNullable(firstAttempt).map(Date::getTime).map(Date::new);
	}

	@Override
	public QueueProcessorLockConfiguration getConfig() {
		return config;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		QueueProcessorLockInfoImpl that = (QueueProcessorLockInfoImpl) o;
		return attempts == that.attempts && Objects.equals(firstAttempt, that.firstAttempt) && Objects.equals(config, that.config);
	}

	@Override
	public int hashCode() {
		return Objects.hash(attempts, firstAttempt, config);
	}

	@Override
	public String toString() {
		// omitNullValues leaves first-attempt out of the text when it is null.
		return MoreObjects.toStringHelper(this)
				.omitNullValues()
				.add("attempts", attempts)
				.add("first-attempt", firstAttempt)
				.add("config", config)
				.toString();
	}

}
