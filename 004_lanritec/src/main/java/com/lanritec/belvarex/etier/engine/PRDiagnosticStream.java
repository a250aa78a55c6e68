/*
 * Builds the map of error-information entries for a diagnostic response from a thread and a map of
 * diagnostic data. The version text comes from build info, and the exceptions are the diagnostic
 * values whose keys contain "Exception". User name, requestor id and status come from the thread's
 * requestor and its pages. Status starts as "fail", may take the prefix of the thread's
 * pxMethodStatus, and goes back to "fail" whenever exceptions were collected, which also turns
 * output on. A setting can drop the exception list from the result but not the message taken from
 * it.
 */
package com.lanritec.belvarex.etier.engine;

import com.lanritec.belvarex.authentication.Authentication;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility class to prepare output for the diagnostic stream.
 */
public class PRDiagnosticStream
{ public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc." ;

public static final String VERSION = ModuleVersion.register( "$Id: PRDiagnosticStream.java,v 1.10.2.1 2007/05/31 15:06:43 frohr Exp $" );

  /**
   * Prepares status information for the diagnostic stream.
   * @param aThread
   * @param aDiagData
   * @param aNoOutput
   * @return map of error information entries
   */
  public static final Map prepareStatusInfo(PRThread aThread, Map aDiagData, boolean aNoOutput)
  { HashMap hmResults = new HashMap() ;
    // These defaults are what gets returned when there is no thread, no requestor or no status
    // property: status "fail", an empty message, and null user name and requestor id.
    String sStatus = "fail",
           sMessage = "",
           sUserName = null,
           sRequestorID = null,
           sETierVersion = null ;
    ArrayList alExceptions = null ;
    
    boolean showTB ;

    StringBuffer sbVersion = StringBufferFactory.acquire(64) ;
    // parseInt throws NumberFormatException for a non-numeric major or minor version and drops
    // leading zeros, so "05" prints as 5.
    sbVersion.append("BelvaRex ").append(Integer.parseInt(BuildInfo.getMajorVersion())).append('.')
                                  .append(Integer.parseInt(BuildInfo.getMinorVersion()))
                                  .append(" ").append(BuildInfo.getLabel())
                                  .append(" (").append(BuildInfo.getBuildName()).append(")") ;
    sETierVersion = StringBufferFactory.exchangeForString(sbVersion) ;
    
    // When the setting is absent the traceback is shown; this flag only decides whether the
    // exception list is returned.
    showTB = Settings.getAsBoolean("initialization/displayexceptiontraceback", true) ;

    // Collect the exceptions supplied in the diagnostic data
    if (aDiagData != null)
    { Iterator itr = aDiagData.keySet().iterator() ;
      while (itr.hasNext())
      { String sEntry = (String)itr.next() ;
        // A case-sensitive substring match, so "LastException" and "ExceptionInfo" both match but
        // "exception" does not; which value lands first in the list follows the map's key
        // iteration order.
        if (sEntry.indexOf("Exception") > -1)
        { if (alExceptions == null)
          { alExceptions = new ArrayList() ;
          }
          alExceptions.add(aDiagData.get(sEntry)) ;
        }
      }
    }

    if (aThread != null)
    { PRRequestorImpl priCheck = (PRRequestorImpl)aThread.getRequestor() ;
      if (priCheck != null)
      { ClipboardPage cpThread = aThread.getThreadPage(),
                      cpRequestor = priCheck.getRequestorPage() ;
        sRequestorID = priCheck.getId() ;
        // Authentication takes precedence; pxUserIdentifier on the requestor page is used only
        // when there is no authentication.
        Authentication auth = priCheck.getAuthentication(false) ;
        if (auth != null)
        { sUserName = auth.getUserName() ;
        }
        else if (cpRequestor != null)
        { sUserName = cpRequestor.getStringIfPresent("pxUserIdentifier") ;
        }
        // A requestor with a stop pending is reported with the id "none" instead of its real id.
        if (cpRequestor != null && cpRequestor.getBoolean("pxStopPending"))
        { sRequestorID = "none" ;
        }
       
        ClipboardProperty propCheck = null ;
        
        // Retrieve message status, if present.
   
    		propCheck = cpThread.getIfPresent("pxMethodStatus") ;
        if (propCheck != null)
        {
          sMessage = propCheck.getStringValue() ;
          // Only messages of at least four characters are inspected; e.g. "Good: saved" gives
          // "good", and exactly "warn" gives "warn".
          String sStatusCheck = sMessage.length() >= 4 ? 
            sMessage.substring(0,4).toLowerCase():"fail" ;
          // Any other prefix, such as "info", leaves the status at "fail".
          if (sStatusCheck.equals("good") || 
              sStatusCheck.equals("warn") || 
              sStatusCheck.equals("fail"))
          {
            sStatus=sStatusCheck ;
          }
        }
        if (alExceptions != null) 
        { sStatus = "fail" ;
          Throwable t = (Throwable) alExceptions.get(0)  ;
          // Walks the cause chain to its end, so the message comes from the root cause: a wrapper
          // saying "A" whose cause is an IOException with a null message ends as "caught exception
          // java.io.IOException". Only the first collected exception is walked.
          do
          { sMessage = StringUtils.concat(0, "caught exception ", t.getClass().getName()) ;
            String msg = t.getMessage() ;
            if (msg != null && !"".equals(msg))
            { sMessage = msg ;
            }
            t = t.getCause() ;
          } while(t!=null) ;
          // Collected exceptions force output even when the caller asked for none.
          aNoOutput = false ;
        }
      }
    }
    // Done after the message was taken from the exceptions, so hiding the traceback still leaves
    // that message in the result.
    if (!showTB)
    { alExceptions = null ;
    }
    hmResults.put("com.lanritec.web.response.error_information.status", sStatus) ;
    hmResults.put("com.lanritec.web.response.error_information.message", sMessage) ;
    hmResults.put("com.lanritec.web.response.error_information.username", sUserName) ;
    hmResults.put("com.lanritec.web.response.error_information.requestor_id", sRequestorID) ;
    hmResults.put("com.lanritec.web.response.error_information.etier_version", sETierVersion) ;
    hmResults.put("com.lanritec.web.response.error_information.exceptions", alExceptions) ;
    hmResults.put("com.lanritec.web.response.error_information.no_output", aNoOutput) ;
    
    return hmResults ;
  }

}
