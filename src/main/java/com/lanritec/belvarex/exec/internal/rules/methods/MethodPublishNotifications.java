/*
 * Generates code that publishes a notification through the push service. With a null or empty
 * ChannelName, the emitted code clears the engine's channel parameter and publishes the step page
 * itself. Otherwise the channel is looked up by name in the notification channel data page at
 * assembly time, and a channel without pzInsKey gets an error message on its property and no code.
 * For a known channel, the emitted block repeats that lookup, copies the channel's listed
 * properties from the step page onto a temporary page, publishes it and removes it.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class MethodPublishNotifications implements ExecuteStepMethod  {

	private static final LogHelper oLog = new LogHelper(MethodPublishNotifications.class);
	private static final String CHANNEL_NAME_PARAM = "channelName";
	private static final String CHANNEL_DATA_PAGE="D_pzNotificationChannel";
	/**
	 * Evaluates to var__channelName, the parameter that the emitted code sets to the channel name,
	 * or to an empty string when no name is given.
	 */
	private static final String channel_param_forEngine = "var__" + CHANNEL_NAME_PARAM;
    
    public MethodPublishNotifications(){}
    
    /**
     * Executing PublishNotifications method 
     * @see ExecuteStepMethod#executeActivityMethod(ActivityAssemblerContext)
     */
    public void executeActivityMethod( ActivityAssemblerContext aContext ) {
    	    	    	
    	Assembler aFUA = aContext.mFUA;
    	ClipboardProperty channelProp = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ChannelName");
    	String channelName = channelProp.getStringValue();    	    	    	    	
    	    	    
    	if(channelName == null || channelName.isEmpty()) { 
    	
    		aFUA.addCode("tools.putParamValue(\""+ channel_param_forEngine +"\", \"\");\n");
    		aFUA.addCode(getPushServiceCallGenJava("myStepPage"));    
    	
    	} else { 
    		    			
    		// This lookup runs during assembly, so an unknown channel is reported on the
    		// ChannelName property instead of producing code.
    		PublicAPI tools = aFUA.getThread().getPublicAPI();    		    		
    		ParameterPage pp=new ParameterPage();
    		pp.put(CHANNEL_NAME_PARAM, channelName);                
    		ClipboardPage channelPage=tools.findPage(CHANNEL_DATA_PAGE, pp); 
    		String channelKey = channelPage.getStringIfPresent("pzInsKey");
    						         	                	           
    		//Check for invalid channelName passed
    		if(channelKey == null || channelKey.isEmpty()){
    			
    			channelProp.addMessage("Invalid channel name passed"); //channelName does not exist
    			// Returning here leaves the step with no emitted code.
    			return;
    			
    		} else {  //channel name found on the clipboard
    				   	    		    			    			    			    		    			    		
    	    	// The braces open a block so that pp, channelPage and the other emitted locals
    	    	// stay scoped to this step; the closing brace is emitted after the temporary page
    	    	// is removed.
    	    	aFUA.addCode("{\nParameterPage pp = new ParameterPage();\n");
    	    	aFUA.addCode("pp.put(\""+CHANNEL_NAME_PARAM+"\", \""+channelName +"\");\n");
    	    	aFUA.addCode("ClipboardPage channelPage = tools.findPage(\""+CHANNEL_DATA_PAGE+"\", pp);\n"); 
    	    	aFUA.addCode("String channelKey = channelPage.getStringIfPresent(\"pzInsKey\");\n");
    			// The channel is checked again when the generated code runs, and a missing channel
    			// fails the step and returns false before anything is published.
    			aFUA.addCode("if(channelKey == null || channelKey.isEmpty()) {\n " + 
    							"tools.getStepStatus().set(ProcessingStatus.SEVERITY_FAIL, \"Error occurred while publishing the notification, " + channelName + " does not exist\", null);\n" + 
    							"oLog.error(\"Error occurred while publishing the notification, " + channelName + " does not exist\");\n return false;}");
    	    	
    	    	aFUA.addCode("tools.putParamValue(\"" + channel_param_forEngine + "\", \""+channelName+"\");\n");
    	    	aFUA.addCode("String channelClass = channelPage.getString(\"pyChannelClass\");\n");
    	    	aFUA.addCode("ClipboardProperty properties = channelPage.getProperty(\"pyPropertiesToPublish\");\n");
    	    	aFUA.addCode("Iterator propertiesItr = properties.iterator();\n");
    	    	aFUA.addCode("ClipboardPage tempNotificationPage = tools.createPage(channelClass,\"TempNotificationPage\");\n");
    	    	
    	    	aFUA.addCode("while(propertiesItr.hasNext()) {\n");
    	    	aFUA.addCode("ClipboardPage property = ((ClipboardProperty)propertiesItr.next()).getPageValue();\n");
    	    	aFUA.addCode("String propertyName = property.getString(\"pyPropertyName\");\n");
    	    	// Each name listed in pyPropertiesToPublish is read from the step page and copied
    	    	// as a string onto the temporary page of the channel's class.
    	    	aFUA.addCode("String propertyValue = myStepPage.getStringIfPresent(propertyName);  \n");
    	    	aFUA.addCode("tempNotificationPage.putString(propertyName, propertyValue);\n");
    	    	aFUA.addCode("}\n");
    	    	
    	    	aFUA.addCode(getPushServiceCallGenJava("tempNotificationPage"));    	        	    	    	
    	    	aFUA.addCode("tempNotificationPage.removeFromClipboard();\n}\n");    	    	
    		}
      	}
    }
    
    /**
     * Returns source that publishes the given page and, on PushServiceException, logs the error
     * and marks the step failed without returning. Emitted code after it, such as removing the
     * temporary page, therefore still runs.
     */
    private String getPushServiceCallGenJava(String notificationPage) {
    	
    	return "try {\n((PegaAPI)tools).getPushService().publish(" + notificationPage + ");\n}\n catch(com.lanritec.belvarex.priv.session.serverpush.PushServiceException pe) {\n " +    			
    			"oLog.error(\"Error occurred publishing the notification:\"+pe,pe);\n"+    			    			
    			"tools.getStepStatus().set(ProcessingStatus.SEVERITY_FAIL, \"Error occurred while publishing the notification:\"+pe, null);\n }\n";    		    	
    }
        
    public static final String COPYRIGHT = "Copyright (c) 2016  Acme Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodPublishNotifications.java 0 2019-10-10 14:59:03Z - $");

}//end of Class MethodPublishNotifications
