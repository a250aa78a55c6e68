/*
 * Assembles the status map returned with an ETIER response: a status of good, warn or fail, a
 * message, the user name, a build version string, any exceptions, and output and secure-cookie
 * flags. Both prepareStatusInfo overloads delegate to prepateStatusInfoHelper; the shorter one
 * passes false for aDisplayFailure. The helper first collects exceptions from the diagnostic map.
 * It then reads the thread's pxMethodStatus property and the requestor's user data, and any
 * collected exception overrides the status to fail. When client traceback rendering is disabled,
 * the exceptions, user name and version are nulled before the map is filled.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.engine;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.internal.mgmt.Executable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class manages the diagnostic information that is transferred in an ETIER
 * response.
 *
 */
public class PRDiagnosticStream
{
  /** The version    */
  private final static String VERSION = ModuleVersion.register("$Id: PRDiagnosticStream.java 183783 2016-03-25 16:46:19Z DevUser $");


  /**
   * Method: prepareStatusInfo
   * Purpose: returns a map of diagnostic information from the ETIER run, including
   *    the status of the run, a message associated with that status, and any error messages 
   *    generated from exceptions
   * @param    PRThread  aThread : the thread invoked in the ETIER run
   * @param    Map aDiagData : a Map of the diagnostic data, with any exception data having key names containing "Exception".
   * @param    boolean aNoOutput  : true if HTTP requests to return a HTTP 204 (no content) header; 
   *           false if requests should return the status of the request
   * @return   a Map containing described contents
   */

  public final static Map prepareStatusInfo(PRThread aThread, Map aDiagData, boolean aNoOutput) { 
    // Passing false means any exception message is replaced by the generic administrator message,
    // which also forces no_output to false.
    return prepateStatusInfoHelper(aThread, aDiagData, aNoOutput, false);
  }

  /**
   * Method: prepareStatusInfo
   * Purpose: returns a map of diagnostic information from the ETIER run, including
   *    the status of the run, a message associated with that status, and any error messages 
   *    generated from exceptions
   * @param    PRThread  aThread : the thread invoked in the ETIER run
   * @param    Map aDiagData : a Map of the diagnostic data, with any exception data having key names containing "Exception".
   * @param    boolean aNoOutput  : true if HTTP requests to return a HTTP 204 (no content) header; 
   *           false if requests should return the status of the request
   * @param    boolean aDisplayFailure  : true if the exception message is to be included in the
   *           diagnostic information; false if replaced by a generic message
   * @return   a Map containing described contents
   */

  public final static Map prepareStatusInfo(PRThread aThread, Map aDiagData, boolean aNoOutput, boolean aDisplayFailure)
  { 
    return prepateStatusInfoHelper(aThread, aDiagData, aNoOutput, aDisplayFailure);
  }



  /**
   * Method: prepateStatusInfoHelper
   * Purpose: returns a map of diagnostic information from the ETIER run, including
   *    the status of the run, a message associated with that status, the user name, 
   *    the etier version, and any error messages 
   *    generated from exceptions
   * @param    PRThread  aThread : the thread invoked in the ETIER run
   * @param    Map aDiagData : a Map of the diagnostic data, with any exception data having key names containing "Exception".
   * @param    boolean aNoOutput  : true if HTTP requests to return a HTTP 204 (no content) header; 
   *           false if requests should return the status of the request
   * @param    boolean aDisplayFailure  : true if the exception message is to be included in the
   *           diagnostic information; false if replaced by a generic message
   * @return   a Map containing described contents
   */


