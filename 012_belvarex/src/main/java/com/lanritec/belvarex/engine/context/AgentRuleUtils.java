package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

/**
 * Agent Queue Standard Capabilities<br>
 * Shared logic across various tasks on the "agent queue" rules and
 * Data-Agent-Queue class.
 */
public class AgentRuleUtils
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor Ltd.";

  public static final String VERSION =
    ModuleVersion.register(
      "$Id: AgentRuleUtils.java,v 1.4 2006/04/26 21:10:55 devuser Exp $");

  static Class agentRuleUtilsClass; // cached class for the logger

  /**
   * The logger's class is loaded by name through classForName and cached in agentRuleUtilsClass,
   * so a failed lookup surfaces as NoClassDefFoundError during class initialisation rather than as
   * a checked exception.
   */
  protected static final LogHelper oLog =
    new LogHelper(agentRuleUtilsClass == null
        ? (agentRuleUtilsClass = classForName(
            "com.lanritec.belvarex.engine.context.AgentRuleUtils"))
        : agentRuleUtilsClass);

    /**
     * Generates a Data-Agent-Queue page using the given page as a prototype.
     * @param aThread PRThread object to run in.
     * @param aRuleAgentQueue ClipboardPage with agent queue fields on it (such 
     * as from Rule-Agent-Queue class).
     * @return new Data-Agent-Queue ClipboardPage built from the given page.
     */
	public static ClipboardPage generateDataRecord ( PRThread aThread, ClipboardPage aRuleAgentQueue )
	{
		/*	Correct any invalid input such as missing or blank values
		 *	for trigger interval property of the Rule-Agent-Queue.
		 */
		AgentRuleUtils.normalizeRuleInstance ( aThread, aRuleAgentQueue );

		/* Copy the contents of the Rule page into the Data-Agent-Queue
		 */
		return AgentRuleUtils.generateDataPage ( aThread, aRuleAgentQueue );
	}

    /**
     * Retrieve Data-Agent-Queue instance by page.
     * @param aThread PRThread object to run in.
     * @param aRuleItem Rule-Agent-Queue style object to control what is used as 
     * basis for row lookup
     * @return newly opened ClipboardPage
     */
	static ClipboardPage retrieveDataInstance ( PRThread aThread, ClipboardPage aRuleItem )
	{
		// retrieveDataInstance returns null both when the database open fails and when open itself
		// yields nothing, and callers treat null as meaning no Data-Agent-Queue instance exists
		// yet.
		com.lanritec.belvarex.pub.database.Database db = aThread.getDatabase ( );
		String nodeId = aThread.getNodePage ( ).getString ( ".pxSystemNodeID" );
		String daqKey = aRuleItem.getString ( ".pyRuleSet" ) + " on node " + nodeId;

		if ( AgentRuleUtils.oLog.isDebugEnabled ( ) )
		{
			AgentRuleUtils.oLog.debug ( "Retrieving Data-Agent-Queue instance: " + daqKey );
		}

		/* Create query for database
		 */
		StringMap openMap = new HashStringMap ( );

		// The lookup key is the rule set plus the system node ID, so each node keeps its own
		// Data-Agent-Queue row for the same rule set.
		openMap.putString ( "pxObjClass", "Data-Agent-Queue" );
		openMap.putString ( "pyRuleSet", aRuleItem.getString ( ".pyRuleSet" ) );
		openMap.putString ( "pyNodeName", nodeId );

		ClipboardPage openPage = null;
		try
		{
			// The second argument false opens the row without a lock, so a later save in
			// checkAndUseDataInstance does not rely on holding this row.
			openPage = db.open ( openMap, false ); // do not lock
		}
		catch ( DatabaseException de )
		{
			AgentRuleUtils.oLog
					.error ( "Error opening Data-Agent-Queue instance for: " + daqKey, de );
			// An open failure is logged and reported as null.
			return null;
		}

		return openPage;
	}

    /**
     * Opens the Data-Agent-Queue instance without a lock, passing any open
     * failure on to the caller.
     */
    private static ClipboardPage openDataInstance( PRThread aThread, ClipboardPage aRuleItem )
        throws DatabaseException
    {
        StringMap openMap = new HashStringMap();
        openMap.putString( "pxObjClass", "Data-Agent-Queue" );
        openMap.putString( "pyRuleSet", aRuleItem.getString( ".pyRuleSet" ) );
        openMap.putString( "pyNodeName", aThread.getNodePage().getString( ".pxSystemNodeID" ) );
        return aThread.getDatabase().open( openMap, false ); // do not lock
    }

    /**
     * Instantiate a new Data-Agent-Queue instance and copy data from passed
     * object.
     *
     * @param aThread An existing Thread context.
     * @param aRuleItem The Rule-Agent-Queue instance containing data to copy.
     * @return A Data-Agent-Queue instance from a Rule-Agent-Queue instance.
     */
    private static final ClipboardPage generateDataPage (
        PRThread aThread, ClipboardPage aRuleItem )
    {
        // The node ID and rule set are read here only to build the log key, for example "MyRules
        // on node abc".
        String nodeId                = aThread.getNodePage().getString( ".pxSystemNodeID" );
        String daqKey                = aRuleItem.getString( ".pyRuleSet" ) + " on node " + nodeId;
        PRThread thread              = aThread;
        // The new page starts out with only its class set, and applyModel then fills in the class
        // defaults before any values are copied from the rule page.
        ClipboardPage newInstance    = ClipboardPageFactory.acquire();
        newInstance.putString( "pxObjClass", "Data-Agent-Queue" );
        // set fresh properties
        Executable baseExecutable = Executable.getInitial( (PRThreadImpl) thread );
        try
        {
            baseExecutable.applyModel( newInstance, null, "pyDefault" );
        }
        catch ( Exception e )
        {
            // A failure while applying the model is only logged, so the page is still returned and
            // filled with whatever values the rule page supplies.
            AgentRuleUtils.oLog.error( "Error applying model for Data-Agent-Queue " + daqKey, e );
        }
        finally
        {
            baseExecutable.pop();
        }
        // set remaining properties from page
        java.util.Set keySet = aRuleItem.keySet();
        java.util.Iterator i = keySet.iterator();
        com.lanritec.belvarex.pub.dictionary.Dictionary dict = thread.getDictionary();
        while(  i.hasNext() )
        {
            String reference = ( String ) i.next();
            // The class is skipped so the new page stays Data-Agent-Queue, and only properties
            // that the dictionary accepts for Data-Agent-Queue are copied, so rule-only fields are
            // left behind.
            if( !reference.equals( "pxObjClass" ) &&
                dict.validateReference( "Data-Agent-Queue", reference ) )
            {
                ClipboardProperty prop = aRuleItem.getProperty( reference );
                // The property object from the rule page is put onto the new page, so values
                // copied later from the rule page override the model defaults set above.
                newInstance.put( prop );
            }
        }
        return newInstance;
    }

    /**
     * Inserts a page into Data-Agent-Queue.
     *
     * @param aThread Executing thread.
     * @param aRuleItem Agent queue rule page.
     * @return true if successful, false if an error occurs.
     */
    static boolean saveDataInstance( PRThread aThread, ClipboardPage aRuleItem )
    {
        // saveDataInstance always builds a fresh page from the rule page and adds the node name
        // and host name, so any values read back from the database reach the saved page only after
        // they have been merged into aRuleItem first.
        com.lanritec.belvarex.pub.database.Database db = aThread.getDatabase();
        String nodeId                               = aThread.getNodePage().getString( ".pxSystemNodeID" );
        String daqKey                               = aRuleItem.getString( ".pyRuleSet" ) + " on node " + nodeId;
        if( AgentRuleUtils.oLog.isDebugEnabled() )
        {
            AgentRuleUtils.oLog.debug( "Saving Data-Agent-Queue instance: " + daqKey );
        }
        // Copy the values from the Rules AQ into the Data AQ instance...
        ClipboardPage newInstance = generateDataPage( aThread, aRuleItem );
        // ...and add node-specific properties.
        newInstance.putString( "pyNodeName", nodeId );
        newInstance.putString( "pyHostName", ((PRNodeImpl) aThread.getRequestor().getNode()).getName() );
        try
        {
            // If computing the handle fails, the save is still attempted without pzInsKey, and
            // only the save outcome decides the return value.
            newInstance.putString( "pzInsKey", db.getHandle( newInstance ) );
        }
        catch( DatabaseException ex )
        {
            AgentRuleUtils.oLog.error( "Error calculating handle for Data-Agent-Queue instance '" + daqKey + "'", ex );
        }
        ( (ClipboardPageAPI) newInstance ).setDBOpenTime(
            ( (ClipboardPageAPI) aRuleItem ).getDBOpenTime() );
        try
        {
            // The two false flags are passed as they stand to the database save call.
            db.save( newInstance, false, false );
        }
        catch( DatabaseException de )
        {
            oLog.error( "Error saving Data-Agent-Queue instance for: " + daqKey,
                        de);
            return false;
        }
        return true;
    }

    /**
     * Fills in missing trigger intervals and enable flags on each future
     * queue of the Rule-Agent-Queue page from the page-level values.
     */
    private static void normalizeRuleInstance( PRThread aThread, ClipboardPage aRuleItem )
    {
        // normalizeRuleInstance changes aRuleItem in place, and it expects pyFutureQueues to be
        // present because the property is iterated without a null check.
        String nodeId = aThread.getNodePage().getString( ".pxSystemNodeID" );
        String daqKey = aRuleItem.getString( ".pyRuleSet" ) + " on node " + nodeId;
        if( AgentRuleUtils.oLog.isDebugEnabled() )
        {
            AgentRuleUtils.oLog.debug( "Normalizing trigger intervals on Rule-Agent-Queue page for: " + daqKey );
        }
        ClipboardProperty pyFutureQueues = aRuleItem.getProperty( "pyFutureQueues" );
        Iterator queueIter = pyFutureQueues.iterator();
        while( queueIter.hasNext() )
        {
            ClipboardProperty rule = (ClipboardProperty) queueIter.next();
            ClipboardPage futureQueue = rule.getPageValue();
            String pyTriggerInterval = futureQueue.getString( ".pyTriggerInterval" );
            // An empty row interval falls back to the page-level interval, for example a blank row
            // on a page with interval 60 becomes 60.
            if( pyTriggerInterval.length() == 0 )
            {
                pyTriggerInterval = aRuleItem.getString( ".pyTriggerInterval" );
            }
            ClipboardProperty pyEnable = futureQueue.getProperty( ".pyEnable" );
            // Only an empty pyEnable is filled from the page-level flag, so an explicit false on a
            // row is kept.
            if( pyEnable.isEmpty() )
            {
                pyEnable.setValue( aRuleItem.getBoolean( "pyEnable" ) );
            }
            // The row interval is written back even when it was not blank, which leaves every row
            // with an explicit value.
            futureQueue.putString( ".pyTriggerInterval", pyTriggerInterval );
        }   // for each Future Queue
    }

    /**
     * Loads values from the Rule-Agent-Queue instance with assists from the
     * Data-Agent-Queue instance.
     *
     * @param aThread The current thread context for database activities.
     * @param aRuleItem The ClipboardPage to base the database search on.
     * @return true if the Data-Agent-Queue was found and used, or was not
     *         found and a new one was saved; false if saving a new one failed
     *         or the stored one could not be opened.
     */
    static final boolean checkAndUseDataInstance(
                PRThread aThread, ClipboardPage aRuleItem )
    {
        // Make sure the trigger interval is valid before copying.
        normalizeRuleInstance( aThread, aRuleItem );
        // Normalizing first means a newly saved instance never carries blank row intervals.
        ClipboardPage openPage;
        try
        {
            openPage = openDataInstance( aThread, aRuleItem );
        }
        catch( DatabaseException de )
        {
            AgentRuleUtils.oLog.error( "Error opening Data-Agent-Queue instance for: " +
                                       aRuleItem.getString( ".pyRuleSet" ), de );
            return false;
        }
        // If there's no instance, we just generate one here and are done.
        if( openPage == null )
        {
            // The result of the save is returned directly when no stored instance was found.
            if( saveDataInstance( aThread, aRuleItem ) )
            {
                return true;
            }
            return false;
        }
        // There is an instance in the database, so get its values and save
        // them back out.
        if( AgentRuleUtils.oLog.isDebugEnabled() )
        {
            AgentRuleUtils.oLog.debug( "Updating queue properties for Rule-Agent-Queue: " +
                                       aRuleItem.getString( ".pyRuleSet" ) + " from Data-Agent-Queue instance." );
        }
        // Configuration values:
        // Enabled/Disabled.
        aRuleItem.put( openPage.getProperty( ".pyEnable" ) );
        // If the stored instance has no pyEnable value, the queue defaults to enabled.
        if( aRuleItem.getProperty( ".pyEnable" ).isEmpty() )
        {
            aRuleItem.getProperty( ".pyEnable" ).setValue( true );
        }

        // Trigger interval.
        aRuleItem.putString( ".pyTriggerInterval", openPage.getString( ".pyTriggerInterval" ) );

        // Who can run this is also housed in DAQ
        aRuleItem.put( openPage.getProperty( ".pyAccessGroup" ) );

        // Keep the newer of the two update timestamps.
        if( openPage.getProperty( "pxUpdateDateTime" ).toDate().compareTo(
            aRuleItem.getProperty( "pxUpdateDateTime" ).toDate() ) > 0 )
        {
            aRuleItem.put( openPage.getProperty( "pxUpdateDateTime" ) );
        }
        // Future queues.
        ClipboardProperty ruleFutureQueuesProp = aRuleItem.getProperty( "pyFutureQueues" );
        ClipboardProperty dataFutureQueuesProp = openPage.getProperty( "pyFutureQueues" );
        Iterator ruleIter = ruleFutureQueuesProp.iterator();
        while( ruleIter.hasNext() )
        {
            ClipboardProperty next     = (ClipboardProperty) ruleIter.next();
            ClipboardPage ruleQueueRow = next.getPageValue();
            // Rows are matched by queue class and dequeue activity, so rule rows with no stored
            // match keep their normalized values, and stored rows with no rule counterpart are
            // dropped when the page is saved.
            checkAndUseDataRow( dataFutureQueuesProp, openPage, ruleQueueRow );
        }
        ruleIter = null;
        // This write-back persists the merged page, but its result is ignored, so this path always
        // returns true.
        saveDataInstance( aThread, aRuleItem );
        return true;
    }

    /**
     * Override the Rule-Agent-Queue row with settings from the matching row
     * in the Data-Agent-Queue.  If the Data-Agent-Queue has AQs that are no
     * longer listed in the Rule-Agent-Queue, those are ignored.
     *
     * @param aDataFutureQueuesProp Future queues property from the
     *         Data-Agent-Queue.
     * @param aOpenPage The object containing the Data-Agent-Queue.
     * @param aRuleQueueRow The Rule-Agent-Queue's future queue value to examine.
     * @return true if the AQ exists in the Data-Agent-Queue being examined.
     */
    private static final boolean checkAndUseDataRow(
        ClipboardProperty aDataFutureQueuesProp, ClipboardPage aOpenPage,
                      ClipboardPage aRuleQueueRow )
    {
        boolean isFound = false;
        String ruleClass = aRuleQueueRow.getString( ".pyQueueClass" );
        String ruleActivity = aRuleQueueRow.getString( ".pyDequeueActivity" );
        if( AgentRuleUtils.oLog.isDebugEnabled() )
        {
            AgentRuleUtils.oLog.debug( "Examining R-A-Q row " + ruleClass + "." + ruleActivity );
        }
        // for all entries of the data instance's list ...
        Iterator dataIter = aDataFutureQueuesProp.iterator();
        while( dataIter.hasNext() )
        {
            ClipboardProperty next     = (ClipboardProperty) dataIter.next();
            ClipboardPage dataQueueRow = next.getPageValue();
            String dataClass           = dataQueueRow.getString( ".pyQueueClass" );
            String dataActivity        = dataQueueRow.getString( ".pyDequeueActivity" );
            // Skip rows that do not match the rule row.
            if( !ruleClass.equals( dataClass ) || !ruleActivity.equals( dataActivity ) )
            {
                continue;
            }
            // Take the values for the matching row from the Data AQ.
            isFound = true;
            if( AgentRuleUtils.oLog.isDebugEnabled() )
            {
                AgentRuleUtils.oLog.debug( "Overriding R-A-Q row " + ruleClass + "." + ruleActivity +
                " with settings from Data-Agent-Queue" );
            }
            // Enable/disable configuration.
            aRuleQueueRow.put( dataQueueRow.getProperty( ".pyEnable" ) );
            // A disabled row keeps the stored fatal message, while an enabled row clears it, so a
            // restart does not carry over an old failure text.
            if( !aRuleQueueRow.getBoolean( "pyEnable" ) )
            {
                aRuleQueueRow.put( dataQueueRow.getProperty( "pyFatalMessage" ) );
            }
            else
            {
                aRuleQueueRow.putString( "pyFatalMessage", "" );
            }
            // More processing details.
            String pyExecutionType = dataQueueRow.getString( ".pyExecutionType" );
            // An empty stored execution type leaves the rule row's type and recurrence as they
            // are.
            if( pyExecutionType.length() > 0 )
            {
                // Recurrence details are copied only for RECURRING, matched without regard to
                // case, and the type itself is written back as stored.
                if( pyExecutionType.equalsIgnoreCase( "RECURRING" ) )
                {
                    aRuleQueueRow.put( dataQueueRow.getProperty( "pyRecurrenceDetails" ) );
                }
                aRuleQueueRow.putString( ".pyExecutionType", pyExecutionType );
            }
            // Trigger interval - first the data row, then the data
            // container, then the rule row.
            String pyTriggerInterval = dataQueueRow.getString( ".pyTriggerInterval" );
            // The interval is taken from the first non-empty source, for example a blank row and a
            // blank page with a rule row of 30 gives 30.
            if( pyTriggerInterval.length() == 0 )
            {
                pyTriggerInterval = aOpenPage.getString( ".pyTriggerInterval" );
                if( pyTriggerInterval.length() == 0 )
                {
                    pyTriggerInterval = aRuleQueueRow.getString( ".pyTriggerInterval" );
                }
            }
            aRuleQueueRow.putString( ".pyTriggerInterval", pyTriggerInterval );
            // End examination of this row.
            break;
        }
        dataIter = null;
        if( !isFound && AgentRuleUtils.oLog.isDebugEnabled() )
        {
            AgentRuleUtils.oLog.debug( "R-A-Q row " + ruleClass + "." + ruleActivity +
            " not found in Data-Agent-Queue: adding." );
        }
        return isFound;
    }

    static Class classForName( String className )
	{
		try
		{
			return Class.forName ( className );
		}
		catch ( ClassNotFoundException e )
		{
			// The checked ClassNotFoundException is turned into an Error so the method can be used
			// in a static initialiser.
			throw new NoClassDefFoundError ( e.getMessage ( ) );
		}
	}

}
