/*
 * Writes comma-separated debug rows about declarative network events to a dedicated
 * "DeclarativeNetwork" logger. addReading is the public entry point. It logs a one-line summary to
 * the class logger, with the current stack at trace level. Only when the network logger has debug
 * enabled does it call printStats. printStats writes a header row the first time it runs, guarded
 * by the static mPrintedHeaders flag. Then, if a GlobalDeclarativeClass is given, it writes one
 * data row with the timestamp, requestor, user, description, rule name, top-level class, ruleset
 * list, class details, rule type and time taken. addReading catches any exception from printStats
 * and logs it at info level instead of passing it on.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * DeclarativeNetworkLogUtils is a utility class provided to check if logging is enabled or not and to
 * do the logging of declarative network events.
 * 
 *
 */
public class DeclarativeNetworkLogUtils
{
  public static final String COPYRIGHT = "Copyright (c) 2009  Example Corp.";
  
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativeNetworkLogUtils.java 0 2019-10-10 14:59:00Z - $");
  
  /**
   * Receives this utility's own diagnostic messages; the header and data rows go to
   * declarativeNetworkLogger instead.
   */
  private static final LogHelper oLog = new LogHelper(DeclarativeNetworkLogUtils.class);
  
  // Indicates if headers have been printed or not
  private static boolean mPrintedHeaders = true;
 
  // Placeholder for values that are not available
  private static final String INFO_NOT_AVAILABLE = "NA"; 
  
  /**
   * Separates columns; the multi-valued columns (rule keys, watched properties, required rules)
   * use SPACE between their items so each list stays in one column.
   */
  private static final String COMMA = ",";
  private static final String SPACE = " ";

  
  /**
   * Logger named by string rather than by class; addReading checks its debug level, and that check
   * alone decides whether any row is built.
   */
  private static final LogHelper declarativeNetworkLogger = new LogHelper("DeclarativeNetwork");
  
