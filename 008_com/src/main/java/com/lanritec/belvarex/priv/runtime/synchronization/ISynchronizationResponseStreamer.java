package com.lanritec.belvarex.priv.runtime.synchronization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IDataSyncContext;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.io.Writer;

/**
 * 
 * This Api is defined to contain every validation that should be done before streaming the data to the end user.
 */
public interface ISynchronizationResponseStreamer
{
	/**
	 * Every interface in this package registers a version string through ModuleVersion; keep this
	 * pair of constants with the interface.
	 */
	public static final String	COPYRIGHT	= "Copyright (c) 2017  Acme Software Inc.";
	public static final String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * Stream is the one which is responsible for processing done before streaming the data to the user.
	 * @param context
	 * @param dataSyncPage
	 * @param out
	 */
	public void stream(final IDataSyncContext context, final ClipboardPage dataSyncPage, Writer out);
}
