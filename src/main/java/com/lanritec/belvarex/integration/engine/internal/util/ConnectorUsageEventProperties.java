/*
 * Mutable holder for connector invocation details sent as a usage event: target class, execution
 * mode and method, plus server name, security option and transfer mode for file connectors. The
 * public constants hold key names and an event type, but nothing in this class ties them to the
 * fields. Whatever reads the getters has to pair each value with its key.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.usagemetrics.UsageEventProperties;

public class ConnectorUsageEventProperties extends UsageEventProperties
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

   	public static final String APPLIESTOCLASS_STR = "pyClassName";
    public static final String EXECUTIONMODE_STR = "pyExecutionMode";
    public static final String METHOD_STR = "MethodName";
    
//File connector fields
    public static final String EVENT_TYPE = "USG-CONNECTOR-INVOCATION";
    public static final String SERVERNAME_STR       = "pyServerName";
    public static final String SECURITYOPTION_STR   = "pySecurityOption";
    public static final String TRANSFERMODE_STR = "TransferMode";
    
   /**
    * Every field stays null until its setter is called. Setters store the argument as given,
    * without checks.
    */
   private String appliesToClass;
   private String executionMode;
   private String method;
   //file fields
   private String fileServerName;
   private String securityOption;
   private String fileTransferMode;
    public String getAppliesToClass() {
		return appliesToClass;
	}
	public String getExecutionMode() {
		return executionMode;
	}
	public String getMethod() {
		return method;
	}

    /**
     * Reads fileServerName, so the accessor and its setter drop the field's "file" prefix; the
     * same holds for getTransferMode and fileTransferMode.
     */
    public String getServerName()
    {
    	return fileServerName;
    }
    public String getSecurityOption()
    {
    	return securityOption;
    }
    public String getTransferMode()
    {
    	return fileTransferMode;
    }

	public void setExecutionMode(String executionMode) {
		this.executionMode = executionMode;
	}
	public void setAppliesToClass(String appliesToClass) {
		this.appliesToClass = appliesToClass;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public void setServerName(String serverNameParam)
	{
      this.fileServerName = serverNameParam;
	}
	public void setSecurityOption(String securityOptionParam)
	{
       this.securityOption = securityOptionParam;
	}
	public void setTransferMode(String fileTransferModeParam)
	{
      this.fileTransferMode = fileTransferModeParam;
	}
}