  /**
   * 
   * The private method to get the cache statistics of the declarative rules in the system and print in
   * CSV format.
   */
  @SuppressWarnings("rawtypes")
  private static void printStats(GlobalDeclarativeClass gdcRef, String description, String aStartingClass, String aRuleName,
      String aruleType, IPRThread aThread, double aTimeTaken)
  {
    if (oLog.isDebugEnabled())
      oLog.debug("start declarative printStats()");
    
    // Print the column headers
    if (mPrintedHeaders)
    {
      if (oLog.isDebugEnabled())
        oLog.debug("Printing declarative statitics headers");  //$NON-NLS-1$
  
      // Thirteen headers, in the same order the data row is assembled below: the first five come
      // from statvalue, the rest from restOfstatvalue, and ClassName through RequiredRules come
      // from sbReport.
      StringBuilder nameBuff = StringBuilderFactory.acquire();
      nameBuff.append("TimeStamp,");
      nameBuff.append("RequestorID,");
      nameBuff.append("UserID,");
      nameBuff.append("Action,");
      nameBuff.append("InvalidatedRuleName,");
      nameBuff.append("TopLevelClass,");
      nameBuff.append("RuleSetList,");
      nameBuff.append("ClassName,");
      nameBuff.append("RulesKeys,");
      nameBuff.append("PropertiesWatched,");
      nameBuff.append("RequiredRules,");
      nameBuff.append("RuleType,");
      nameBuff.append("TimeTaken(ms)");
      
      declarativeNetworkLogger.debug(StringBuilderFactory.exchangeForString(nameBuff));
      
      // Cleared after the first header, so later calls write only data rows; being static, it
      // stays cleared for as long as the class stays loaded.
      mPrintedHeaders = false;
    }
    // With a null gdcRef the header may still be written, but no data row follows.
    if (gdcRef != null)
    {        
      // Holds the four class-level columns (ClassName, RulesKeys, PropertiesWatched,
      // RequiredRules) that are inserted in the middle of the row.
      StringBuilder sbReport = StringBuilderFactory.acquire(512);
        
      // Get the class name
      sbReport.append(gdcRef.getClassName());
      sbReport.append(COMMA);
      
      // get the rule keys
      List ruleKeys = gdcRef.getRuleKeys();
      // Each key is followed by a space, so keys A and B give "A B " within a single column.
      Iterator ruleKeysIter = ruleKeys.iterator();
      while (ruleKeysIter.hasNext())
      {
        sbReport.append(ruleKeysIter.next()).append(SPACE);
      }
      
      sbReport.append(COMMA);
      
      // get the watched properties
      List watchedProperties = gdcRef.getWatchedProperties();
      Iterator watchedProps = watchedProperties.iterator();
      while (watchedProps.hasNext())
      {
        sbReport.append(watchedProps.next()).append(SPACE);
      }
      
      sbReport.append(COMMA);

      // get the required rule references
      if (gdcRef.getRequiredRuleReferences() != null)
      {
        // Only the map's keys are written, each cast to String; if the map is null, the
        // RequiredRules column is left empty.
        Object[] ruleReferences = gdcRef.getRequiredRuleReferences().keySet().toArray();

        for (int i = 0; i < ruleReferences.length; i++)
        {
          sbReport.append((String)ruleReferences[i]).append(SPACE);
        }
      }
      
      //do the time stamp
      String sNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS z").format(new Date());  
      
      //Do the requestor ID
      String requestorID = INFO_NOT_AVAILABLE;
      // Without a thread the requestor column stays "NA"; an empty ID is turned into "none" just
      // below.
      if (aThread != null)
      {
        requestorID = aThread.getRequestor().getId();
      }

      requestorID = requestorID.equals("") ? "none" : requestorID;
      
      //do the user id
      ClipboardPage reqPage = aThread.getRequestorPage();
      String userId = "none";
         
      // Without a requestor page, or when pxUserIdentifier is empty, the user column reads "none".
      if (reqPage != null)
      {
        userId = reqPage.getString("pxUserIdentifier");
      }    

      userId = userId.equals("") ? "none" : userId;
      
      //RuleSet list
       
      IAuthorization authorization = (IAuthorization) aThread.getAuthorization();    
      // The ruleset list is written through its toString in a single column.
      RulesetList rslConfig = authorization.getRuleSets();
     
      // The row is built in two parts, first five columns here and the remaining eight in
      // restOfstatvalue, which are then joined at the log call.
      String statvalue = StringUtils.concat(0,                                      
                                            sNow, COMMA,                                       //current timestamp
                                            requestorID, COMMA,                                //Requestor ID
                                            userId, COMMA,                                     //User ID
                                            description, COMMA,                                //Description
                                            aRuleName, COMMA);                                 //Rule Name
      String restOfstatvalue = StringUtils.concat(0,
                                            aStartingClass, COMMA,                             //Top level node
                                            rslConfig.toString(), COMMA,                       //rulesetlist
                                            StringBuilderFactory.exchangeForString(sbReport), COMMA, //The rest of the info like ClassName,RuleKeys,PropertiesWatched,RequiredRules
                                            aruleType, COMMA,                                  //Rule Type
                                            aTimeTaken != 0 ? aTimeTaken : INFO_NOT_AVAILABLE);   //Time Taken          
                                            
      declarativeNetworkLogger.debug(StringUtils.concat(0,statvalue,restOfstatvalue));

    }
    if (oLog.isDebugEnabled())
      oLog.debug("Done declarativenetwork printStats()");

  }
  
  /**
   * Called for each declarative network event; aTimeTaken is in milliseconds per the header, and 0
   * marks it as unavailable.
   */
  public static void addReading(String description, GlobalDeclarativeClass gdcRef, IPRThread aThread, String aStartingClass, String aRuleName, String aRuleType, double aTimeTaken)
  {  
    if (oLog.isDebugEnabled())
    {
       // The summary string is built only when the class logger has debug enabled, so no
       // formatting happens otherwise.
       String logMessage = String.format("%s for class '%s' of rule type '%s'", 
                                          description, 
                                          aStartingClass, 
                                          aRuleType);
       if (oLog.isTraceEnabled())
       {
         // The new Throwable is only passed to the logger to record the calling stack; it is never
         // thrown.
         oLog.trace(logMessage, new Throwable());
       }
       else
       {
         oLog.debug(logMessage);
       }
    }

    try
    {
      // The row is built only when this logger would output it, so the iteration and formatting
      // are skipped otherwise.
      if (declarativeNetworkLogger.isDebugEnabled())
      {
        printStats(gdcRef, description, aStartingClass, aRuleName, aRuleType, aThread, aTimeTaken);
      }
    }
    catch (Exception e)
    {
      // Any failure while building the row is logged at info level and swallowed, so the event
      // itself continues.
      oLog.info(e);
    }
  }
}
