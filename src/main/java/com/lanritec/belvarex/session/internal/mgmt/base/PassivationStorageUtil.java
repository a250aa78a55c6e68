/*
 * Compares codeset-to-version maps recorded with passivated data, optionally tolerating
 * patch-level differences.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import java.util.Map;

/**
 * Checks of passivated data against this node's code.
 */
final class PassivationStorageUtil
{
	private PassivationStorageUtil()
	{
	}

	/**
	 * True when both maps name the same codesets at the same versions; with aIgnorePatchVersion a
	 * codeset whose versions differ only in the last (patch) part of "major.minor.patch" still
	 * matches. Two absent maps match; one absent map does not.
	 */
	static boolean areCodesetVersionCompatible(Map<String, String> aMap1, Map<String, String> aMap2, boolean aIgnorePatchVersion)
	{
		// Reference comparison: null and null give true, null and a map give false.
		if (aMap1 == null || aMap2 == null)
		{
			return aMap1 == aMap2;
		}
		if (!aMap1.keySet().equals(aMap2.keySet()))
		{
			return false;
		}
		for (Map.Entry<String, String> entry : aMap1.entrySet())
		{
			String version1 = entry.getValue();
			String version2 = aMap2.get(entry.getKey());
			if (version1 == null ? version2 == null : version1.equals(version2))
			{
				continue;
			}
			// With aIgnorePatchVersion, 08.01.02 and 08.01.05 reduce to 08.01 and match, while
			// 08.01.02 and 08.02.02 do not; a null never matches a non-null version.
			if (!aIgnorePatchVersion || version1 == null || version2 == null
					|| !withoutPatch(version1).equals(withoutPatch(version2)))
			{
				return false;
			}
		}
		return true;
	}

	private static String withoutPatch(String aVersion)
	{
		// Cuts at the last dot: 2.5.1 gives 2.5, and a version with no dot is returned whole.
		int lastDot = aVersion.lastIndexOf('.');
		return lastDot < 0 ? aVersion : aVersion.substring(0, lastDot);
	}
}
