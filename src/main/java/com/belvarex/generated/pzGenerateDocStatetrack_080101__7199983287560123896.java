package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzGenerateDocStatetrack_080101__7199983287560123896 extends pega_uiengine_harness implements Function
{

  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

  public Object invoke(Object[] aArgs) throws Exception {

    String pzReturnValue = pzGenerateDocStatetrack08_01_01();
    return(pzReturnValue);
  }


    public static final String pzGenerateDocStatetrack08_01_01()
    {
        StringBuffer dstHTML = null;
        PublicAPI tools = null;

        PRThread thisThread = ThreadContainer.get();
        if (thisThread != null)
        {
            tools = thisThread.getPublicAPI();
        }

        // Without a thread or its PublicAPI, nothing is generated and an empty string is returned.
        if (tools != null)
        {
                       // populate the dstHTML buffer
        	dstHTML = StringBufferFactory.acquire(1024);

	        // Start of JAVA logic
	        // This logic is used to determine if UI gadget will be added to the HTML stream.
	        dstHTML.append("com.lanritec.belvarex.pub.context.PRAuthorization auth = tools.getAuthorizationHandle();");
	        // The buffer holds Java and JSP source text to be compiled later; tools, auth and
	        // syssettings refer to variables in that generated code, not to this method.
	        dstHTML.append("com.lanritec.belvarex.pub.util.PRSystemSettings syssettings = tools.getSystemSettings();");
	        dstHTML.append("boolean hasPriv = auth.havePrivilege ( tools.getThread(), \"pxClientActivityTracking\",  \"@baseclass\", null);");
	        dstHTML.append("String strHasSut = syssettings.getDynamic(\"Pega-Rules\", \"pzPegaSUT\");");
	        //Opens the Java "if" - no close bracket here, it is closed after the HTML below
	        dstHTML.append("if (hasPriv || \"true\".equals(strHasSut)) { %>");
	        dstHTML.append("<div class='document-statetracker' data-state-busy-status='busy'></div>");
	        dstHTML.append("<%}"); //End of Java "if" appended.

        }
        else
        {
           oLog.fatal(" Could not obtain the tools reference");
        }

        // exchangeForString hands the pooled buffer back after reading it, so dstHTML must not be
        // used after this call.
        return dstHTML != null ? StringBufferFactory.exchangeForString(dstHTML) : "";
     }

  // Rule metadata: name, rule key, ruleset version, timestamp, ruleset, availability
  private static final String []pzMetadataString =
	  new String[]
          {
                        "pzGenerateDocStatetrack",
                        "RULE-UTILITY-FUNCTION HARNESS PZGENERATEDOCSTATETRACK--() #20180713T133339.728 GMT",
                        "08-01-01",
                        "20180713T133339.728 GMT",
                        "Pega-UIEngine",
                        "Final"
           };

  public final String [] pzGetMetaData()
    {
        return pzMetadataString;
    }

  // Returns the ruleset name and its version
  public static String[] getRuleSetForUnqualifiedVersion()
   {
   	// Index 4 is the ruleset name and index 2 is its version.
   	return new String[]{ pzMetadataString[4], pzMetadataString[2] };
   }

}