  public final static Map prepateStatusInfoHelper(PRThread aThread, Map aDiagData, boolean aNoOutput, boolean aDisplayFailure)
  { 
    // Build the diagnostic data object
    HashMap hmResults       = new HashMap();
    // Starts as fail, so a missing thread or pxMethodStatus leaves the run reported as failed; the
    // message then stays empty unless exceptions supply one.
    String  sStatus         = "fail";
    String  sMessage        = "";
    String  sUserName       = null;
    String  sETierVersion   = null;
    // Stays null when no key names an exception, so the exceptions entry in the result is null
    // rather than an empty list.
    ArrayList alExceptions  = null;
 

    // Build the version info
    StringBuilder sbVersion = StringBuilderFactory.acquire(64);
    // The major and minor versions go through Integer.parseInt, so a non-numeric value throws
    // NumberFormatException here, and a value such as "07" is rendered as 7.
    sbVersion.append("BelvaRex "). 
              append(Integer.parseInt(BuildInfo.getMajorVersion())).
              append('.').
              append(Integer.parseInt(BuildInfo.getMinorVersion())).
              append(" ").
              append(BuildInfo.getLabel()).
              append(" (").
              append(BuildInfo.getBuildName()).
              append(")");
    sETierVersion = StringBuilderFactory.exchangeForString(sbVersion);

    // Build the list of exceptions if appropriate 
    boolean bShowTraceback = Executable.isClientTracebackRenderingEnabled();

    // Keys are matched case-sensitively on the substring "Exception", and each key is cast to
    // String. The iteration order of aDiagData decides which exception comes first and so supplies
    // the message.
    if (aDiagData != null)
    { 
      Iterator iterContents = aDiagData.keySet().iterator();
      while (iterContents.hasNext())
      { 
        String sEntry = (String) iterContents.next();
        if (sEntry.indexOf("Exception") > -1)
        { 
          if (alExceptions == null)
          { alExceptions = new ArrayList();
          }
          // Values are added as they are; later code casts the first one to Throwable when
          // aDisplayFailure is true.
          alExceptions.add(aDiagData.get(sEntry));
        }
      }
    }

    if (aThread != null) {
      IPRRequestor priCheck = (IPRRequestor) aThread.getRequestor();

      if (priCheck != null)
      { 
        ClipboardProperty propCheck = null;
        ClipboardPage cpThread      = aThread.getThreadPage();
        ClipboardPage cpRequestor   = priCheck.getRequestorPage();
        // The user name comes from the authentication object when one exists, otherwise from
        // pxUserIdentifier on the requestor page, and otherwise stays null.
        IAuthentication auth        = priCheck.getAuthentication(false);
        
        // Take the auth data first
        if (auth != null)      
        { sUserName  = auth.getUserName();
        }
        else if (cpRequestor != null)
        { sUserName   =  cpRequestor.getStringIfPresent("pxUserIdentifier");
        }

        // Retrieve status from the property
        propCheck = cpThread.getIfPresent("pxMethodStatus");
        
        // If pxMethodStatus not found, then use fail
        if (propCheck != null)
        { 
          // The property value drives both status and message; for example "Warn: SomeKey" gives
          // status warn and, being longer than six characters, the suffix "SomeKey" from index 6.
          sMessage = propCheck.getStringValue();
          // Values shorter than four characters count as fail. A value whose first four letters
          // are none of good, warn or fail leaves sStatus at fail but keeps the raw property text
          // as the message.
          String sStatusCheck = (sMessage.length() >= 4 ? sMessage.substring(0, 4).toLowerCase() : "fail");

          // If we have a good or a warn, follow it; a fail gets a generic message
          if ((sStatusCheck.equals("good"))     ||
              (sStatusCheck.equals("warn")))
          { sStatus = sStatusCheck;

            // Skips the four status letters plus the next two characters and resolves the rest
            // through the thread's message evaluator.
            if (sMessage.length() > 6)
            {
            	String suffix = sMessage.substring(6);
            	// Requires the PRThread to also be an IPRThread; otherwise the cast throws
            	// ClassCastException.
            	String translatedMessage = ((IPRThread)aThread).getMessageEvaluator().getRuleMessage(suffix, null);
            	// A translation starting with "**" is discarded, leaving the full property value,
            	// status prefix included, as the message.
            	if (translatedMessage.startsWith("**")){
            		// do nothing
            	}else{
            		sMessage = translatedMessage;
            	}
            }
          }
          else if (sStatusCheck.equals("fail"))
          { sStatus      = sStatusCheck;
            // A fail status never exposes the property text; the generic message replaces it.
            sMessage     = "There has been an issue; please consult your system administrator";
          }
        }

        // Any collected exception overrides the status taken from pxMethodStatus, even good or
        // warn.
        if (alExceptions != null)
        { sStatus = "fail";

          if (aDisplayFailure)
          { // Pull the message from the first exception
            // Only the first exception in iteration order is reported here; any others appear only
            // in the exceptions list.
            Throwable thrCause = (Throwable)alExceptions.get(0);

            // Walk the cause chain; the innermost cause's message wins, falling back to its class name
            do
            { sMessage    = StringUtils.concat(0, "caught exception ", thrCause.getClass().getName());
			
              // Each link resets the message to its class name and then to its own message if
              // non-empty, so the innermost cause decides. For example, a RuntimeException
              // wrapping an IOException with message "disk full" yields "disk full".
              String sCurrentMessage = thrCause.getMessage();
						  
              if (sCurrentMessage != null && !"".equals(sCurrentMessage))
              { sMessage = sCurrentMessage;
              }
			  
              thrCause  = thrCause.getCause();
              
            } while (thrCause != null);
          }
          else
          { sMessage     = "There has been an issue; please consult your system administrator";
            // Hiding the failure also forces a response body, overriding a caller's request for no
            // content.
            aNoOutput    = false;
          }
        }
      }
    }
    else if (alExceptions != null)
    {  sStatus = "fail";

       // Same handling as the requestor branch, reached only when there is no thread; with no
       // thread and no exceptions the result keeps status fail and an empty message.
       if (aDisplayFailure)
       { // Pull the message from the first exception
         Throwable thrCause = (Throwable)alExceptions.get(0);

         // Walk the cause chain; the innermost cause's message wins, falling back to its class name
         do
         { sMessage    = StringUtils.concat(0, "caught exception ", thrCause.getClass().getName());
		
           String sCurrentMessage = thrCause.getMessage();
				  
           if (sCurrentMessage != null && !"".equals(sCurrentMessage))
           { sMessage = sCurrentMessage;
           }
		  
           thrCause  = thrCause.getCause();
		  
         } while (thrCause != null);
       }
       else
       { sMessage     = "There has been an issue; please consult your system administrator";
         aNoOutput    = false;
       }
    }


    // Mask some of the data if client traceback rendering is disabled
    if (!bShowTraceback)
    {
      // Status, message and no_output are still reported; only these three are withheld, and the
      // exceptions entry is nulled even when exceptions forced the fail status.
      alExceptions    = null;
      sUserName       = null;
      sETierVersion   = null;    
    }
    // Now that the data has been gathered, place it in the response  
    hmResults.put("com.lanritec.web.response.error_information.status", sStatus);
    hmResults.put("com.lanritec.web.response.error_information.message", sMessage);
    hmResults.put("com.lanritec.web.response.error_information.username", sUserName);
    // requestor_id is always null in this map.
    hmResults.put("com.lanritec.web.response.error_information.requestor_id", null);
    hmResults.put("com.lanritec.web.response.error_information.etier_version", sETierVersion);
    hmResults.put("com.lanritec.web.response.error_information.exceptions", alExceptions);
    // Reflects aNoOutput after the branches above, which may have forced it to false.
    hmResults.put("com.lanritec.web.response.error_information.no_output", aNoOutput);
    // Read on every call from the http/setsecurecookie setting, defaulting to false;
    // Boolean.valueOf treats anything but a case-insensitive "true" as false.
    boolean setSecureCookie = Boolean.valueOf(PREngineProvider.getExec().getSettings().getSetting("http/setsecurecookie","false"));
    hmResults.put("com.lanritec.web.response.error_information_secure_cookie", setSecureCookie);

    // Every key is always present, with null values where data was missing or masked.
    return hmResults;
  }
}
