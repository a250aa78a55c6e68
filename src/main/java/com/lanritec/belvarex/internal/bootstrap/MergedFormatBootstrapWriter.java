/*
 * Collects bootstrap lines in the order added and logs them together as one forced warning,
 * followed by an end marker.
 */
package com.lanritec.belvarex.internal.bootstrap;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;

import java.util.ArrayList;

/**
 * Collects bootstrap file settings and writes the given sequence of settings to the log output.
 */
public class MergedFormatBootstrapWriter
{

    private static final String VERSION = "$Id: MergedFormatBootstrapWriter.java 0 2024-03-15 20:42:06Z - $";

	private static final AppServerBaseLogger log = new
		AppServerBaseLogger(MergedFormatBootstrapWriter.class);

	/**
	 * Each entry already ends in a newline, and the list is never cleared, so repeated output logs
	 * everything added so far.
	 */
	ArrayList mSettings = new ArrayList();

	public MergedFormatBootstrapWriter()
	{
	}

	public void addBeginningOfBootstrapFile()
	{
		mSettings.add("*==================== Beginning of File =======================* \n");
	}


	public void addBootstrapSetting(String settingName, String settingValue)
    {
        // A null name or value becomes the text "null", so ("port", null) gives "port=null\n".
        mSettings.add(settingName + "=" + settingValue + "\n");
    }



	public void outputBootstrapFile()
	{
		String newFile = "";
		for (int i= 0; i < mSettings.size(); i++){
			newFile += mSettings.get(i);
		}
		// With nothing added, an empty string is logged before the end marker.
		log.warnForced(newFile);
		log.warnForced("*======================== End of File =========================*");
	}


}
