/*
 * Records declarative network activity as comma-separated rows on the DeclarativeNetwork logger.
 * addReading first writes a short debug or trace message on the class's own logger, then, only if
 * DeclarativeNetwork debug is on, calls printStats, which writes one header row the first time and
 * then a data row for each reading that has a GlobalDeclarativeClass. Any exception from building
 * the row is caught and logged at info so a logging failure does not reach the caller.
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

public class DeclarativeNetworkLogUtils   {

	private static final String VERSION = ModuleVersion . register ( "$Id: DeclarativeNetworkLogUtils.java 40574 2012-11-30 18:39:25Z cbrown $" );
	private static final LogHelper oLog = new LogHelper ( DeclarativeNetworkLogUtils.class );
	/**
	 * Starts true, so the first printStats call writes the header row and then clears it; being
	 * static, the header appears once per class load.
	 */
	private static boolean mPrintedHeaders = true;
	private static final String INFO_NOT_AVAILABLE = "NA";
	private static final String COMMA = ",";
	private static final String SPACE = " ";

	private static final LogHelper declarativeNetworkLogger = new LogHelper ( "DeclarativeNetwork");


	private static void printStats(GlobalDeclarativeClass gdcRef,
			String description, String aStartingClass, String aRuleName,
			String aruleType, IPRThread aThread,double aTimeTaken) {
		if (oLog.isDebugEnabled ())
		{
			oLog . debug ( "start declarative printStats()");
		}
		if (mPrintedHeaders)
		{
			if (oLog.isDebugEnabled ())
			{
				oLog . debug( "Printing declarative statitics headers");
			}
			// Thirteen column names; the data row built below must keep the same order.
			StringBuilder nameBuff = StringBuilderFactory . acquire ();
			nameBuff . append ( "TimeStamp" ) . append ( COMMA );
			nameBuff . append ( "RequestorID" ) . append ( COMMA );
			nameBuff . append ( "UserID" ) . append ( COMMA );
			nameBuff . append ( "Action" ) . append ( COMMA );
			nameBuff . append ( "InvalidatedRuleName" ) . append ( COMMA );
			nameBuff . append ( "TopLevelClass" ) . append ( COMMA );
			nameBuff. append ( "RuleSetList" ) . append ( COMMA );
			nameBuff . append ( "ClassName" ) . append ( COMMA );
			nameBuff . append ( "RulesKeys") . append ( COMMA );
			nameBuff. append ( "PropertiesWatched" ) . append ( COMMA );
			nameBuff . append ( "RequiredRules") . append ( COMMA );
			nameBuff. append ( "RuleType" ) . append ( COMMA );
			nameBuff . append ( "TimeTaken(ms)" );
			declarativeNetworkLogger. debug (StringBuilderFactory. exchangeForString(nameBuff));
			mPrintedHeaders = false;
		}
		if (gdcRef != null) {
			// This buffer fills four columns at once, ClassName, RulesKeys, PropertiesWatched and
			// RequiredRules, with list entries inside a column separated by spaces rather than
			// commas.
			StringBuilder sbReport = StringBuilderFactory . acquire ( 512 );
			sbReport . append ( gdcRef . getClassName () ) . append ( COMMA );

			List ruleKeys = gdcRef . getRuleKeys ();
			Iterator ruleKeysIter = ruleKeys . iterator();
			while (ruleKeysIter . hasNext()) {
				sbReport . append ( ruleKeysIter . next ()) . append ( SPACE);
			}
			sbReport . append ( COMMA );
			List watchedProperties=  gdcRef . getWatchedProperties ();
			Iterator watchedProps = watchedProperties . iterator();
			while (watchedProps . hasNext()) {
				sbReport . append ( watchedProps . next()) .append ( SPACE );
			}
			sbReport . append ( COMMA );
			if (gdcRef .getRequiredRuleReferences() != null)
			{
			  // Only the keys of the required-rule map are printed, each cast to String.
			  Object[] ruleReferences = gdcRef . getRequiredRuleReferences () . keySet () . toArray ();
			  for (int i=0; i<ruleReferences . length; i++)
				  sbReport . append ((String)ruleReferences [i]). append ( SPACE);
			}


			// Formats the current time down to milliseconds, with the time zone.
			String sNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS z").format(new Date());
			// A null thread leaves NA as the requestor id, and an empty id or user identifier
			// becomes none.
			String requestorID = INFO_NOT_AVAILABLE;
			if (aThread != null)
			{
				requestorID = aThread.getRequestor().getId();
			}
			requestorID = requestorID.equals( "" ) ? "none" : requestorID;
			ClipboardPage reqPage = aThread . getRequestorPage ();
			String userId = reqPage != null ? reqPage . getString ( "pxUserIdentifier" ) : "none";
			userId = userId . equals ( "" ) ? "none" : userId;
			RulesetList rslConfig = ((IAuthorization)aThread.getAuthorization()).getRuleSets();
			// inv - invalidated rule
			String statvalue=  StringUtils.concat(0, sNow, COMMA, requestorID, COMMA, userId, COMMA, description,
					COMMA, aRuleName, COMMA);
			// The row is built in two halves: the first covers TimeStamp through
			// InvalidatedRuleName, this one TopLevelClass through TimeTaken; a time of exactly 0.0
			// is written as NA.
			String restOfstatvalue =  StringUtils.concat(0, aStartingClass, COMMA, rslConfig . toString (), COMMA,
					StringBuilderFactory . exchangeForString ( sbReport ) , COMMA, aruleType, COMMA,
					aTimeTaken != 0.0 ? Double.valueOf(aTimeTaken) : INFO_NOT_AVAILABLE);
			declarativeNetworkLogger.debug(StringUtils.concat(0, statvalue, restOfstatvalue));
		}
		if (oLog.isDebugEnabled ())
		{
			oLog.debug("Done declarativenetwork printStats()");
		}
	}

	public static void addReading(String description, GlobalDeclarativeClass gdcRef, IPRThread aThread,
			String aStartingClass, String aRuleName, String aRuleType, double aTimeTaken) {

		if (oLog.isDebugEnabled ())
		{
			// The trace branch attaches a Throwable so the calling stack is logged along with the
			// message.
			String logMessage = String.format("%s for class '%s' of rule type '%s'", description, aStartingClass, aRuleType);
			if (oLog.isTraceEnabled ()) {
				oLog.trace(logMessage, new Throwable());
			}
			else {
				oLog.debug(logMessage);
			}
		}
		try{
			if (declarativeNetworkLogger.isDebugEnabled ()) {
				printStats(gdcRef, description, aStartingClass, aRuleName, aRuleType, aThread, aTimeTaken);
        	}
		}
		catch (Exception e ){
			oLog.info (e);
		}
	}
}
