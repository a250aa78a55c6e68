/*
 * Mutable holder pairing a ClipboardPage with a String-to-String map; both public fields start
 * null and callers assign them directly, with no checks.
 */
package com.lanritec.belvarex.session.external.authorization.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public class ApplicationSettings
{
	private static final String VERSION = ModuleVersion.register("$Id: ApplicationSettings.java 16561 2011-11-02 14:00:45Z DevAlpha $");
	
	public ClipboardPage mApplicationDef;
	public Map<String, String> mWorkIdMap;
}
