package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * 
 * Class to contain information regarding which table all flavors of persistence (persist, disgorge, open, etc...) for a
 * single class is stored within.
 * 
 *  
 */
class ClassStorageLocations {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: ClassStorageLocations.java,v 1.9 2006/04/26 21:10:32 asmith Exp $");

	private final DatabaseTableImpl mPrimaryLocation;

	/**
	 * Builds the table from a table-map page, using the BelvaRex database token.
	 */
	ClassStorageLocations(ClipboardPage aTableMapPage, DatabaseStateToken aBelvaRexToken) {
		mPrimaryLocation = new DatabaseTableImpl(aTableMapPage, aBelvaRexToken);
	}
	
	
	ClassStorageLocations(DatabaseTableImpl aPrimaryTable) {
		mPrimaryLocation = aPrimaryTable;
	}

	DatabaseTableImpl getPrimaryStorageLocation() {
		return mPrimaryLocation;
	}

	DatabaseTableImpl getStorageLocation(PRThread aThread) {
		// The thread is not used; every request gets the primary location.
		return mPrimaryLocation;
	}
}
