package com.lanritec.platform.environment.configuration.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

public class ConfigurationUtils
{
	private final static String VERSION = ModuleVersion.register("$Id:$");

	private ConfigurationUtils()
	{	}

	/**
	 * Normalizes JNDI name: converts into lowercase, trims and strips a leading and a trailing '/'.
	 *
	 * @param name name to be normalized.
	 * @return normalized name; null if nothing remains.
	 */
	public final static String normalizeName(String name)
	{
		// Null is treated as empty, which ends as a null result.
		String checkPath = (name == null) ? "" : StringUtils.toLowerCase(null, name).trim();

		if ((checkPath.length() > 0) && (checkPath.charAt(0) == '/'))
		{
			checkPath = checkPath.substring(1);
		}

		// Only one leading and one trailing '/' are removed; "//a//" becomes "/a/".
		int pos = checkPath.length() - 1;

		if ((pos >= 0) && (checkPath.charAt(pos) == '/'))
		{
			checkPath = checkPath.substring(0, pos);
		}

		// Trims again because removing a '/' can expose whitespace, e.g. " / a / " becomes "a".
		checkPath = checkPath.trim();

		// Callers must handle null for blank or slash-only names such as "/".
		if (checkPath.length() == 0)
		{
			return null;
		}

		return checkPath;
	}

	/**
	 * Converts into lowercase and strips leading '/' from the supplied path string.
	 *
	 * @param path path to normalize.
	 * @return String path representing the normalized path string.
	 */
	public final static String normalizeKey(String path)
	{
		// Unlike normalizeName, no trimming or trailing-slash removal is done and null yields ""
		// rather than null.
		String checkPath = (path == null) ? "" : StringUtils.toLowerCase(null, path);

		if ((checkPath.length() > 0) && (checkPath.charAt(0) == '/'))
		{
			checkPath = checkPath.substring(1);
		}

		return checkPath;
	}
}
