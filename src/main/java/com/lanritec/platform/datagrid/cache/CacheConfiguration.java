/*
 * Immutable description of a cache: key and value classes, expiry duration and unit, and eviction
 * policy. Instances are made only through the nested builder. Its constructor checks the two
 * types, its setters chain the optional settings, and build fills in defaults before calling the
 * private constructor. asString renders all five fields as one line of text.
 */
package com.lanritec.platform.datagrid.cache;

import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.platform.datagrid.cache.exceptions.InvalidCacheConfigurationException;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class CacheConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private static final String VERSION = "$Id:$";
    /**
     * This zero duration is also the builder's default, so a configuration built without
     * setExpiryDuration carries 0.
     */
    public static final long NOEXPIRY_DURATION = 0L;

	public static enum EvictionPolicy {
		LRU
	};

	/**
	 * Maps each unit to the java.util.concurrent TimeUnit of the same size, for code that needs
	 * the standard type.
	 */
	public static enum ExpiryTimeUnit {
		Days(TimeUnit.DAYS), Hours(TimeUnit.HOURS), Minutes(TimeUnit.MINUTES), Seconds(TimeUnit.SECONDS);

		private TimeUnit javaTimeUnit;

		ExpiryTimeUnit(TimeUnit javaTimeUnit) {

			this.javaTimeUnit = javaTimeUnit;
		}

		public TimeUnit getJavaTimeUnit() {
			return javaTimeUnit;
		}

	};

	private final Class keyType;
	private final Class valueType;
	private final ExpiryTimeUnit expiryTimeUnit;
	private final long expiryDuration;
	private final EvictionPolicy evictionPolicy;

	private CacheConfiguration(final Class aKeyType, final Class aValueType, final ExpiryTimeUnit aExpiryTimeUnit,
			final long aExpiryDuration, final EvictionPolicy aEvictionPolicy) {

		this.keyType = aKeyType;
		this.valueType = aValueType;
		this.expiryTimeUnit = aExpiryTimeUnit;
		this.expiryDuration = aExpiryDuration;
		this.evictionPolicy = aEvictionPolicy;
	}

	public Class getKeyType() {
		return keyType;
	}

	public Class getValueType() {
		return valueType;
	}

	public ExpiryTimeUnit getExpiryTimeUnit() {
		return expiryTimeUnit;
	}

	public long getExpiryDuration() {
		return expiryDuration;
	}

	public EvictionPolicy getEvictionPolicy() {
		return evictionPolicy;
	}

	public String asString() {
        // The fields appear in this order: key type, value type, expiry unit, eviction policy,
        // then duration.
        StringBuilder sb = StringBuilderFactory.acquire();
        sb.append("CacheConfiguration properties : ")
        .append(" key type = ").append(this.keyType)
        .append(" value type = ").append(this.valueType)
        .append(" expiry time unit = ").append(this.expiryTimeUnit)
        .append(" eviction policy = ").append(this.evictionPolicy)
        .append(" expiry duration = ").append(this.expiryDuration);
        return StringBuilderFactory.exchangeForString(sb);
    }

	public static class CacheConfigurationBuilder {
		private Class keyType;
		private Class valueType;
		private ExpiryTimeUnit expiryTimeUnit;
		private long expiryDuration = NOEXPIRY_DURATION;
		private EvictionPolicy evictionPolicy;

		/**
		 * Fails at once with InvalidCacheConfigurationException when either class is null, and the
		 * message names both values.
		 */
		public CacheConfigurationBuilder(Class keyType, Class valueType) {

			if (Objects.isNull(keyType) || Objects.isNull(valueType)) {
				throw new InvalidCacheConfigurationException(
						String.format("Key type or value " + "type can not be null. Key type: %s, Value type: %s",
								keyType, valueType));
			}
			this.keyType = keyType;
			this.valueType = valueType;

		}

		public CacheConfigurationBuilder setExpiryTimeUnit(ExpiryTimeUnit expiryTimeUnit) {

			this.expiryTimeUnit = expiryTimeUnit;
			return this;
		}

		/**
		 * There is no range check here, so any long, including a negative one, is stored as given.
		 */
		public CacheConfigurationBuilder setExpiryDuration(long expiryDuration) {

			this.expiryDuration = expiryDuration;
			return this;
		}

		public CacheConfigurationBuilder setEvictionPolicy(EvictionPolicy evictionPolicy) {

			this.evictionPolicy = evictionPolicy;
			return this;
		}

		/**
		 * A unit or policy that is unset or null becomes Days or LRU. The defaults are written
		 * into the builder's fields, so later builds reuse them. Example: new
		 * CacheConfigurationBuilder(String.class, Integer.class).build() gives Days, LRU and
		 * duration 0.
		 */
		public CacheConfiguration build() {

			if (expiryTimeUnit == null)
				expiryTimeUnit = ExpiryTimeUnit.Days;
			if (evictionPolicy == null)
				evictionPolicy = EvictionPolicy.LRU;

			return new CacheConfiguration(this.keyType, this.valueType, this.expiryTimeUnit, this.expiryDuration,
					this.evictionPolicy);
		}

	}

}
