/*
 * Declares checks of whether an operation is shown, with an overload for one database type, and a
 * method that fills the caller's results page with the databases allowed for an operation.
 */
package com.lanritec.belvarex.priv.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface PegaSchemaDesignerUtility
{
	static final String VERSION = ModuleVersion.register("$Id$");

	public boolean showOperation(String operation);
	
	public boolean showOperation(String operation, String databaseType);
	
	public void getAllowedDBs(String operation,ClipboardPage resultsPage);
}
