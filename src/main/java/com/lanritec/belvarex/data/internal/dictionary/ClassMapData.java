package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Map;

/**
 * Bundle all of the items that will need to be cached as one object
 *
 */
public class ClassMapData {
	
	private static final @SuppressWarnings("unused")
    String VERSION = ModuleVersion.register( "$Id: $" );

	private final Map<String, StringMap> mClassGroups;
	private final Map<String, StringMap> mClassDefs;
	private final TableInformation mBaseTableInfo;
	private final boolean mIsMultiTenantEnv;
	
	/**
	 * Construct a bundle of items to cache
	 * @param classGroupMap
	 * @param classDefMap
	 * @param baseTableInfo
	 * @param isMultiTenantEnv
	 */
	public ClassMapData(Map<String, StringMap> classGroupMap, Map<String, StringMap> classDefMap, TableInformation baseTableInfo, boolean isMultiTenantEnv)
	{
		// Maps are stored as given with no copy or null check; getters return the same instances.
		this.mClassGroups = classGroupMap;
		this.mClassDefs = classDefMap;
		this.mBaseTableInfo= baseTableInfo;
		// Fixed at construction, so a change in multi-tenant mode needs a new bundle.
		this.mIsMultiTenantEnv = isMultiTenantEnv;
	}

	/**
	 * @return the mClassGroups
	 */
	public Map<String, StringMap> getmClassGroups() {
		return mClassGroups;
	}

	/**
	 * @return the mClassDefs
	 */
	public Map<String, StringMap> getmClassDefs() {
		return mClassDefs;
	}

	/**
	 * @return the mBaseTableInfo
	 */
	public TableInformation getBaseTableInfo() {
		return mBaseTableInfo;
	}

	/**
	 * @return the mIsMultiTenantEnv
	 */
	public boolean isMTEnv() {
		return mIsMultiTenantEnv;
	}
}
