/*
 * Exposes a single lookup that returns the add-column change record for an id and class entry as a
 * ClipboardPage.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface ChangeLogReader {
	
	public static final String VERSION = ModuleVersion.register("$Id: $");

	public ClipboardPage getAddColumnRecord(String id, String classEntry);
}
