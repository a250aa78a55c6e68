package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface marks ClipboardProperty's that are synchronized.
 */
public interface SynchClipboardProperty {
	/**
	 * Registers this file's version string when the interface is loaded.
	 */
	static final String VERSION = ModuleVersion.register("$Id: SynchClipboardProperty.java 28680 2012-06-04 11:39:03Z DevUserTwo $");
}
