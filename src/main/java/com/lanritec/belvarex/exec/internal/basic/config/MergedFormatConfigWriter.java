package com.lanritec.belvarex.exec.internal.basic.config;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/*Example of an output file
*==================== Beginning of File =======================* 
<?xml version="1.0" encoding="UTF-8"?>
<belvarex>
<env name="pzTest" value="test" />
<env name="PEGA_LOG4J_CONFIG_FILE" value="D:\pega\pega7280LinuxDebug\log4j.properties" />
	<!-- overrides Data-Admin-System-Setting value: "something" -->
</belvarex>
*======================== End of File =========================* 
*/

public class MergedFormatConfigWriter
{

	/** Version identifier registered with the module registry. */
	public static final String VERSION = ModuleVersion.register("$Id: MergedFormatConfigWriter.java 0 2019-10-10 14:58:58Z - $");
	
	/** access to the Log */
	static final LogHelper oLog = new LogHelper(SettingsImpl.class);
	//hold the settings so the whole file can be logged at once 
	ArrayList mSettings = new ArrayList();
	/**
	 * Pushed stuff so the header of the config file is all on one log line. 
	 */
	public void addBeginningOfConfigFile(){
		// The begin marker goes into the same buffer so that it appears in the single log message
		// together with the XML.
		mSettings.add("*==================== Beginning of File =======================* \n");
		mSettings.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		mSettings.add("<pegarules>\n");
		
	}
	/**
	 * Push the config setting onto the mSettings array
	 * @param settingName
	 * @param settingValue
	 * @param dbVal
	 */
	public void addConfigSetting(String settingName, String settingValue,String dbVal){
		// Names and values are concatenated without XML escaping, so this text reflects the raw
		// input.
		mSettings.add("<env name=\""+settingName+"\" value=\""+settingValue+"\" />\n");
		// The comment line is added only when a database value exists, recording the value that
		// this env entry would override.
		if (dbVal!=null)
			mSettings.add("	<!-- overrides Data-Admin-System-Setting value: \""+dbVal+"\" -->\n");
	}
	/**
	 * Log the mSettings array as one warning message, followed by an end marker. 
	 */
	public void outputConfigFile(){		
		 
		// The closing tag is appended on each call, so this method should be called once per file.
		mSettings.add("</pegarules>\n");
		String newFile="";
		for (int i=0;i<mSettings.size();++i){
			newFile=newFile+mSettings.get(i);
		}
		oLog.warnForced(newFile);		 
		// The end marker is logged as its own second warning, after the file body.
		oLog.warnForced("*======================== End of File =========================*");
		
	}
}
