/*
 * Carries the settings for one key cache and derives from its name the value class string that
 * loads use. Only four names are accepted; any other name, or a blank one, throws
 * PRRuntimeException at construction.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache;

import com.lanritec.belvarex.pub.PRRuntimeException;

import org.apache.commons.lang3.StringUtils;

public class KeyCacheConfig<K, V>
{
	private int maxSize;
	private String scope;
	private String typeOfCache;
	private String nameOfCache;
	private String valueClass;
	/**
	 * Set to String only for the two metadata caches; null otherwise unless setValueType is
	 * called.
	 */
	private Class<V> valueType;


	public Class<V> getValueType() {
		return valueType;
	}
	public void setValueType(Class<V> valueType) {
		this.valueType = valueType;
	}

	public String getValueClass() {
		return valueClass;
	}

	public void setValueClass(String valueClass) {
		this.valueClass = valueClass;
	}

	public String getTypeOfCache() {
		return typeOfCache;
	}

	public int getMaxSize()
	{
		return maxSize;
	}

	public String getNameOfCache() {
		return nameOfCache;
	}

	public void setNameOfCache(String nameOfCache) {
		this.nameOfCache = nameOfCache;
	}
	public String getScope()
	{
		return scope;
	}

	public KeyCacheConfig(int maxSize, String scope, String aTypeOfCache, String nameOfCache)
	{
		// Delegates for name validation and the value class, then stores the remaining settings.
		this(nameOfCache);
		this.maxSize = maxSize;
		this.scope = scope;
		this.typeOfCache = aTypeOfCache;
		this.nameOfCache = nameOfCache;
	}

	public KeyCacheConfig(String nameOfCache) {

		if(StringUtils.isBlank(nameOfCache))
		{
			throw new PRRuntimeException("Name of the cache cannot be null or blank");
		}
		else {

			this.nameOfCache = nameOfCache;
			// CDKCache and SystemCDKCache map to different value class strings, while both
			// metadata caches share one.
			if("CDKCache".equals(nameOfCache))
			{
				valueClass = "System-DataEncryption-CDK";
			}
			else if("SystemCDKCache".equals(nameOfCache))
			{
				valueClass = "System-SysDataEncryption-CDK";
			}else if("KeyStoreMetaDataCache".equals(nameOfCache) || "SystemKeyStoreMetaDataCache".equals(nameOfCache))
			{
				valueClass = "System-DataEncryption-Keys";
				valueType = (Class<V>) String.class;
			}
			else
			{
				throw new PRRuntimeException("type of cache is not supported");
			}

		}

	}

	@Override
	public String toString() {
		// Leaves out the cache name and value class.
		return "KeyManagementCacheConfig [maxSize=" + maxSize + ", scope=" + scope + ", typeOfCache=" + typeOfCache + "]";
	}
}
