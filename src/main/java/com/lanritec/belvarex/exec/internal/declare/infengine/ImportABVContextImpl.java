/*
 * Holds a suggested application name and version as an ImportABVContext and renders them as
 * name:version.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.external.declare.infengine.ImportABVContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

public class ImportABVContextImpl implements ImportABVContext {
	public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: ImportABVContextImpl.java 0 2019-10-10 14:59:00Z - $");

	/**
	 * Shared instance with neither value set; its toString returns the empty string.
	 */
	public static ImportABVContext DefaultInst = new ImportABVContextImpl(null, null);
	
	private String mSuggestedAppCtxtName;
	private String mSuggestedAppCtxtVersion;
	
	public ImportABVContextImpl(String aSuggestedAppName, String aSuggestedAppVersion) {
		mSuggestedAppCtxtName = aSuggestedAppName;
		mSuggestedAppCtxtVersion = aSuggestedAppVersion;
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.external.declare.infengine.ImportABVContext#getSuggestedAppCtxtName()
	 */
	@Override
	public String getSuggestedAppCtxtName() {
		return mSuggestedAppCtxtName;
	}

	/**
	 * (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.external.declare.infengine.ImportABVContext#getSuggestedAppCtxtVersion()
	 */
	@Override
	public String getSuggestedAppCtxtVersion() {
		return mSuggestedAppCtxtVersion;
	}
	
	@Override
	public String toString() {
		String theString = "";
		
		// Returns the empty string when both parts are null or empty; otherwise a missing part
		// prints as empty, so the name App with no version gives App:.
		if ((mSuggestedAppCtxtName != null && mSuggestedAppCtxtName.length() > 0) || 
				 (mSuggestedAppCtxtVersion != null && mSuggestedAppCtxtVersion.length() > 0)) {
			// either part may be null when only the other one is set
			String name = (mSuggestedAppCtxtName == null) ? "" : mSuggestedAppCtxtName;
			String version = (mSuggestedAppCtxtVersion == null) ? "" : mSuggestedAppCtxtVersion;
			// Capacity is the two lengths plus one for the colon; for example, App and 1.0 need 3
			// + 3 + 1 = 7 characters for App:1.0.
			StringBuilder sb = StringBuilderFactory.acquire(name.length() + version.length() + 1);
			sb.append(name).append(':').append(version);
			theString = StringBuilderFactory.exchangeForString(sb);
		}
		
		return theString;
	}
}
