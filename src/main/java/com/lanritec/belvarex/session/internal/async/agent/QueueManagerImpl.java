package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IPerfTimer;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRQueueException;
import com.lanritec.belvarex.pub.context.PRQueueIterator;
import com.lanritec.belvarex.pub.context.PRQueueManager;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.NonexistentTableException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.async.agent.IQueueManager;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.belvarex.session.internal.async.BackgroundProcessingStatus;
import com.lanritec.belvarex.session.internal.mgmt.Executable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Implements PRQueueManager and IQueueManager.
 */
public class QueueManagerImpl implements PRQueueManager, IQueueManager
{
	private static final String VERSION = ModuleVersion.register( "$Id: QueueManagerImpl.java 184228 2016-03-29 09:28:58Z SampleDev $" );

	/**
	 * Whether QueueManagerImpl is enabled.
	 */
	public static boolean gEnabled = PREngineProvider.getExec().getSettings()
			.getAsBoolean( "/QueueManager/enabled", true );

	/**
	 * Whether to fall back to the current access group when no access group matches the item class.
	 */
	private static final boolean gUseCurrentAccessGroupIfNoMatch = PREngineProvider.getExec().getSettings()
			.getAsBoolean( "/QueueManager/UseCurrentAccessGroupIfNoMatchForClass", true );

	/**
	 * Whether to enable ORDER BY functionality on queue processing
	 */
	protected static final boolean bUseOrderBy = PREngineProvider.getExec().getSettings()
			.getAsBoolean( "/QueueManager/UseOrderBy", true );

	/**
	 * Whether cleanup for all queue subclasses is enabled.
	 */
	public static boolean gcheckForAllOrphanedItemsEnabled = PREngineProvider.getExec().getSettings()
			.getAsBoolean( "/QueueManager/checkForAllOrphanedItems", false );

	/** For logging. */
	protected static final LogHelper oLog = new LogHelper( QueueManagerImpl.class );

	private static Map<String, Integer> agentQueuesToRetryDelay = getAgentQueueRetryDelayIfAny(
			PREngineProvider.getExec().getSettings().getSetting( "initialization/agents/retryDelayForAgentQueue" ) );

	/**
	 * Parses the setting as a flat comma-separated list of queue-name and delay pairs. For
	 * example, "QueueA,30,QueueB,45" gives {QueueA=30, QueueB=45}. A blank setting returns null,
	 * so callers must treat null as "nothing configured". An odd number of tokens is only logged,
	 * and the result is then an empty map rather than null.
	 */
	public static Map getAgentQueueRetryDelayIfAny( String configValue ) {
		Map agentQueuesMap = null;
		if ( !StringUtils.isBlank( configValue ) ) {
			agentQueuesMap = new HashMap<String, Integer>();
			String[] queueConfig = configValue.split( "," );
			// Pairs are read positionally, so any odd token count would shift every later name
			// onto a delay. The whole setting is rejected instead of guessing where the pairing
			// went wrong.
			if ( (queueConfig.length % 2 == 0) ) {
				for ( int i = 0; i < queueConfig.length; ) {

					// Both reads advance i, so each pass consumes exactly one pair. That is why
					// the loop header has no increment step.
					String queueName = queueConfig[i++];
					int delayInSec = 0;
					String delay = null;
					try {
						// i has already moved past the delay before parsing starts. A non-integer
						// delay therefore skips only its own pair, and the next pass still begins
						// on a queue name. For example, "A,x,B,5" logs the problem with "x" and
						// yields {B=5}.
						delay = queueConfig[i++];
						delayInSec = Integer.parseInt( delay );
					} catch ( NumberFormatException ex ) {
						oLog.info( "Delay: " + delay + ", for agent queue " + queueName + " should be integer" );
						continue;
					}

					// A queue name that appears twice keeps the delay from its last pair, because
					// HashMap.put replaces the earlier value.
					agentQueuesMap.put( queueName, delayInSec );

				}
			} else {
				oLog.info( "Invalid arguments passed to the config: initialization/agents/retryDelayForAgentQueue: "
						+ configValue );
			}
		}
		return agentQueuesMap;
	}

	/**
	 * Returns the retry delay configured for the item's agent queue, or else the item's minimum processing age.
	 */
	static long getRetrydelayForTheQueueItem( Map<String, Integer> agentQueuesToRetryDelay,
			ClipboardPage aLockedItem )
	{
		long age = 0;
		if ( agentQueuesToRetryDelay != null ) {
			String queueName = aLockedItem.getString( "pyAgentName" );
			if ( agentQueuesToRetryDelay.containsKey( queueName ) ) {
				// Auto-unboxing of the Integer value. The key was confirmed present just above,
				// and the parser never stores null values.
				age = agentQueuesToRetryDelay.get( queueName );
			} else {
				age = (long) aLockedItem.getDouble( "pyMinimumAgeForProcessing" );
			}
		} else {
			age = (long) aLockedItem.getDouble( "pyMinimumAgeForProcessing" );
		}

		return age;
	}

	protected IPRThread mThread = null;
	protected EngineDatabase mDB = null;
	/**
	 * To store the node ID -- will be thread's node by default.
	 */
	protected String mNodeId;
	protected String mNodeName;
	/** To store the agent name associated with this manager. */
	protected String mAgentName;
	/** To store the authorization components of the requestor at this manager's creation. */
	protected String mStartingAccessGroup;
	protected String mStartingRoleList;
	protected String mStartingRulesetList;

	@Override
	public String getNodeId()
	{
		return mNodeId;
	}

	public void setNodeId( String mNodeId )
	{
		this.mNodeId = mNodeId;
	}

	/** For reporting queue activity. */
	protected QMReporter mReporter = null;

	/** To store a currently locked item. */
	protected ClipboardPage mLockedItem = null;

	/** Whether an error message has been added to the locked item. */
	protected boolean mHaveSetErrorMessage = false;

	/** To store the original status of a locked item. */
	protected String mLockedItemOriginalStatus = null;

	/** To indicate whether the currently held lock should use the requestor ID instead of node ID */
	protected boolean mUseRequestorId = false;

	/** To store items for deleteDeferred */
	protected Map<String, String> mDeferredDeleteItems = null;

	/** To store items for updateDeferred */
	protected Map<String, String> mDeferredUpdateItems = null;

	/**
	 * Holds a snapshot of the page read by dequeueForUpdate. validateUpdateProperties compares
	 * against it and then clears it, so each snapshot supports exactly one update check.
	 */
	protected final StringMap updatePage = new HashStringMap();

	// ===========================================================================

	public QueueManagerImpl( IPRThread aThread ) throws DatabaseException
	{
		// gather this requestor's node ID
		mNodeId = aThread.getRequestor().getNode().getNodeUniqueID();
		mNodeName = ((IPRNode) aThread.getRequestor().getNode()).getName();

		// mNodeId and mNodeName are captured before this check, so getNodeId still works on a
		// disabled manager. Every other field stays null, and every public operation must test
		// gEnabled first.
		if ( gEnabled == false ) {
			return;
		}

		mThread = aThread;
		mDB = (EngineDatabase) mThread.getDatabase();

		// disable the Queue Manager when the System-Queue- class is not defined
		ClassDefinition instanceClass = PREngineProvider.getData().getClass( "System-Queue-" );
		// Flipping the shared static flag disables queueing for every manager instance in the
		// process, not just this one.
		if ( instanceClass == null ) {
			oLog.warnForced( "System-Queue- class not defined in database. Disabling Queue Manager." );
			gEnabled = false;
			return;
		}

		// The reporter is created only on the fully enabled path. Code that reaches mReporter must
		// already have passed a gEnabled check.
		mReporter = new QMReporter( mThread );
	}

	// ===========================================================================

	@Override
	public String enqueue( ClipboardPage aItemPage ) throws DatabaseException
	{
		// Defaults are security checked, immediate save, new item ID, errors rejected and full
		// stream stored.
		return enqueue( aItemPage, true, false, true, false );
	}

	@Override
	public String enqueueDeferred( ClipboardPage aItemPage ) throws DatabaseException
	{
		return enqueue( aItemPage, true, true, true, false );
	}

	@Override
	public String enqueue( ClipboardPage aItemPage, boolean aWithErrors ) throws DatabaseException
	{
		return enqueue( aItemPage, true, false, true, aWithErrors );
	}

	@Override
	public String enqueue( ClipboardPage aItemPage, boolean aWithErrors, boolean aCheckSecurity )
			throws DatabaseException
	{
		return enqueue( aItemPage, aCheckSecurity, false, true, aWithErrors );
	}

	@Override
	public String enqueueDeferred( ClipboardPage aItemPage, boolean aWithErrors ) throws DatabaseException
	{
		return enqueue( aItemPage, true, true, true, aWithErrors );
	}

	public String enqueue( ClipboardPage aItemPage, boolean aCheckSecurity, boolean aDeferredSave,
			boolean aCreateNewItem, boolean aWithErrors )
			throws DatabaseException
	{
		return enqueue( aItemPage, aCheckSecurity, aDeferredSave, aCreateNewItem, aWithErrors, true );
	}

	/**
	 * 
	 * @param aItemPage
	 * @param aCheckSecurity
	 *            whether to evaluate authorization for the operation in the current access group context
	 * @param aDeferredSave
	 *            whether the save waits until commit
	 * @param aCreateNewItem
	 *            whether a new item ID is generated for the page
	 * @param aWithErrors
	 *            whether a page with messages may be enqueued
	 * @param saveWithBlob
	 *            whether the item is stored with its full stream
	 * @return the item ID
	 * @throws DatabaseException
	 */
	public String enqueue( ClipboardPage aItemPage, boolean aCheckSecurity, boolean aDeferredSave,
			boolean aCreateNewItem, boolean aWithErrors, boolean saveWithBlob )
			throws DatabaseException
	{
		IPerfTimer enqueueTimer = PREngineProvider.getMon().ctorPerfTimer( true );
		try {
			if ( gEnabled == false ) {
				return null;
			}
			// Records whether an authorization context existed before this call. The finally block
			// below pops a context only if this call caused one to be created, leaving a caller's
			// context in place.
			boolean haveExistingContext = ( mThread.retrieveContext() != null );
			// ----- Verify user input ---------------------------------
			if ( aItemPage == null ) {
				throw new InvalidParameterException( "aItemPage", "QueueManager", "enqueue", "cannot be null" );
			}

			// make sure this page is a full-fledged object
			if ( ((ClipboardPageAPI) aItemPage).isShortcut() ) {
				((ClipboardPageAPI) aItemPage).setIsShortcut( false );
			}

			// make sure we are queuing up a valid item
			// and that we specify a valid class and status

			String objClass = aItemPage.getString( "pxObjClass" );
			if ( oLog.isDebugEnabled() ) {
				oLog.debug( "enqueue(): " + objClass );
			}
			// Class and status are validated before the page is modified, so a rejected item
			// leaves the caller's page unchanged.
			checkAgainstSystemQueueClass( objClass );
			checkItemStatus( aItemPage.getString( "pyItemStatus" ) );

			// Pages carrying messages are refused unless aWithErrors is set. repair passes
			// item.hasMessages() here so that a broken item, which carries its error list, can be
			// re-enqueued.
			if ( !aWithErrors && aItemPage.hasMessages() ) {
				//
				// reject item with errors
				throw new BadInputException( aItemPage, "Trying to enqueue an invalid page" );
			}

			// ----- Set data points on the page not specified by the user ---
			Date currentDateTime = new Date();
			// The same timestamp is used for last execution, creation and the minimum processing
			// date below, so all three agree exactly for a fresh item.
			aItemPage.getProperty( "pxLastExecutionDateTime" ).setValue( currentDateTime );
			String id = null;
			if ( aCreateNewItem ) {
				aItemPage.getProperty( "pxCreateDateTime" ).setValue( currentDateTime ); // Creation time
				// The select ID is the unique current time followed by the upper-cased node ID.
				// The item ID is the upper-cased class, a single space, then the select ID. For
				// example, class "System-Queue-X", time 1234 and node "ab" give the select ID
				// "1234AB" and the item ID "SYSTEM-QUEUE-X 1234AB". Other methods recover the
				// class as the text before the first space, so class names must not contain
				// spaces.
				String selectId = StringUtils.concat( 0, Long.toString( mThread.getDateTimeUtils()
						.currentTimeUnique() ), StringUtils.toUpperCase( null, mNodeId ) );
				aItemPage.putString( "pySelectId", selectId );
				id = StringUtils.concat( 0, StringUtils.toUpperCase( null, objClass ), " ", selectId );
				aItemPage.putString( "pyItemId", id );
			} else {
				// the pySelectID and pyItemID were already set
				id = aItemPage.getString( "pyItemId" );

				// forget any item this manager currently has locked
				abandonLock( false );
			}

			ClipboardPage details = null;
			// Lightweight items carry no recurrence details, so details stays null. The
			// short-circuit && in the next test keeps that null from ever being dereferenced.
			if ( saveWithBlob ) {
				details = aItemPage.getPage( ".pyRecurrenceDetails" );
			}
			// see if this page wants to be requeued at specific times
			if ( saveWithBlob && details.getIfPresent( ".pyPattern" ) != null ) {
				// A recurring item's first eligible time comes from its pattern rather than from
				// pyMinimumAgeForProcessing.
				ExecutionPattern ep = ExecutionPattern.getInstance( mThread.getRequestor().getLocale(), details );
				aItemPage.getProperty( "pyMinimumDateTimeForProcessing" )
						.setValue( ep.getNextExecutionTime( mThread ).getTime() );
			} else {
				setMinimumProcessingDateFieldForNonRecurringItems( aItemPage, aCreateNewItem, currentDateTime );
			}

			// see if any default properties are specified; if not, go ahead
			// and set them to default values
			if ( aItemPage.getString( "pyRetainOnFailure" ).length() == 0 ) {
				aItemPage.getProperty( "pyRetainOnFailure" ).setValue( "true" );
			}
			if ( aItemPage.getString( "pyRetainOnSuccess" ).length() == 0 ) {
				aItemPage.getProperty( "pyRetainOnSuccess" ).setValue( "false" );
			}
			if ( aItemPage.getString( "pyMaxAttempts" ).length() == 0 ) {
				aItemPage.getProperty( "pyMaxAttempts" ).setValue( 1 );
			}
			if ( aItemPage.getString( "pyPriority" ).length() == 0 ) {
				aItemPage.getProperty( "pyPriority" ).setValue( 0 );
			}

			// set the properties that should not be explicitly specified by the user
			aItemPage.putString( "pyAttempts", "0" );
			aItemPage.putString( "pxProcessingNodeId", "" );
			updateLastProcessingProperties( aItemPage );
			// clean up any problem information carried over from another
			// queueing operation

			aItemPage.remove( ".pxErrorList" );
			aItemPage.remove( ".pxQueueErrorDetails" );
			aItemPage.remove( ".pxInsName" );
			aItemPage.remove( ".pzInsKey" );

			// set whether to use requestor values or not, only when pyAgentName is specified
			if ( aItemPage.getStringIfPresent( ".pyAgentName" ) != null
					&& aItemPage.containsKey( "pyUseApplications" ) == false ) {
				IAuthorization auth = null;
				// Application-based requestors record an access group. Other requestors snapshot
				// the operator and organization pages instead. If neither source is usable, the
				// item is marked to bypass authorization.
				if ( mThread.getThreadPage().getString( "pxCurrentApplication" ).trim().length() > 0 ) {
					aItemPage.putString( "pyUseApplications", "true" );
					// With an existing context, and the fallback setting on, the access group is
					// resolved for the item class. An empty or "(none)" result falls back to the
					// requestor's current access group.
					if ( haveExistingContext
							&& gUseCurrentAccessGroupIfNoMatch ) // If we have an existing context, then just use
																	// it.
					{
						auth = (IAuthorization) mThread.getAuthorization();
						String agToUse = auth.determineAccessGroupToUse( mThread.getPublicAPI(), objClass );
						if ( (agToUse.length() == 0) || agToUse.equals( "(none)" ) ) {
							// no access group was determined; fall back to the
							// current access group
							agToUse = mThread.getThreadPage().getString( "pxCurrentAccessGroup" );
						}

						if ( agToUse.length() > 0 ) {
							aItemPage.putString( "pyAccessGroup", agToUse );
						} else {
							aItemPage.putString( "pyBypassAuthorization", "true" );
						}
					}

					else {
						auth = (IAuthorization) mThread.getAuthorization();
						// Without an existing context, the first access group that lists the class
						// is used. A null or empty list means the item runs with authorization
						// bypassed.
						List<String> accessGroups = auth.getAccessGroupsForClass( objClass );
						if ( (accessGroups != null) && (accessGroups.size() > 0) ) {
							aItemPage.putString( "pyAccessGroup", accessGroups.get( 0 ) );
						} else {
							aItemPage.putString( "pyBypassAuthorization", "true" );
						}
					}
				} else {
					aItemPage.putString( "pyUseApplications", "false" );
					if ( mThread.pageExists( "OperatorID" ) && mThread.pageExists( "Org" )
							&& mThread.pageExists( "OrgDivision" ) ) {
						// drop preferences and toolbar settings before copying the operator page
						if ( saveWithBlob ) {
							// The preference and toolbar pages are removed from the live
							// OperatorID page itself before it is stored on the item, which keeps
							// the queued copy smaller.
							ClipboardPage operatorPage = mThread.getPage( "OperatorID" );
							operatorPage.remove( ".pyPreferences" );
							operatorPage.remove( ".pyToolBarSettings" );
							ClipboardPage orgPage = mThread.getPage( "Org" );
							ClipboardPage orgDivisionPage = mThread.getPage( "OrgDivision" );
							aItemPage.putPage( ".pxOperatorPage", operatorPage );
							aItemPage.putPage( ".pxOrgPage", orgPage );
							aItemPage.putPage( ".pxOrgDivisionPage", orgDivisionPage );
						}
					} else {
						aItemPage.putString( "pyBypassAuthorization", "true" );
					}
				}

				// Each requestor organization field is copied only if present, so absent fields
				// leave no empty pzRequestorInfo entries.
				if ( saveWithBlob ) {
					// copy requestor info
					String pxOrganization = mThread.getPage( "pxRequestor" ).getStringIfPresent( ".pxOrganization" );
					if ( pxOrganization != null ) {
						aItemPage.putString( ".pzRequestorInfo.pxOrganization", pxOrganization );
					}
					String pxOrgDivision = mThread.getPage( "pxRequestor" ).getStringIfPresent( ".pxOrgDivision" );
					if ( pxOrgDivision != null ) {
						aItemPage.putString( ".pzRequestorInfo.pxOrgDivision", pxOrgDivision );
					}
					String pxOrgUnit = mThread.getPage( "pxRequestor" ).getStringIfPresent( ".pxOrgUnit" );
					if ( pxOrgUnit != null ) {
						aItemPage.putString( ".pzRequestorInfo.pxOrgUnit", pxOrgUnit );
					}
					String pxWorkGroup = mThread.getPage( "pxRequestor" ).getStringIfPresent( ".pxWorkGroup" );
					if ( pxWorkGroup != null ) {
						aItemPage.putString( ".pzRequestorInfo.pxWorkGroup", pxWorkGroup );
					}
				}
			}

			// see if there are any duplicates in the queue, if so, we will not save the
			// queue page
			if ( aItemPage.getString( "pyDuplicateProperty" ).length() > 0 ) {
				if ( oLog.isDebugEnabled() ) {
					oLog.debug( "enqueue(): Checking for duplicates:\n" + aItemPage.getXML() );
				}
				String propToCheck = aItemPage.getString( "pyDuplicateProperty" );
				StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
				StringMap opts = smFactory.acquire();
				// The scan browses items without removing them, so checking for duplicates never
				// consumes queue entries.
				opts.putString( "Remove", "false" );
				// Items created after this moment belong to later enqueues and are not considered
				// earlier duplicates.
				Date start = new Date();
				PRQueueIterator iter = iterator( aItemPage.getClassName(),
						aItemPage.getStringIfPresent( "pyAgentName" ), opts );
				// we don't need options anymore
				smFactory.release( opts );

				// look for duplicates, which are items created before this one
				// that have the same value in the property named by pyDuplicateProperty

				ClipboardPage item = null;
				// Browses without locking and with security checks. The final flag widens the
				// window to items scheduled up to 100 years ahead, so future-dated duplicates are
				// also found.
				while ( (item = ((QueueIteratorImpl) iter).next( false, true, true )) != null ) {
					// The scan stops at the first item created after the check started, which
					// assumes items arrive in creation order.
					if ( start.before( item.getDate( "pxCreateDateTime" ) ) ) {
						// stop at items created after this check started
						break;
					}

					if ( item.getString( propToCheck ).equals( aItemPage.getString( propToCheck ) ) ) {
						if ( oLog.isDebugEnabled() ) {
							oLog.debug( "enqueue(): Duplicate item found where " + propToCheck + " = "
									+ aItemPage.getString( propToCheck ) + ":\n" + item.getXML() );
						}
						// A duplicate returns the existing item's ID and saves nothing. The caller
						// cannot tell this case apart from a fresh enqueue.
						return item.getString( "pyItemId" );
					}
				}
			}
			if ( oLog.isDebugEnabled() ) {
				oLog.debug( "enqueue(): Saving new item:\n" + aItemPage.getXML() );
			}
			if ( QMReporter.enabled( mThread ) ) {
				mReporter.log( mThread, "enqueue", "successfully enqueued", aItemPage );
			}
			try {
				// and finally, save it
				if ( aDeferredSave ) {
					mDB.saveDeferred( aItemPage, aCreateNewItem, aCheckSecurity, aWithErrors );
				} else {
					mDB.save( aItemPage, aCreateNewItem, aCheckSecurity, aWithErrors );
				}
			} finally {
				// Pops only a context that the save created during this call, and only when
				// security was checked.
				if ( aCheckSecurity && !haveExistingContext && mThread.retrieveContext() != null ) {
					mThread.retrieveContext().pop();
				}
			}
			return id;
		} finally {
			enqueueTimer.stop();
		}
	}

	/**
	 * Sets the minimum processing date of an item without a recurrence pattern.
	 * 
	 * @param queueItemPage
	 * @param aCreateNewItem
	 *            whether the item is being enqueued for the first time
	 * @param currentDateTime
	 */
	void setMinimumProcessingDateFieldForNonRecurringItems( ClipboardPage queueItemPage, boolean aCreateNewItem,
			Date currentDateTime )
	{

		/*
		 * A fresh item that already carries pyMinimumDateTimeForProcessing keeps it and gets pyMinimumAgeForProcessing set to -1;
		 * otherwise the minimum processing date is derived from the minimum age.
		 */
		if ( queueItemPage.getIfPresent( "pyMinimumDateTimeForProcessing" ) != null && aCreateNewItem ) {
			queueItemPage.putString( "pyMinimumAgeForProcessing", "-1" );
		} else { // the queue-item is re-queued
			// Otherwise the date is now plus the age in milliseconds, with negative ages treated
			// as zero. For example, an age of 60000 with now at T gives T+60000, one minute later.
			long age = (long) queueItemPage.getDouble( "pyMinimumAgeForProcessing" ); // get the minimum age
			if ( age < 0 ) {
				age = 0; // if negative, treat it as immediate execution
			}
			queueItemPage.getProperty( "pyMinimumDateTimeForProcessing" ).setValue(
					new Date( currentDateTime.getTime() + age ) ); // add age to the current time
		}
	}

	// ===========================================================================

	@Override
	public ClipboardPage dequeue( String aItemId )
	{
		return dequeue( aItemId, null );
	}

	@Override
	public ClipboardPage dequeue( String aItemId, StringMap aOptions )
	{
		return dequeue( aItemId, aOptions, true );
	}

	/**
	 * 
	 * @param aItemId
	 * @param aOptions
	 * @param aCheckSecurity
	 *            whether to evaluate authorization for the operation in the current access group context
	 * @return the dequeued item
	 */
	public ClipboardPage dequeue( String aItemId, StringMap aOptions, boolean aCheckSecurity )
	{
		return dequeue( aItemId, aOptions, aCheckSecurity, false );
	}

	@Override
	public ClipboardPage dequeue( String aItemId, StringMap aOptions, boolean aCheckSecurity,
			boolean aBypassReservation )
	{
		return dequeue( aItemId, aOptions, aCheckSecurity, aBypassReservation, true );
	}

	/**
	 * 
	 * @param aItemId
	 * @param aOptions
	 * @param aCheckSecurity
	 *            whether to evaluate authorization for the operation in the current access group context
	 * @param aBypassReservation
	 *            whether an item already in Now-Processing may be reserved
	 * @param hasBlob
	 *            whether the item is stored with its full stream
	 * @return the dequeued item
	 */
	public ClipboardPage dequeue( String aItemId, StringMap aOptions, boolean aCheckSecurity,
			boolean aBypassReservation, boolean hasBlob )
	{
		if ( gEnabled == false ) {
			return null; // do nothing
		}

		if ( aItemId == null ) {
			throw new InvalidParameterException( "aItemId", "PRQueueManager", "dequeue", "Cannot be null" );
		}

		// In a multi-tenant system, a requestor in the shared tenant passes this flag to
		// executeRDB so the statements below are run in that shared context.
		boolean isMTAndInSharedContext = PREngineProvider.getData().isMultiTenantEnvironment()
				&& mThread.getRequestor().getTenantName()
						.equals( TenantIdentifier.oDefaultShared.getTenantName() );
		boolean haveExistingContext = ( mThread.retrieveContext() != null );
		try {
			// ----- Verify user input ---------------------------------
			if ( oLog.isDebugEnabled() ) {
				oLog.debug( "dequeue(): " + aItemId + " " + aOptions );
			}
			if ( QMReporter.enabled( mThread ) ) {
				mReporter.log( mThread, "dequeue", "Attempting to dequeue: " + aItemId, null );
			}

			// Option defaults are UpdateStats true, Remove, Delete and Lock false, and Deferred
			// false. A null options map means all defaults.
			boolean updateStats = (aOptions == null || !aOptions.containsKey( "UpdateStats" ))
					? true
					: StringUtils.interpretBoolean( aOptions.getString( "UpdateStats" ) );
			boolean remove = (aOptions == null || !aOptions.containsKey( "Remove" ))
					? false
							: StringUtils.interpretBoolean( aOptions.getString( "Remove" ) );
			boolean delete = (aOptions == null || !aOptions.containsKey( "Delete" ))
					? false
							: StringUtils.interpretBoolean( aOptions.getString( "Delete" ) );
			boolean lock = (aOptions == null || !aOptions.containsKey( "Lock" ))
					? false
							: StringUtils.interpretBoolean( aOptions.getString( "Lock" ) );

			// check for other options that are not supported or implemented yet
			if ( !hasBlob && (lock == true || delete == true) ) {
				throw new UnsupportedOperationException(
						"Options other than PRQueueManager.OPTION_REMOVE are not supported for blobless agents" );
			} else {
				// Remove cannot be combined with Lock or with Delete, because the row would be
				// gone before the lock or delete could apply.
				if ( ((lock == true) && (remove == true)) || ((remove == true) && (delete == true)) ) {
					throw new InvalidParameterException(
							"Cannot specify combinations of removal and locking or removal and deletion for a queue item: "
									+ aItemId );

				} // end lock/remove check
			} // end unsupported options check

			// if we already have an item locked, go ahead and return null
			if ( (lock == true) && (mLockedItem != null) ) {
				return null;
			}

			ClipboardPage returnPage = ClipboardPageFactory.acquire();
			ClipboardPage results = mThread.createPage( "Code-Pega-List", "" );
			results.putString( "pyMaxRecords", "1" );
			// The class is taken from the item-ID prefix before the first space. An ID without a
			// space makes indexOf return -1 and substring throw.
			String objClass = aItemId.substring( 0, aItemId.indexOf( ' ' ) );
			ClipboardPage page = mThread.createPage( objClass, "pxQueuePage", true );

			page.putString( "pyItemId", aItemId );

			Date currentDateTime = new Date();
			try {
				// Any mutating option first reserves the row with a conditional update, which
				// stamps this node, the time and Now-Processing.
				if ( (lock == true) || (remove == true) || (delete == true) ) {
					page.putString( "pxProcessingNodeId", mNodeId );
					page.getProperty( "pxLastExecutionDateTime" ).setValue( currentDateTime );

					if ( oLog.isDebugEnabled() ) {
						oLog.debug( "dequeue(): Trying to reserve " + aItemId );
					}

					StringBuilder reserveSpecificStmt = StringBuilderFactory.acquire();
					reserveSpecificStmt.append( "update {Class:" ).append( objClass ).append( "} set " )
							.append( "pxProcessingNodeId" ).append( " = {" ).append( "pxQueuePage" )
							.append( "." )
							.append(
									"pxProcessingNodeId" )
							.append( "}, " )
							.append( "pxLastExecutionDateTime" ).append( " = {" ).append( "pxQueuePage" )
							.append( "." ).append( "pxLastExecutionDateTime" ).append( " DateTime}, " )
							.append( "pyItemStatus" ).append( " = 'Now-Processing' where " )
							.append( "pyItemId" ).append( " = {" ).append( "pxQueuePage" ).append( "." )
							.append( "pyItemId" ).append( "}" );

					// Without the bypass, an item already in Now-Processing updates no rows. This
					// is what keeps two requestors from reserving the same item. The bypass lets a
					// caller take over an item that is stuck in that status.
					if ( aBypassReservation == false ) {
						reserveSpecificStmt.append( " and " )
								.append( "pyItemStatus" ).append( " != 'Now-Processing'" );
					}

					int rowsAffected = mDB.executeRDB( StringBuilderFactory.exchangeForString( reserveSpecificStmt ),
							results,
							false, isMTAndInSharedContext );

					// Zero rows means the item is missing or already reserved. The lock-specific
					// exception type lets deleteDeferred tell this case apart from other queue
					// failures.
					if ( rowsAffected < 1 ) {
						if ( QMReporter.enabled( mThread ) ) {
							mReporter.log( mThread, "dequeue", "failed: InstanceNotFound", null );
						}
						throw new PRQueueLockException( "InstanceNotFound\tQueue\t" + objClass + "\t" + aItemId );
					}
				} // end lock/remove

				// If requested only delete
				if ( delete ) {
					boolean deferred = (aOptions == null || !aOptions.containsKey( "Deferred" ))
							? false
							: StringUtils.interpretBoolean( aOptions.getString( "Deferred" ) );
					delete( aItemId, deferred );
					return null;
				}

				if ( oLog.isDebugEnabled() ) {
					oLog.debug( "dequeue(): Selecting stream for " + aItemId );
				}

				StringBuilder selectSpecificStmt = StringBuilderFactory.acquire( 256 );
				// Full items are rebuilt from their stream. Blobless items are read through the
				// class's column-based select clause, which needs pyObjClass on the results page.
				if ( hasBlob ) {
					selectSpecificStmt.append( "select pzPVStream as \"pzPVStream\" from {Class:" ).append( objClass )
							.append(
									"} where " )
							.append( "pyItemId" ).append( " = {" ).append( "pxQueuePage" ).append( "." )
							.append( "pyItemId" ).append( "}" );
				} else {
					results.putString( "pyObjClass", objClass );
					ClassSQL sql = PREngineProvider.getData().getClassMap().getSQL( objClass, mDB.getThread() );
					String openStmnt = sql.getOpenSelectClause();
					selectSpecificStmt.append( openStmnt ).append( " from {Class:" ).append( objClass ).append( "} where " )
							.append( "pyItemId" ).append( " = {" ).append( "pxQueuePage" ).append( "." )
							.append( "pyItemId" ).append( "}" );
				}

				int rowsAffected = mDB.executeRDB( StringBuilderFactory.exchangeForString( selectSpecificStmt ), results,
						false, isMTAndInSharedContext );

				// Reaching zero rows after a successful reservation means the row disappeared in
				// between.
				if ( rowsAffected < 1 ) {
					if ( QMReporter.enabled( mThread ) ) {
						mReporter.log( mThread, "dequeue", "failed: InstanceNotFound after reservation", null );
					}
					throw new PRQueueException( "InstanceNotFound\tQueue\t" + objClass + "\t" + aItemId );
				}

				returnPage.replace( results.getPage( ".pxResults(1)" ) );

				// Authorization is checked after reading, because it is evaluated against the
				// item's actual class and content. A refusal leaves any reservation made above in
				// place in the database.
				if ( aCheckSecurity ) {
					boolean authorizedToOpen = ((IAuthorization) mThread.getAuthorization()).haveAccessWithFrame(
							null, returnPage
									.getClassName(),
							0, returnPage );
					if ( !authorizedToOpen ) {
						AuthorizationException ex = AuthorizationException.createCannotOpenException( aItemId );
						oLog.info( "You are not authorized to open instance " + aItemId + " of class "
								+ returnPage.getClassName(), ex );
						throw ex;
					}
				}

				// The pre-reservation status is kept so that a later update or deferred delete can
				// restore it.
				String oldStatus = returnPage.getString( "pyItemStatus" );

				if ( (remove == true) || (lock == true) ) {
					returnPage.putString( "pxProcessingNodeId", mNodeId );
					returnPage.getProperty( "pxLastExecutionDateTime" ).setValue( currentDateTime );
					returnPage.putString( "pyItemStatus", "Now-Processing" );
					updateLastProcessingProperties( returnPage );
				}

				if ( remove == true ) {
					if ( oLog.isDebugEnabled() ) {
						oLog.debug( "dequeue(): Removing from queue " + aItemId );
					}
					// A failed delete after the reservation is reported as a lost lock.
					if ( mDB.delete( returnPage, aCheckSecurity ) == false ) {
						if ( QMReporter.enabled( mThread ) ) {
							mReporter.log( mThread, "dequeue", "failed: Lock lost, cannot remove item", null );
						}
						throw new PRQueueException( "Database-LockFailure-LockLost" + "\t" + aItemId );
					}
				}
				//
				// notice we only allow locking if it's not already been done
				//
				if ( lock == true ) {
					if ( oLog.isDebugEnabled() ) {
						oLog.debug( "dequeue(): Storing locked item in requestor " + aItemId );
					}
					mLockedItem = returnPage;
					mLockedItemOriginalStatus = oldStatus;
				}

				// update the number of attempts on the item
				int curAttempts = returnPage.getInteger( "pyAttempts" );
				// Each dequeue counts one attempt, for example 2 becomes 3. A recurring item whose
				// last run succeeded restarts at 1, so retry limits count failures within one
				// occurrence rather than across its whole life.
				returnPage.getProperty( "pyAttempts" ).setValue( ++curAttempts );
				if ( returnPage.getBoolean( ".pyRequeueOnSuccess" )
						&& returnPage.getBoolean( ".pzLastRunSuccessful" ) ) {
					returnPage.getProperty( "pyAttempts" ).setValue( 1 ); // Requeue....then reset
																				// attempts counter
				}

				// Store update only if we have already locked
				if ( updateStats && (lock == true) ) {
					update( aCheckSecurity, false );
				}

				// Pages returned without a held lock are marked as shortcuts, which distinguishes
				// them from full item pages elsewhere in this class.
				if ( remove || (lock == false) ) {
					// ensure the page is shortcut since we won't lock it
					((ClipboardPageAPI) returnPage).setIsShortcut( true );
				}
				if ( QMReporter.enabled( mThread ) ) {
					mReporter.log( mThread, "dequeue", "successfully dequeued item", returnPage );
				}
				return returnPage;

			} catch ( DatabaseException dbEx ) {
				throw new PRQueueException( "Unable to dequeue specific item: " + aItemId, dbEx );
			}
			finally {
				// The parameter page is removed on every path, so a later call on this thread does
				// not find a stale pxQueuePage.
				mThread.removePage( "pxQueuePage" );
			}
		} finally {
			if ( aCheckSecurity && !haveExistingContext && mThread.retrieveContext() != null ) {
				mThread.retrieveContext().pop();
			}
		}

	}

	@Override
	public ClipboardPage dequeueLightWeight( String aItemId, StringMap aOptions, boolean aCheckSecurity,
			boolean aBypassReservation )
	{
		return dequeue( aItemId, aOptions, aCheckSecurity, aBypassReservation, false );
	}

	/**
	 * Stamps the page with this node and, for agents, the agent name as the last updater.
	 * 
	 * @param returnPage
	 */
	protected void updateLastProcessingProperties( ClipboardPage returnPage )
	{
		returnPage.putString( "pxUpdateSystemID", mNodeId );
		returnPage.putString( "pxUpdateSystemNode", mNodeName );
		// Agent name is written only for agent requestors that have a non-empty recorded name, so
		// a non-agent update never blanks an earlier pxUpdateAgentName.
		if ( mThread.getRequestor().isAgent() ) {
			//
			// only overwrite the agent name if it's an agent and we got a name only
			//
			if ( mAgentName != null && mAgentName.length() > 0 ) {
				returnPage.putString( "pxUpdateAgentName", mAgentName );
			}
		}
	}

	/**
	 * Records the agent name associated with this manager.
	 */
	void recordAgentName( String aName )
	{
		mAgentName = aName;
	}

	/**
	 * Record auth info to support storage of context info during addErrorMessage reporting.
	 */
	void recordStartingAuthInfo()
	{
		// Snapshots the authorization at manager start so error details can show both the starting
		// and current contexts.
		IAuthorization auth = (IAuthorization) mThread.getAuthorization();
		mStartingAccessGroup = auth.getCurrentAccessGroup();
		mStartingRoleList = auth.getRoles().toString();
		mStartingRulesetList = auth.getRuleSets().toString();
	}

	@Override
	public void addErrorMessage( String aMessage )
	{
		addErrorMessage( aMessage, null );
	}

	@Override
	public void addErrorMessage( String aMessage, Throwable t )
	{
		// Messages attach only to a locked item. Without one, the call does nothing.
		if ( mLockedItem == null ) {
			return;
		}

		if ( aMessage == null ) {
			aMessage = "error message not specified";
		}

		// add message to Message property
		mLockedItem.getProperty( "pxErrorList" ).add( aMessage );

		// get the error page
		ClipboardPage errorPage = mLockedItem.getPage( ".pxQueueErrorDetails(<append>)" );
		errorPage.getProperty( "pxErrorDateTime" ).setValue( new Date() );
		errorPage.putString( "pxErrorMessage", aMessage );

		// now go ahead and set stack trace
		if ( t != null ) {
			errorPage.putString( "pxStackTrace", StackTrace.getStackTrace( t ) );
		}
		// set attempt #
		if ( mLockedItem != null ) {
			errorPage.putString( "pyAttempt", mLockedItem.getString( "pyAttempts" ) );
		}
		// add context information
		errorPage.putString( ".pxContextDetails.pxNodeName", mNodeName );
		errorPage.putString( ".pxContextDetails.pxNodeId", mNodeId );
		errorPage.putString( ".pxContextDetails.pxRequestorId",
				mThread.getRequestor().getDiagID() );
		if ( mAgentName != null ) {
			errorPage.putString( ".pxContextDetails.pxAgentName", mAgentName );
		}

		List tl = mThread.getRequestor().getTraceList();
		if ( tl != null ) {
			errorPage.putString( "pxTraceList", tl.toString() );
		}
		// add context authorization info

		IAuthorization auth = (IAuthorization) mThread.getAuthorization();

		// Empty snapshot values are stored as "(none)" so an empty entry is distinguishable from
		// one that was never recorded.
		if ( mStartingAccessGroup != null ) {
			errorPage.putString( ".pxAuthDetails.pxStartingAccessGroup",
					mStartingAccessGroup.length() > 0 ? mStartingAccessGroup : "(none)" );
		}
		if ( mStartingRulesetList != null ) {
			errorPage.putString( ".pxAuthDetails.pxStartingRulesetList",
					mStartingRulesetList.length() > 0 ? mStartingRulesetList : "(none)" );
		}
		if ( mStartingRoleList != null ) {
			errorPage.putString( ".pxAuthDetails.pxStartingRoleList",
					mStartingRoleList.length() > 0 ? mStartingRoleList : "(none)" );
		}

		if ( auth != null ) {
			errorPage.putString( ".pxAuthDetails.pxCurrentAccessGroup", auth.getCurrentAccessGroup() );
			errorPage.putString( ".pxAuthDetails.pxCurrentRulesetList", auth.getRuleSets().toString() );
			errorPage.putString( ".pxAuthDetails.pxCurrentRoleList", auth.getRoles().toString() );
		}

		// remember that we have set an error message
		mHaveSetErrorMessage = true;
	}

	@Override
	public void commit() throws DatabaseException
	{
		commit( false );
	}

	public void commit( boolean aCheckSecurity ) throws DatabaseException
	{
		if ( gEnabled == false ) {
			return; // do nothing
		}

		// Without a locked item, commit only clears the deferred maps and the error flag.
		if ( mLockedItem != null ) {
			if ( oLog.isDebugEnabled() ) {
				oLog.debug( "commit(): Have locked item = " + (mLockedItem != null) );
			}

			if ( QMReporter.enabled( mThread ) ) {
				mReporter.log( mThread, "commit", "attempting to commit item", mLockedItem );
			}

			// This is evaluated before pzSuccessfulRuns is incremented, because isThisLastRun
			// itself adds one for the run being committed.
			boolean endRecur = isThisLastRun( mLockedItem );

			// increment # of successful runs
			int curRuns = mLockedItem.getInteger( "pzSuccessfulRuns" );
			mLockedItem.getProperty( "pzSuccessfulRuns" ).setValue( ++curRuns );
			mLockedItem.getProperty( ".pzLastRunSuccessful" ).setValue( true );

			// requeue if requested and more runs remain
			if ( (mLockedItem.getBoolean( "pyRequeueOnSuccess" ) == true) && (endRecur == false) ) {
				requeueLockedItem( aCheckSecurity, true, true );
			} else {
				// don't requeue or no more runs to do
				boolean retain = mLockedItem.getBoolean( "pyRetainOnSuccess" );
				if ( retain == true ) {
					mLockedItem.putString( "pyItemStatus", "Success" );
					mLockedItem.putString( "pxProcessingNodeId", "" );
					if ( oLog.isDebugEnabled() ) {
						oLog.debug( "commit(): Retaining item with new status of Success: "
								+ mLockedItem.getString( "pyItemId" ) );
					}
					if ( QMReporter.enabled( mThread ) ) {
						mReporter.log( mThread, "commit", "retaining item with new status of Success", mLockedItem );
					}

					// If the security-checked save fails, the problem is recorded on the item and
					// the save is retried without the check, so a committed item is never left in
					// Now-Processing.
					try {
						update( aCheckSecurity );
					} catch ( DatabaseException ex ) {
						noteAuthorizationProblem( "commit", "update item", ex );
						// retry the update without the security check
						update( false );
					}
				} else {
					// don't retain
					if ( oLog.isDebugEnabled() ) {
						oLog.debug( "commit(): Deleting item from queue: " + mLockedItem.getString( "pyItemId" ) );
					}
					if ( QMReporter.enabled( mThread ) ) {
						mReporter.log( mThread, "commit", "deleting item after commit", mLockedItem );
					}

					try {
						delete( aCheckSecurity );
					} catch ( DatabaseException ex ) {
						noteAuthorizationProblem( "commit", "delete item", ex );
						// retry the delete without the security check
						delete( false );
					}
				}
			}

			// forget about our current locked item
			mLockedItem = null;
			mLockedItemOriginalStatus = null;
			mHaveSetErrorMessage = false;
		}

		// The deferred operations have become part of the committed work, so nothing is left to
		// undo at rollback.
		mDeferredDeleteItems = null;
		mDeferredUpdateItems = null;
		mHaveSetErrorMessage = false;
	}

	/**
	 * Returns whether the current run of the item is its last one.
	 * 
	 * @param aItemPage
	 * @return true if the item is not requeued after this run
	 */
	public boolean isThisLastRun( ClipboardPage aItemPage )
	{
		// Returns true for any non-recurring item. A recurring item ends only when its pattern's
		// end date or end count has been reached. A pattern with no end criteria never ends.
		boolean endRecur = false;
		// check for scheduled recurrences and update details as needed
		if ( aItemPage.getBoolean( "pyRequeueOnSuccess" ) == true ) {
			// Find pattern and check end criteria.
			ClipboardPage details = aItemPage.getPage( ".pyRecurrenceDetails" );
			if ( details.getIfPresent( ".pyPattern" ) != null ) {
				ExecutionPattern ep = ExecutionPattern.getInstance( mThread.getRequestor().getLocale(), details );
				// The pattern is advanced past the current run so that the test looks at the
				// following occurrence.
				ep.noteExecution(); // We want the next run indicated, not this one.
				Date nextRun = ep.getNextExecutionTime( mThread ).getTime();

				if ( details.getBoolean( ".pyUseEndDate" ) == true ) {
					if ( (details.getString( ".pyEndDate" ).equals( "" ) == false) ) {
						Date endDate = details.getDate( ".pyEndDate" );
						// keep position of nextRun within day for date-only comparison
						endDate.setHours( nextRun.getHours() );
						endDate.setMinutes( nextRun.getMinutes() );
						endDate.setSeconds( nextRun.getSeconds() );

						if ( nextRun.after( endDate ) ) {
							endRecur = true;
						}
					} else if ( (details.getString( ".pyEndCount" ).equals( "" ) == false) ) {
						int endCount = details.getInteger( ".pyEndCount" );

						// Add one for the current run that was successful
						if ( endCount <= (aItemPage.getInteger( "pzSuccessfulRuns" ) + 1) ) {
							endRecur = true;
						}
					}
				} // end if using end criteria
			} // end if pattern
		} else // Don't requeue and no more runs to do.
		{
			endRecur = true;
		}// end if requeue
		return endRecur;
	}// end isThisLastRun

	// ===========================================================================

	private void requeueLockedItem( boolean aCheckSecurity, boolean aNoteExecution,
			boolean aIsCommit )
			throws DatabaseException
	{
		// requeue for recurrence if needed
		ClipboardPage details = mLockedItem.getPage( ".pyRecurrenceDetails" );
		// Only commits follow the recurrence pattern. Rollbacks, and recurring commits without a
		// pattern, use the retry delay or the minimum age instead.
		if ( (details.getIfPresent( ".pyPattern" ) != null) && aIsCommit ) {
			ExecutionPattern ep = ExecutionPattern.getInstance( mThread.getRequestor().getLocale(), details );
			if ( aNoteExecution ) {
				ep.noteExecution(); // Keep track of executions
			}
			mLockedItem.getProperty( "pyMinimumDateTimeForProcessing" ).setValue(
					ep.getNextExecutionTime( mThread ).getTime() );
		}

		else {
			// The configured per-queue delay, or else the item's minimum age, is added to the
			// current time in milliseconds. A negative value, such as the -1 set for items with
			// explicit dates, leaves the existing processing date unchanged.
			long age = getRetrydelayForTheQueueItem( agentQueuesToRetryDelay, mLockedItem );
			if ( age >= 0 ) {
				// add age to the current time
				mLockedItem.getProperty( "pyMinimumDateTimeForProcessing" ).setValue( new Date( new Date().getTime()
						+ age ) );
			}

			mLockedItem.putString( "pyItemStatus", "Scheduled" );
			mLockedItem.putString( "pxProcessingNodeId",
					"" );
		}

		// The status and node ID are set on every path, so the requeued item is eligible again and
		// no longer shows as reserved.
		mLockedItem.putString( "pyItemStatus", "Scheduled" );
		mLockedItem.putString( "pxProcessingNodeId", "" );
		if ( oLog.isDebugEnabled() ) {
			oLog.debug( "commit(): Requeueing item for execution at "
					+ mLockedItem.getDate( "pyMinimumDateTimeForProcessing" ).toString() + ": "
					+ mLockedItem.getString( "pyItemId" ) );
		}
		if ( QMReporter.enabled( mThread ) ) {
			mReporter.log( mThread, "commit", "requeueing item for execution at "
					+ mLockedItem.getDate( "pyMinimumDateTimeForProcessing" ).toString(),
					mLockedItem );
		}
		// Same fallback as commit: a failed secured save is noted, then retried without the
		// security check.
		try {
			update( aCheckSecurity );
		} catch ( DatabaseException ex ) {
			noteAuthorizationProblem( "requeueLockedItem", "update item", ex );
			// retry the update without the security check
			update( false );
		}
	}

	// ===========================================================================
	private boolean delete( boolean aCheckSecurity ) throws DatabaseException
	{
		if ( QMReporter.enabled( mThread ) ) {
			mReporter.log( mThread, "delete", "deleting item from queue", mLockedItem );
		}

		// Operates on mLockedItem and does not clear it. Callers such as commit clear the lock
		// afterwards.
		boolean haveExistingContext = ( mThread.retrieveContext() != null );
		try {
			return mDB.delete( mLockedItem, aCheckSecurity );
		} finally {
			if ( aCheckSecurity && !haveExistingContext && mThread.retrieveContext() != null ) {
				mThread.retrieveContext().pop();
			}
		}
	}

	// ===========================================================================

	@Override
	public void rollback() throws DatabaseException
	{
		rollback( null );
	}

	@Override
	public void rollback( String aReason ) throws DatabaseException
	{
		rollback( aReason, false );
	}

	/**
	 * Performs a requeue or removal of the currently locked item.
	 * 
	 * @param aReason
	 *            A reason for the rollback. A null value means that, unless an error message was already added, a reason is taken from
	 *            the current step status or generated from a stack trace.
	 * @param aCheckSecurity
	 *            whether to evaluate authorization for the operation in the current access group context
	 * @throws DatabaseException
	 */
	public void rollback( String aReason, boolean aCheckSecurity ) throws DatabaseException
	{
		if ( gEnabled == false ) {
			return; // do nothing
		}

		if ( mLockedItem != null ) {
			if ( oLog.isDebugEnabled() ) {
				oLog.debug( "rollback(): Have locked item = " + (mLockedItem != null) );
			}
			if ( QMReporter.enabled( mThread ) ) {
				mReporter.log( mThread, "rollback", "attempting rollback on locked item", mLockedItem );
			}
			boolean retain = mLockedItem.getBoolean( "pyRetainOnFailure" );
			int maxAttempts = mLockedItem.getInteger( "pyMaxAttempts" );
			int curAttempts = mLockedItem.getInteger( "pyAttempts" );

			// The reservation is cleared first, so every outcome below, whether requeue, retain or
			// delete, saves the item as unreserved.
			mLockedItem.putString( "pxProcessingNodeId", "" );

			//
			// Check if we have a message
			//

			if ( (aReason == null) && !mHaveSetErrorMessage ) {
				// get the current error from the current step
				ProcessingStatus status = mThread.getStepStatus();
				if ( status != null && status.getWorstSeverity() == 30 ) {
					aReason = status.getWorstMessage();
				}
				if ( aReason == null ) {
					// generate a canned reason if one doesn't exist
					aReason = StringUtils.concat( 0, "Database rollback caused queue item rollback: ",
							StackTrace.getStackTrace() );
				}
			}

			if ( oLog.isInfoEnabled() ) {
				oLog.info( StringUtils.concat( 0, "rollback(): ", aReason ) );
			}

			if ( aReason != null ) {
				addErrorMessage( aReason );
			}

			// update the updated information
			mLockedItem.getProperty( ".pzLastRunSuccessful" ).setValue( false );

			// decide what to do about the item...if we have more retries to do, try again
			//
			if ( curAttempts < maxAttempts ) {
				if ( oLog.isDebugEnabled() ) {
					oLog.debug( "rollback(): Requeueing item; current attempts = " + curAttempts + ", max attempts = "
							+ maxAttempts + ": " + mLockedItem.getString( "pyItemId" ) );
				}
				if ( QMReporter.enabled( mThread ) ) {
					mReporter.log( mThread, "rollback", StringUtils.concat( 0, "Requeueing item; current attempts = ", Integer
							.valueOf( curAttempts ), ", max attempts = ", Integer.valueOf( maxAttempts ), ": " ),
							mLockedItem );
				}
				requeueLockedItem( aCheckSecurity, false, false );
			}
			//
			// otherwise retain the item as broken or delete it
			else {
				if ( retain == true ) {
					mLockedItem.putString( "pyItemStatus", "Broken-Process" );
					if ( oLog.isDebugEnabled() ) {
						oLog.debug( "rollback(): Retaining item with status Broken-Process: "
								+ mLockedItem.getString( "pyItemId" ) );
					}
					if ( QMReporter.enabled( mThread ) ) {
						mReporter.log( mThread, "rollback", "Retaining item with status Broken-Process",
								mLockedItem );
					}

					try {
						update( aCheckSecurity );
					} catch ( DatabaseException ex ) {
						noteAuthorizationProblem( "rollback", "update item", ex );
						// retry the update without the security check
						update( false );
					}
				} else {
					// don't retain item, broken or not
					if ( oLog.isDebugEnabled() ) {
						oLog.debug( "rollback(): Deleting item from queue: " + mLockedItem.getString( "pyItemId" ) );
					}
					if ( QMReporter.enabled( mThread ) ) {
						mReporter.log( mThread, "rollback", "Deleting item from queue", mLockedItem );
					}

					try {
						delete( aCheckSecurity );
					} catch ( AuthorizationException ex ) {
						noteAuthorizationProblem( "rollback", "delete item", ex );
						// retry the delete without the security check
						delete( false );
					}
				}
			}
		}

		// For items whose deletes were deferred, the rollback writes their original status back
		// and clears the reserving node directly in the table, so that the deferred work does not
		// leave them reserved.
		if ( mDeferredDeleteItems != null ) {
			for ( Iterator<String> iter = mDeferredDeleteItems.keySet().iterator(); iter.hasNext(); ) {
				String sItemId = iter.next();
				String sStatus = mDeferredDeleteItems.get( sItemId );
				String objClass = sItemId.substring( 0, sItemId.indexOf( ' ' ) );

				ClipboardPage results = mThread.createPage( "Code-Pega-List", "" );
				// bind the values through a parameter page instead of quoting them into the statement
				ClipboardPage page = mThread.createPage( objClass, "pxQueuePage", true );
				page.putString( "pyItemId", sItemId );
				page.putString( "pyItemStatus", String.valueOf( sStatus ) );
				StringBuilder sqlStmt = StringBuilderFactory.acquire( 256 );
				sqlStmt.append( "update {Class:" ).append( objClass ).append( "} set " )
						.append( "pxProcessingNodeId" ).append( " = null, " )
						.append( "pyItemStatus" ).append( " = {pxQueuePage.pyItemStatus} where " )
						.append( "pyItemId" ).append( " = {pxQueuePage.pyItemId}" );

				try {
					mDB.executeRDB( StringBuilderFactory.exchangeForString( sqlStmt ), results );
				} finally {
					mThread.removePage( "pxQueuePage" );
				}
			}
			mDeferredDeleteItems = null;
		}

		if ( mDeferredUpdateItems != null ) {
			for ( Iterator<String> iter = mDeferredUpdateItems.keySet().iterator(); iter.hasNext(); ) {
				String sItemId = iter.next();
				String sStatus = mDeferredUpdateItems.get( sItemId );
				String objClass = sItemId.substring( 0, sItemId.indexOf( ' ' ) );

				ClipboardPage results = mThread.createPage( "Code-Pega-List", "" );
				// bind the values through a parameter page instead of quoting them into the statement
				ClipboardPage page = mThread.createPage( objClass, "pxQueuePage", true );
				page.putString( "pyItemId", sItemId );
				page.putString( "pyItemStatus", String.valueOf( sStatus ) );
				StringBuilder sqlStmt = StringBuilderFactory.acquire( 256 );
				sqlStmt.append( "update {Class:" ).append( objClass ).append( "} set " )
						.append( "pxProcessingNodeId" ).append( " = null, " )
						.append( "pyItemStatus" ).append( " = {pxQueuePage.pyItemStatus} where " )
						.append( "pyItemId" ).append( " = {pxQueuePage.pyItemId}" );

				try {
					mDB.executeRDB( StringBuilderFactory.exchangeForString( sqlStmt ), results );
				} finally {
					mThread.removePage( "pxQueuePage" );
				}
			}
			mDeferredUpdateItems = null;
		}

		// The lock and error state are cleared on every path, including when there was no locked
		// item.
		mLockedItem = null;
		mLockedItemOriginalStatus = null;
		mHaveSetErrorMessage = false;
	}

	/**
	 * This method should be called when an exception happens while updating or deleting the locked item during commit, rollback, requeue or
	 * abandoning a lock. <br>
	 * <br>
	 * It clears any error messages on the locked item, and adds a message indicating we encountered an exception.
	 * 
	 * @param aMethod
	 *            the name of the method that was attempted
	 * @param aOp
	 *            a description of the operation
	 * @param ex
	 *            the exception we got
	 */
	void noteAuthorizationProblem( String aMethod, String aOp, Throwable ex )
	{
		mLockedItem.clearMessages();
		StringBuilder msg = StringBuilderFactory.acquire();
		msg.append( aMethod ).append( "(): Unable to " ).append( aOp ).append( " due to exception: " ).append( ex
				.getMessage() );

		addErrorMessage( StringBuilderFactory.exchangeForString( msg ), ex );
	}

	// ===========================================================================

	@Override
	public PRQueueIterator iterator( String aQueueClass )
	{
		return iterator( aQueueClass, null, null );
	}

	@Override
	public PRQueueIterator iterator( String aQueueClass, String aAgentName )
	{
		return iterator( aQueueClass, aAgentName, null );
	}

	@Override
	public PRQueueIterator iterator( String aQueueClass, StringMap aOptions )
	{
		if ( gEnabled == false ) {
			return null;
		}
		return new QueueIteratorImpl( aQueueClass, (String) null, aOptions );
	}

	@Override
	public PRQueueIterator iterator( String aQueueClass, String aAgentName, StringMap aOptions )
	{
		if ( gEnabled == false ) {
			return null; // do nothing
		}
		return new QueueIteratorImpl( aQueueClass, aAgentName, aOptions );
	}

	/**
	 * Iterator implementation, implemented to use simple get/set calls
	 */
	public class QueueIteratorImpl implements PRQueueIterator
	{

		// --- Data members ----------------------------------------------------

		private final String mQueueClass;
		private final String mAgentName;
		private final String mSpecifiedItemStatus;
		private final boolean mRemove;
		private final boolean mUpdateStats;
		private final String mTableName;
		private String mPreviousKey = null;
		private boolean isLightWeightQueueIterator = false;

		// ---------------------------------------------------------------------
		public QueueIteratorImpl( String aQueueClass, StringMap aOptions )
		{
			this( aQueueClass, null, aOptions );
		}

		public QueueIteratorImpl( String aQueueClass, String aAgentName, StringMap aOptions )
		{
			this( aQueueClass, aAgentName, aOptions, false );
		}

		public QueueIteratorImpl( String aQueueClass, String aAgentName, StringMap aOptions, boolean isLightweightQueue )
		{
			mAgentName = aAgentName;
			mQueueClass = aQueueClass;
			isLightWeightQueueIterator = isLightweightQueue;

			// The iterator defaults to Scheduled items. Any other requested status must still be
			// Immediate or Scheduled.
			mSpecifiedItemStatus = (aOptions == null || !aOptions.containsKey( "ItemStatus" ))
					? "Scheduled"
					: aOptions.getString( "ItemStatus" );
			checkItemStatus( mSpecifiedItemStatus );

			mRemove = (aOptions != null)
					? StringUtils.interpretBoolean( aOptions.getString( "Remove" ) )
					: false;
			mUpdateStats = (aOptions == null || !aOptions.containsKey( "UpdateStats" ))
					? true
					: StringUtils.interpretBoolean( aOptions.getString( "UpdateStats" ) );

			// An unknown class falls back to the base queue table rather than failing.
			EngineClassDefinition.I specifiedClass = PREngineProvider.getData().getClass( mQueueClass );
			if ( specifiedClass != null ) {
				try {
					DatabaseTable thisTable = specifiedClass.getDBStorage( mDB );
					mTableName = thisTable.getFullyQualifiedTableName();
				} catch ( DatabaseException ex ) {
					throw new PRQueueException( ex.getMessage(), ex );
				}
			} else {
				mTableName = "pr_sys_queues";
			}
		}

		// remove() and hasNext() are not supported for the queue iterator

		@Override
		public Object next()
		{
			if ( isLightWeightQueueIterator ) {
				return next( false );
			} else {
				return next( true );
			}
		}

		/**
		 * hasNext and remove always throw. Callers loop on next() until it returns null.
		 */
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		public boolean hasNext()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public ClipboardPage first()
		{
			if ( isLightWeightQueueIterator ) {
				return next( false, false, true, false );
			} else {
				return next( true, false, true, false );
			}
		}

		@Override
		public ClipboardPage first( boolean aLock )
		{
			return next( aLock, false, true, false );
		}

		@Override
		public ClipboardPage next( boolean aLock )
		{
			return next( aLock, true, true, false );
		}

		/**
		 * This overload and the next one ignore their aCheckSecurity argument and always pass
		 * false.
		 */
		public ClipboardPage first( boolean aLock, boolean aCheckSecurity )
		{
			return next( aLock, false, false, false );
		}

		public ClipboardPage next( boolean aLock, boolean aCheckSecurity )
		{
			return next( aLock, true, false, false );
		}

		ClipboardPage next( boolean aLock, boolean aCheckSecurity, boolean ignoreMinimumDateTimeForProcessing )
		{
			return next( aLock, true, aCheckSecurity, ignoreMinimumDateTimeForProcessing );
		}

		// ---------------------------------------------------------------------
		/**
		 * Performs the actual operation over the next item or first item.
		 * 
		 * @param aLock
		 *            Whether to create a lock on the item when selected
		 * @param aUseCursor
		 *            Whether to use a cursor for this iterator session
		 * @param aCheckSecurity
		 *            whether to evaluate authorization for the operation in the current access group context
		 * @param ignoreMinimumDateTimeForProcessing
		 *            whether items scheduled up to 100 years ahead are eligible
		 * @return The next queued item, created from the data row where the item is locked.
		 */
		private ClipboardPage next( boolean aLock, boolean aUseCursor, boolean aCheckSecurity,
				boolean ignoreMinimumDateTimeForProcessing )
		{
			if ( gEnabled == false ) {
				return null; // do nothing
			}

			// Lightweight items cannot be locked, so a lock request on a lightweight iterator
			// fails immediately.
			if ( isLightWeightQueueIterator && aLock ) {
				throw new UnsupportedOperationException( "Locking is not supported for lightweight queue iterator" );
			}
			boolean haveExistingContext = ( mThread.retrieveContext() != null );
			try {
				// ----- Do the actual operation ---------------------------------
				if ( oLog.isDebugEnabled() ) {
					oLog.debug( "next(): Checking for next item (lock = " + aLock + ", useCursor = " + aUseCursor + ")" );
				}

				if ( QMReporter.enabled( mThread ) ) {
					mReporter.log( mThread, "iterator", "Checking for next item", null );
				}

				// A second lock while one is held throws, instead of returning null as dequeue
				// does.
				if ( (aLock == true) && (mLockedItem != null) ) {
					throw new ConcurrentModificationException( "Previous queue item still locked: "
							+ mLockedItem.getString( "pyItemId" ) );
				}
				Date currentDateTime = new Date();
				// Widening the cutoff to 100 years from now makes nearly all future-dated items
				// eligible. For example, with the current year Y, items due before year Y+100 are
				// returned.
				if ( ignoreMinimumDateTimeForProcessing ) {
					// If the flag is true then pick the items whose pyMinimumDateTimeForProcessing is
					// before 100 years from the current time's year.
					Calendar currentCalendar = Calendar.getInstance();
					currentCalendar.add( Calendar.YEAR, 100 ); // adding 100 years to current date
					currentDateTime = currentCalendar.getTime();
				}
				ClipboardPage returnPage = ClipboardPageFactory.acquire();
				ClipboardPage results = mThread.createPage( "Code-Pega-List", "" );
				results.putString( "pyMaxRecords", "1" );
				results.putString( "pyObjClass", mQueueClass );
				ClipboardPage page = mThread.createPage( mQueueClass, "pxQueuePage", true );
				page.putString( "pyTableName", mTableName );
				try {
					if ( oLog.isDebugEnabled() ) {
						oLog.debug( "next(): Selecting oldest item." );
					}

					page.putString( "pyItemStatus", mSpecifiedItemStatus );
					if ( mAgentName != null ) {
						page.putString( "pyAgentName", mAgentName );
					}
					page.getProperty( "pxLastExecutionDateTime" ).setValue( currentDateTime );

					page.putString( "pzTrue", "true" );
					page.putString( "pzFalse", "false" );

					IPerfTimer pt = PREngineProvider.getMon().ctorPerfTimer( true );
					try {
						// Locking and removal both reserve the row under this node ID. The plain
						// browse instead passes pySelectId as a cursor.
						if ( (aLock == true) || (mRemove == true) ) {
							page.putString( "pxProcessingNodeId", mNodeId );

							if ( oLog.isDebugEnabled() ) {
								oLog.debug( "next(): Attempting to lock item for processing" );
							}
							if ( QMReporter.enabled( mThread ) ) {
								mReporter.log( mThread, "iterator", "Attempting to lock next item for processing", null );
							}

							String queueClassSchema = mDB.lookupSchemaNameForClass( mQueueClass );
							mDB.executeRDB( StringUtils
									.concat( 0, "\\{call ", queueClassSchema,
											".sppr_sys_reservequeueitem_b ( ",
											new StringBuilder()
													.append( "{pxQueuePage.pyTableName}, {pxQueuePage.pxObjClass}, "
															+ "{pxQueuePage.pyAgentName}, {pxQueuePage.pyItemStatus}, "
															+ "{pxQueuePage.pxProcessingNodeId}, {pxQueuePage.pzNullProperty}, "
															+ "{pxQueuePage.pxLastExecutionDateTime DateTime}, {pxQueuePage.pzTrue}, " )
													.append(
															bUseOrderBy
																	? "{pxQueuePage.pzNullProperty}"
																	:
																	"{pxQueuePage.pzFalse}" )
													.append( ", {" ).append( "pxQueuePage" )
													.append( ".pzInsKey out}) \\}" ).toString() ),
											results );

							// The procedure returns the reserved row's key through the out
							// parameter. An empty key means no eligible row was found.
							if ( (page.getString( "pzInsKey" ).length() == 0) ) {
								if ( oLog.isDebugEnabled() ) {
									oLog.debug( "No records found matching selection criteria: " + page.getXML() );
								}
								if ( QMReporter.enabled( mThread ) ) {
									mReporter.log( mThread, "iterator", "No records found matching criteria", null );
								}
								return null;
							}

							// we now have a pzInsKey property on the page, so we can do a second select
							// to get the data rows for this instance.

							if ( oLog.isDebugEnabled() ) {
								oLog.debug( "next(): Attempting to select reserved item: "
										+ page.getString( "pzInsKey" ) );
							}

							// When locking or removing, the follow-up read filters on this node's
							// ID as well as the key. An empty result means another node took the
							// row after it was reserved.
							List<ClipboardPage> lstResults = getQueueItemToBeProcessed( page, aLock );
							Iterator itr = lstResults.iterator();
							if ( !itr.hasNext() ) {
								if ( QMReporter.enabled( mThread ) ) {
									mReporter.log( mThread, "iterator", "Lock lost on reserved item: "
											+ page.getString( "pzInsKey" ),
											null );
								}

								return null;
							}
							returnPage = (ClipboardPage) itr.next();

							// update system ID *before* we set the processing node ID
							updateLastProcessingProperties( returnPage );

							// set the fields from our own page
							returnPage.putString( "pxProcessingNodeId", mNodeId );
							returnPage.getProperty( "pxLastExecutionDateTime" ).setValue( currentDateTime );
							returnPage.putString( "pyItemStatus", "Now-Processing" );

							// Removed items are deleted below, so only items that were locked and
							// not removed become the manager's current lock.
							if ( (aLock == true) && (mRemove == false) ) {

								mLockedItem = returnPage;
								// The original status is taken to be the one the iterator searched
								// for, which is used later when restoring the item.
								mLockedItemOriginalStatus = mSpecifiedItemStatus;
							}

						} else {
							// will not lock; if we are using cursor, then continue after the previous key
							if ( QMReporter.enabled( mThread ) ) {
								mReporter.log( mThread, "iterator", "Selecting next item with no lock",
										null );
							}

							if ( oLog.isDebugEnabled() ) {
								oLog.debug( "next(): Attempting to select next available item with no locking" );
							}
							// With a cursor, the previous item's select ID makes the procedure
							// continue after that item instead of returning the same one again.
							if ( (aUseCursor == true) && (mPreviousKey != null) ) {
								//
								// pick out the next key
								//
								page.putString( "pySelectId", mPreviousKey );
							}

							// no locking, simple case
							String queueClassSchema = mDB.lookupSchemaNameForClass( mQueueClass );
							mDB
									.executeRDB( StringUtils
											.concat( 0, "\\{call ", queueClassSchema,
													".sppr_sys_reservequeueitem_b ( ",
													new StringBuilder()
															.append( "{pxQueuePage.pyTableName}, {pxQueuePage.pxObjClass}, "
																	+ "{pxQueuePage.pyAgentName}, {pxQueuePage.pyItemStatus}, "
																	+ "{pxQueuePage.pxProcessingNodeId}, {pxQueuePage.pySelectId}, "
																	+ "{pxQueuePage.pxLastExecutionDateTime DateTime}, {pxQueuePage.pzTrue}, " )
															.append(
																	bUseOrderBy
																			? "{pxQueuePage.pzNullProperty}"
																			: "{pxQueuePage.pzFalse}" )
															.append( ", {" ).append( "pxQueuePage" )
															.append( ".pzInsKey out}) \\}" ).toString() ),
											results );

							if ( (page.getString( "pzInsKey" ).length() == 0) ) {
								if ( oLog.isDebugEnabled() ) {
									oLog.debug( "next(): No item found to match criteria: " + page.getXML() );
								}
								if ( QMReporter.enabled( mThread ) ) {
									mReporter.log( mThread, "iterator", "No records found matching criteria", null );
								}
								return null;
							}

							// we now have a pzInsKey property on the page, so we can do a second select
							// to get the data rows for this instance.

							List<ClipboardPage> lstResults = getQueueItemToBeProcessed( page, aLock );
							Iterator itr = lstResults.iterator();
							if ( itr.hasNext() == false ) {
								if ( oLog.isDebugEnabled() ) {
									oLog.debug( "next(): No item found to match criteria: " + page.getXML() );
								}
								if ( QMReporter.enabled( mThread ) ) {
									mReporter.log( mThread, "iterator", "No records found matching criteria", null );
								}

								return null;
							}
							returnPage = (ClipboardPage) itr.next();

							// update cursor
							if ( aUseCursor == true ) {
								// The cursor only advances on unlocked browses.
								mPreviousKey = returnPage.getString( "pySelectId" );
							}
						}
					} // end timer scope
					finally {
						pt.stop();
					}

					// change the context of the thread to the one owned by the queue item
					if ( PREngineProvider.getData().isMultiTenantEnvironment() ) {
						String tenantId = ((ClipboardPageAPI) returnPage).getTenantId();

						if ( tenantId != null ) {
							ITenantInformation tenantInfo = PREngineProvider.getSession()
									.getTenantInformationCache()
									.getInfoFromHash( tenantId );

							if ( tenantInfo != null ) {
								mThread.getRequestor().setTenantName( tenantInfo.getTenantName() );
								LogContext.put( "tenantid", tenantInfo.getTenantName() );
								mThread.getRequestor().getRequestorPage().putString( "pzTenantName",
										tenantInfo.getTenantName() );
								oLog.debug( "Context has been changed to " + tenantInfo.getTenantName() );
							}
						}
					}
					LogContext.put( "nodeId", mThread.getRequestor().getNode().getNodeUniqueID() );
					LogContext.put( "nodeType", mThread.getRequestor().getNode()
							.getNodeClassificationType() );

					// check whether we are authorized to open the item
					if ( aCheckSecurity ) {
						boolean authorizedToOpen = ((IAuthorization) mThread.getAuthorization()).haveAccessWithFrame(
								null, returnPage
										.getClassName(), 0, returnPage );
						if ( !authorizedToOpen ) {
							AuthorizationException ex = AuthorizationException
									.createCannotOpenException( returnPage.getString( "pzInsKey" ) );
							oLog.info( "You are not authorized to open instance "
									+ returnPage.getString( "pzInsKey" )
									+ " of class "
									+ returnPage.getClassName(), ex );
							throw ex;
						}
					}

					if ( mRemove == true ) {

						if ( oLog.isDebugEnabled() ) {
							oLog.debug( "next(): Removing selected item from queue: " + page.getString( "pyItemId" ) );
						}
						if ( QMReporter.enabled( mThread ) ) {
							mReporter.log( mThread, "iterator", "Removing selected item from queue", returnPage );
						}
						// The delete result is not checked, so a failed delete here does not
						// prevent the page from being returned.
						mDB.delete( returnPage, aCheckSecurity );
					}

					int curAttempts = returnPage.getInteger( "pyAttempts" );
					returnPage.getProperty( "pyAttempts" ).setValue( ++curAttempts );
					if ( returnPage.getBoolean( ".pyRequeueOnSuccess" )
							&& returnPage.getBoolean( ".pzLastRunSuccessful" ) ) {
						returnPage.getProperty( "pyAttempts" ).setValue( 1 ); // Requeue....then reset
																					// attempts counter
					}
					// Statistics such as the attempt count are saved only for items that are
					// locked and not removed.
					if ( mUpdateStats && aLock && !mRemove ) {
						update( aCheckSecurity, false );
					}

					if ( oLog.isDebugEnabled() ) {
						oLog.debug( "next(): Found item " + returnPage.getString( "pyItemId" ) );
					}
					if ( QMReporter.enabled( mThread ) ) {
						mReporter.log( mThread, "iterator", "Returning found item", returnPage );
					}

					// return the item
					if ( (mRemove == true) || (aLock == false) ) {
						// ensure the page is shortcut since we won't lock it
						((ClipboardPageAPI) returnPage).setIsShortcut( true );
					}
					return returnPage;

				} catch ( DatabaseException dbEx ) {
					oLog.error( "Problem with browse of " + mQueueClass, dbEx );
					throw new PRQueueException( "Database-General" + "\t" + dbEx.getMessage(), dbEx );
				}
				finally {
					mThread.removePage( "pxQueuePage" );
				}
			} finally {
				if ( aCheckSecurity && !haveExistingContext && mThread.retrieveContext() != null ) {
					mThread.retrieveContext().pop();
				}
			}
		}

		/**
		 * Reads the full row for a key returned by the procedure. The read bypasses tenant
		 * filtering but fetches the tenant ID for the switch above. Any database error also
		 * triggers a period break on background processing.
		 */
		private List<ClipboardPage> getQueueItemToBeProcessed( ClipboardPage page, boolean aLock )
				throws DatabaseException
		{
			List<ClipboardPage> lstResults = new ArrayList<ClipboardPage>();
			ResultIteratorResultPackager rirpMatchingRules = null;
			try {
				BasicListSpecification blsContents = PREngineProvider.getData().ctorBasicListSpecification(
						mQueueClass, null,
						false, false, mDB );
				blsContents.disableTenantQualifier();
				blsContents.fetchTenantId();
				blsContents.addCondition( "pzInsKey", ListCondition.Operator.EQUALS,
						page.getString( "pzInsKey" ) );
				if ( aLock || mRemove ) {
					blsContents.addCondition( "pxProcessingNodeId",
							ListCondition.Operator.EQUALS,
							page.getString(
									"pxProcessingNodeId" ) );
				}
				rirpMatchingRules = blsContents.getResultIteratorPackager();
				mDB.list( blsContents, rirpMatchingRules );
				ResultPageIterator rpi = rirpMatchingRules.getResultIter();
				while ( rpi.hasNext() ) {
					lstResults.add( (ClipboardPage) rpi.next() );
				}
			}

			catch ( DatabaseException ex ) {
				oLog.error( "List threw an exception, aborting queue job lookup", ex );

				// notify that a database failure has happened and it's time to bail out of the
				// queue processing as fast as possible
				BackgroundProcessingStatus.getInstance().invokePeriodBreak();
				return null;
			} finally {
				// The result packager is closed on every path so its resources are released.
				if ( rirpMatchingRules != null ) {
					rirpMatchingRules.close();
				}
			}
			return lstResults;
		}
	}

	// ===========================================================================

	/**
	 * Indicate whether to use requestor or node ID when reserving items
	 */
	@Override
	public void setUseRequestorId( boolean aUse )
	{
		// Later reservations store this value in pxProcessingNodeId. Switching to the requestor ID
		// ties reservations to one requestor instead of the whole node.
		if ( aUse == true ) {
			// change the node ID to be the current requestor's ID
			mNodeId = mThread.getRequestor().getId();
		} else {
			// change the node ID back to the Node that thread belongs to
			mNodeId = mThread.getRequestor().getNode().getNodeUniqueID();
		}
	}

	// ===========================================================================
	/**
	 * You might want to use this API if, for instance, you don't want to do
	 * a dequeue followed by a remove, but rather just want to quickly remove
	 * an item from the queue.
	 */
	@Override
	public void delete( String aItemId ) throws DatabaseException
	{
		// Locks without updating statistics, then deletes. If the row is already reserved, this
		// throws PRQueueLockException.
		StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
		StringMap opts = smFactory.acquire();
		opts.putString( "Lock", "true" );
		opts.putString( "UpdateStats", "false" );
		opts.putString( "Delete", "true" );

		dequeue( aItemId, opts );

		smFactory.release( opts );
	}

	// ===========================================================================
	/**
	 * You might want to use this API if you don't want to do a dequeue followed by delete, but rather just want to quickly delete an item from the
	 * queue.
	 */
	@Override
	public void deleteDeferred( String aItemId ) throws DatabaseException
	{
		// The pending operations are captured before they are cancelled, so the warning can list
		// them.
		String deferredOperations = mDB.getDeferredOperationsForUpdate() + "";
		oLog.debug( "About to deleteDeferred %s. Deferred operations: %s", aItemId, deferredOperations );
		// The item this manager has locked is never deferred-deleted here. That case is only
		// logged.
		if ( !isLocked( aItemId ) ) {
			// cancel any deferred operations already pending for this item ID
			boolean hasDeferredOperations = mDB.cancelDeferredQueueItem( aItemId );
			if ( hasDeferredOperations ) {
				oLog.warn( "Previous deferred operations detected and invalidated for %s. "
						+ "Full list of deferred operations: %s.",
						aItemId, deferredOperations );
			}
			StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
			StringMap opts = smFactory.acquire();
			try {
				opts.putString( "Lock", "false" );
				opts.putString( "UpdateStats", "false" );
				opts.putString( "Delete", "true" );
				opts.putString( "Deferred", "true" );
				dequeue( aItemId, opts );
			} catch ( PRQueueLockException e ) {
				oLog.warn( e, "Can't lock %s.", aItemId );
				if ( !hasDeferredOperations ) {
					throw e;
				}
				Optional.ofNullable( mThread.getStepStatus() ).ifPresent( ProcessingStatus::backoutWorst );
			} finally {
				smFactory.release( opts );
			}
			oLog.debug( "Item %s scheduled for deleteDeferred.", aItemId );
		} else {
			oLog.error( "Skip deleteDeferred %s. Item is locked.", aItemId );
		}
	}

	/**
	 * @param aItemId
	 *            the queue item ID
	 * @param defferedDelete
	 *            whether we should defer this deletion until commit
	 * @throws DatabaseException
	 */
	public void delete( String aItemId, boolean defferedDelete ) throws DatabaseException
	{
		//
		// make sure we have the item selected
		//
		if ( mLockedItem == null ) {
			mLockedItem = readItemToDelete( aItemId );
			if ( mLockedItem != null ) {
				mLockedItemOriginalStatus = mLockedItem.getString( "pyItemStatus" );
			}
		}
		// An immediate delete, a delete of the held item, or a disabled manager go through the
		// locked-item path. Otherwise the row is re-read and its delete is deferred, recording the
		// status that rollback should restore.
		if ( !defferedDelete || isLocked( aItemId ) || !gEnabled ) {
			delete( aItemId, true, defferedDelete );
		} else {
			ClipboardPage item = readItemToDelete( aItemId );
			oLog.debug( "delete(): Deleting item in queue: %s", aItemId );
			item.putString( "pxProcessingNodeId", "" );
			getOrCreateDeleteDeferredMap().put( aItemId, item.getString( "pyItemStatus" ) );
			mDB.deleteDeferred( item, true );
		}
	}

	/**
	 * @param aItemId
	 *            the queue item ID
	 * @param aCheckSecurity
	 *            whether to evaluate authorization for the operation in the current access group context
	 * @param defferedDelete
	 *            whether we should defer this deletion until commit
	 * @throws DatabaseException
	 */
	public void delete( String aItemId, boolean aCheckSecurity, boolean defferedDelete ) throws DatabaseException
	{
		if ( gEnabled == false ) {
			return; // do nothing
		}
		// Deletes are allowed only on the item this manager has locked, matched by item ID.
		if ( mLockedItem == null ) {
			throw new PRRuntimeException( "Item not locked: " + aItemId );
		}
		if ( !mLockedItem.getString( "pyItemId" ).equals( aItemId ) ) {
			throw new PRRuntimeException( "Delete item " + aItemId
					+ " does not match currently locked item: "
					+ mLockedItem.getString( "pyItemId" ) );
		}

		if ( oLog.isDebugEnabled() ) {
			oLog.debug( "delete(): Deleting item in queue: " + aItemId );
		}
		if ( QMReporter.enabled( mThread ) ) {
			mReporter.log( mThread, "delete", "deleting item from queue", mLockedItem );
		}

		boolean haveExistingContext = ( mThread.retrieveContext() != null );
		try {
			if ( !defferedDelete ) {
				mDB.delete( mLockedItem, aCheckSecurity );

				// forget about this item
				mLockedItem = null;
				mLockedItemOriginalStatus = null;
			} else {
				// A deferred delete first puts back the original status and clears the
				// reservation, so a rollback leaves the row exactly as it was found.
				mLockedItem.putString( "pyItemStatus", mLockedItemOriginalStatus );
				mLockedItem.putString( "pxProcessingNodeId", "" );
				getOrCreateDeleteDeferredMap().put( aItemId, mLockedItemOriginalStatus );

				mDB.deleteDeferred( mLockedItem, aCheckSecurity );

				// forget about this item
				mLockedItem = null;
				mLockedItemOriginalStatus = null;
			}
		} finally {
			if ( aCheckSecurity && !haveExistingContext && mThread.retrieveContext() != null ) {
				mThread.retrieveContext().pop();
			}
		}
	}

	// ===========================================================================

	@Override
	public ClipboardPage dequeueForUpdate( String aItemId )
	{
		return dequeueForUpdate( aItemId, null );
	}

	@Override
	public ClipboardPage dequeueForUpdate( String aItemId, StringMap aOptions )
	{
		// check security and honor existing reservations
		return dequeueForUpdate( aItemId, aOptions, true, false );
	}

	public ClipboardPage dequeueForUpdate( String aItemId, StringMap aOptions, boolean aCheckSecurity,
			boolean aBypassReservation )
	{
		if ( gEnabled == false ) {
			return null; // do nothing
		}

		if ( aItemId == null ) {
			throw new InvalidParameterException( "aItemId", "PRQueueManager", "dequeue", "Cannot be null" );
		}
		boolean isMTAndInSharedContext = PREngineProvider.getData().isMultiTenantEnvironment()
				&& mThread.getRequestor().getTenantName()
						.equals( TenantIdentifier.oDefaultShared.getTenantName() );
		boolean haveExistingContext = ( mThread.retrieveContext() != null );
		try {
			// ----- Verify user input ---------------------------------
			if ( oLog.isDebugEnabled() ) {
				oLog.debug( "dequeue(): " + aItemId + " " + aOptions );
			}
			if ( QMReporter.enabled( mThread ) ) {
				mReporter.log( mThread, "dequeue", "Attempting to dequeue: " + aItemId, null );
			}

			// Defaults here are the opposite of dequeue: Lock defaults to true and UpdateStats to
			// false. Any other combination is rejected.
			boolean lock = (aOptions == null || !aOptions.containsKey( "Lock" ))
					? true
					: StringUtils.interpretBoolean( aOptions.getString( "Lock" ) );
			boolean updateStats = (aOptions == null || !aOptions.containsKey( "UpdateStats" ))
					? false
							: StringUtils.interpretBoolean( aOptions.getString( "UpdateStats" ) );

			if ( (lock != true) || (updateStats != false) ) {
				throw new InvalidParameterException(
						"Please set Lock to true and UpdateStats to false to dequeue an item for updating: " + aItemId );
			}

			//
			// if we already have an item locked, go ahead and return null
			//
			if ( mLockedItem != null ) {
				return null;
			}

			ClipboardPage returnPage = ClipboardPageFactory.acquire();
			ClipboardPage results = mThread.createPage( "Code-Pega-List", "" );
			results.putString( "pyMaxRecords", "1" );
			String objClass = aItemId.substring( 0, aItemId.indexOf( ' ' ) );
			ClipboardPage page = mThread.createPage( objClass, "pxQueuePage", true );

			page.putString( "pyItemId", aItemId );

			try {
				if ( lock == true ) {
					page.putString( "pxProcessingNodeId", mNodeId );

					if ( oLog.isDebugEnabled() ) {
						oLog.debug( "dequeue(): Trying to reserve " + aItemId );
					}

					StringBuilder reserveSpecificStmt = StringBuilderFactory.acquire();
					reserveSpecificStmt.append( "update {Class:" ).append( objClass ).append( "} set " )
							.append( "pxProcessingNodeId" ).append( " = {" ).append( "pxQueuePage" )
							.append( "." ).append( "pxProcessingNodeId" ).append( "}, " )
							.append( "pyItemStatus" ).append( " = 'Now-Processing' where " )
							.append( "pyItemId" ).append( " = {" ).append( "pxQueuePage" ).append( "." )
							.append( "pyItemId" ).append( "}" );

					// The reservation is stricter than in dequeue: the item must also have no
					// reserving node. A conflict returns null instead of throwing.
					if ( aBypassReservation == false ) {
						reserveSpecificStmt.append( " and " ).append( "pyItemStatus" )
								.append( " != 'Now-Processing'" )
								.append( " and " ).append( "pxProcessingNodeId" ).append( " is null" );
					}

					int rowsAffected = mDB.executeRDB( StringBuilderFactory.exchangeForString( reserveSpecificStmt ),
							results,
							false, isMTAndInSharedContext );

					if ( rowsAffected < 1 ) {
						if ( QMReporter.enabled( mThread ) ) {
							mReporter.log( mThread, "dequeue", "failed: InstanceNotFound", null );
						}

						return null;
					}
				} // end lock

				if ( oLog.isDebugEnabled() ) {
					oLog.debug( "dequeue(): Selecting stream for " + aItemId );
				}

				StringBuilder selectSpecificStmt = StringBuilderFactory.acquire( 256 );
				selectSpecificStmt.append( "select pzPVStream as \"pzPVStream\" from {Class:" ).append( objClass )
						.append( "} where " )
						.append( "pyItemId" ).append( " = {" ).append( "pxQueuePage" ).append( "." )
						.append( "pyItemId" ).append( "}" );

				int rowsAffected = mDB.executeRDB( StringBuilderFactory.exchangeForString( selectSpecificStmt ), results,
						false, isMTAndInSharedContext );

				if ( rowsAffected < 1 ) {
					if ( QMReporter.enabled( mThread ) ) {
						mReporter.log( mThread, "dequeue", "failed: InstanceNotFound after reservation", null );
					}

					return null;
				}

				returnPage.replace( results.getPage( ".pxResults(1)" ) );

				// update system ID *before* we set last Processing node ID
				updateLastProcessingProperties( returnPage );

				if ( aCheckSecurity ) {
					boolean authorizedToOpen = ((IAuthorization) mThread.getAuthorization()).haveAccessWithFrame(
							null, returnPage
									.getClassName(),
							0, returnPage );
					if ( !authorizedToOpen ) {
						AuthorizationException ex = AuthorizationException.createCannotOpenException( aItemId );
						oLog.info( "You are not authorized to open instance " + aItemId + " of class "
								+ returnPage.getClassName(), ex );
						throw ex;
					}
				}

				String oldStatus = returnPage.getString( "pyItemStatus" );

				// set the new status
				if ( lock == true ) {
					// set the fields from our own page
					returnPage.putString( "pxProcessingNodeId", mNodeId );
					returnPage.putString( "pyItemStatus", "Now-Processing" );
				}

				if ( lock == true ) {
					if ( oLog.isDebugEnabled() ) {
						oLog.debug( "dequeue(): Storing locked item in requestor " + aItemId );
					}
					mLockedItem = returnPage;
					mLockedItemOriginalStatus = oldStatus;
				}

				// Snapshots the values as read, so validateUpdateProperties can detect changes to
				// properties that must not be updated.
				updatePage.putAll( returnPage );

				// return the item
				if ( QMReporter.enabled( mThread ) ) {
					mReporter.log( mThread, "dequeue", "successfully dequeued item", returnPage );
				}

				return returnPage;
			} catch ( DatabaseException dbEx ) {
				throw new PRQueueException( "Unable to dequeue specific item: " + aItemId, dbEx );
			}
			finally {
				mThread.removePage( "pxQueuePage" );
			}
		} finally {
			if ( aCheckSecurity && !haveExistingContext && mThread.retrieveContext() != null ) {
				mThread.retrieveContext().pop();
			}
		}

	}

	// ===========================================================================

	@Override
	public void update( ClipboardPage aItemPage ) throws DatabaseException
	{
		// If a protected property was changed, the restored lock is saved and released, and then
		// the update is refused. The caller's changes are not applied.
		List errProp = validateUpdateProperties( aItemPage );
		if ( errProp.size() > 0 ) {
			update( false, true );
			mLockedItem = null;
			mLockedItemOriginalStatus = null;
			throw new PRQueueException( "Cannot update properties: " + " \t" + errProp );
		}
		update( aItemPage, false, true );
	}

	@Override
	public void updateDeferred( ClipboardPage aItemPage ) throws DatabaseException
	{
		List errProp = validateUpdateProperties( aItemPage );
		if ( errProp.size() > 0 ) {
			// The caller's page becomes the lock so that the restored values in it are saved.
			mLockedItem = aItemPage;
			update( false, true );
			// forget about this item
			mLockedItem = null;
			mLockedItemOriginalStatus = null;
			throw new PRQueueException( "Cannot update properties: " + " \t" + errProp );
		}

		update( aItemPage, false, false );
	}

	@Override
	public void updateDeferred( ClipboardPage aItemPage, boolean repairBroken ) throws DatabaseException
	{
		List errProp = validateUpdateProperties( aItemPage );
		if ( errProp.size() > 0 ) {
			mLockedItem = aItemPage;
			update( false, true );
			// forget about this item
			mLockedItem = null;
			mLockedItemOriginalStatus = null;
			throw new PRQueueException( "Cannot update properties: " + " \t" + errProp );
		}

		update( aItemPage, false, false, repairBroken );

	}

	/**
	 * @param aItemPage
	 * @param aCheckSecurity
	 *            whether to evaluate authorization for the operation in the current access group context
	 * @param aImmediate
	 *            whether to save now rather than at commit
	 * @throws DatabaseException
	 */
	public void update( ClipboardPage aItemPage, boolean aCheckSecurity, boolean aImmediate ) throws DatabaseException
	{
		update( aItemPage, aCheckSecurity, aImmediate, false );
	}

	public void update( ClipboardPage aItemPage, boolean aCheckSecurity,
			boolean aImmediate, boolean repairIfBroken ) throws DatabaseException
	{

		if ( gEnabled == false ) {
			return; // do nothing
		}
		String itemId = aItemPage.getString( "pyItemId" );

		if ( mLockedItem == null ) {
			throw new PRRuntimeException( "Item not locked: " + itemId );
		}
		if ( !mLockedItem.getString( "pyItemId" ).equals( itemId ) ) {
			throw new PRRuntimeException( "Updated item " + itemId
					+ " does not match currently locked item: "
					+ mLockedItem.getString( "pyItemId" ) );
		}

		if ( oLog.isDebugEnabled() ) {
			oLog.debug( "update(): Updating item in queue: " + itemId );
		}
		if ( QMReporter.enabled( mThread ) ) {
			mReporter.log( mThread, "update", "Updating item in queue", mLockedItem );
		}
		// instead of updating it directly, replace what we have in mLockedItem
		if ( aItemPage != mLockedItem ) {
			// The held page's content is replaced rather than swapped for the caller's page, so
			// other references to mLockedItem see the new values.
			mLockedItem.replace( aItemPage );
		}
		// An item that was Broken-Process when locked is repaired instead. The repair is deferred
		// when the update is.
		if ( repairIfBroken && "Broken-Process".equals(
				mLockedItemOriginalStatus ) ) {
			String aItemId = mLockedItem.getString( "pyItemId" );
			repair( aItemId, !aImmediate, true );
			return;
		}
		if ( aImmediate ) {
			// Both paths write the pre-lock status back and clear the reservation, then release
			// the lock. The deferred path also records the status so rollback can restore it.
			mLockedItem.putString( "pyItemStatus", mLockedItemOriginalStatus );
			mLockedItem.putString( "pxProcessingNodeId", "" );

			mDB.save( mLockedItem, false, aCheckSecurity );

			// forget about this item
			mLockedItem = null;
			mLockedItemOriginalStatus = null;

		} else {
			mLockedItem.putString( "pyItemStatus", mLockedItemOriginalStatus );
			mLockedItem.putString( "pxProcessingNodeId", "" );

			if ( mDeferredUpdateItems == null ) {
				mDeferredUpdateItems = new HashMap<String, String>();
			}
			mDeferredUpdateItems.put( itemId, mLockedItemOriginalStatus );

			mDB.saveDeferred( mLockedItem, false, aCheckSecurity );

			// forget about this item
			mLockedItem = null;
			mLockedItemOriginalStatus = null;
		}

	}

	/**
	 * @param aItemPage
	 * @param aCheckSecurity
	 *            whether to evaluate authorization for the operation in the current access group context
	 * @throws DatabaseException
	 */
	public void update( ClipboardPage aItemPage, boolean aCheckSecurity ) throws DatabaseException
	{
		if ( gEnabled == false ) {
			return; // do nothing
		}
		String itemId = aItemPage.getString( "pyItemId" );

		if ( mLockedItem == null ) {
			throw new PRRuntimeException( "Item not locked: " + itemId );
		}
		if ( !mLockedItem.getString( "pyItemId" ).equals( itemId ) ) {
			throw new PRRuntimeException( "Updated item " + itemId
					+ " does not match currently locked item: "
					+ mLockedItem.getString( "pyItemId" ) );
		}

		if ( oLog.isDebugEnabled() ) {
			oLog.debug( "update(): Updating item in queue: " + itemId );
		}
		if ( QMReporter.enabled( mThread ) ) {
			mReporter.log( mThread, "update", "Updating item in queue", mLockedItem );
		}
		// instead of updating it directly, replace what we have in mLockedItem
		if ( aItemPage != mLockedItem ) {
			mLockedItem.replace( aItemPage );
		}

		update( aCheckSecurity );
	}

	@Override
	public void update() throws DatabaseException
	{
		update( false );
	}

	public void update( boolean aCheckSecurity ) throws DatabaseException
	{

		update( aCheckSecurity, true );
	}

	/**
	 * @param aCheckSecurity
	 *            whether to evaluate authorization for the operation in the current access group context
	 * @param aImmediate
	 * @throws DatabaseException
	 */
	public void update( boolean aCheckSecurity, boolean aImmediate ) throws DatabaseException
	{
		if ( gEnabled == false ) {
			return; // do nothing
		}
		boolean haveExistingContext = ( mThread.retrieveContext() != null );
		try {
			// Saves mLockedItem as it is, without checking that a lock exists. The lock is not
			// released here.
			mDB.save( mLockedItem, false, aCheckSecurity );
		} finally {
			if ( aCheckSecurity && !haveExistingContext && mThread.retrieveContext() != null ) {
				mThread.retrieveContext().pop();
			}
		}
	}

	// ----- Access to current lock -------------------------------------------

	/**
	 * Returns whether the queue currently has a locked item.
	 */
	@Override
	public boolean hasLockedItem()
	{
		if ( gEnabled == false ) {
			return false; // do nothing
		}

		return mLockedItem != null;
	}

	// ===========================================================================

	/**
	 * Returns the current locked item.
	 */
	@Override
	public ClipboardPage getLockedItem()
	{
		if ( gEnabled == false ) {
			return null; // do nothing
		}

		return mLockedItem;
	}

	/**
	 * Queries metadata to determine which tables could possibly store system queue items.
	 *
	 * @param aClassName
	 *            the passed-in class name, used to create a descriptive message
	 * @return a Set of table names
	 */
	public static Set getTablesForDescendents( PegaAPI pega, String aClassName ) throws DatabaseException
	{
		Set tables = new HashSet();
		ClassDefinition cd = pega.getDatabase().getClassDef( "System-Queue-" );
		Iterator<EngineClassDefinition.I> i = cd.getDescendantIter();
		while ( i.hasNext() ) {
			EngineClassDefinition.I desc = i.next();
			List keyList = desc.getKeyPropertyList();
			// Only writable, concrete classes keyed solely by a pyItemId property count as queue
			// storage.
			if ( desc.canWriteInstances() && desc.isConcrete()
					&& (keyList.size() == 1)
					&& (((String) keyList.get( 0 )).indexOf( "pyItemId" ) >= 0) ) {
				DatabaseTable thisTable = desc.getDBStorage( (EngineDatabase) pega.getDatabase() );
				String table = thisTable.getFullyQualifiedTableName();
				if ( (table != null) && table.length() > 0 ) {
					// Each physical table is checked and added once, even when several classes map
					// to it.
					if ( !tables.contains( table ) ) {
						try {
							// we validate now since we need pyItemStatus
							if ( !desc.isPropertyExposed( "pyItemStatus", pega ) ) {
								throw new PRQueueException( StringUtils.concat( 0, "System Queue class ",
										desc.getName(),
										" maps to table '", table,
										"' which does not expose required property pyItemStatus. ",
										"Resolution: create or update the Data-Admin-DB-Table instance for that class to ",
										"ensure its table has the same schema as table pr_sys_queues." ) );
							}
						} catch ( NonexistentTableException ex ) {
							throw new PRQueueException( StringUtils.concat( 0, "System Queue class ", aClassName,
									" maps to non-existent table '", table, "'" ),
									ex );
						}
						tables.add( table );
					}
				}
			}
		}
		return tables;
	}

	/**
	 * Returns summary statistics of the queue items for each item status.
	 */
	@Override
	public Map getQueueSummary() throws DatabaseException
	{
		ClipboardPage listPage = mThread.createPage( "Code-Pega-List", "" );
		listPage.putString( "pyMaxRecords", "0" );
		listPage.putString( "pyObjClass", "System-Queue-" );
		// get the pega api
		boolean createdPega = false;
		PegaAPI pega = (PegaAPI) mThread.getPublicAPI();
		// An executable is created only when the thread has none, and then popped in the finally
		// block.
		if ( pega == null ) {
			pega = Executable.getInitial( mThread );
			createdPega = true;
		}
		try {
			Set<String> tables = getTablesForDescendents( pega, "System-Queue-" );
			Map returnMap = new HashMap();
			// The summary covers exactly these five statuses. Items in any other status are not
			// counted.
			returnMap.put( "Immediate",
					runSummaryQuery( listPage, pega, tables,
							"Immediate" ) );
			returnMap.put( "Scheduled",
					runSummaryQuery( listPage, pega, tables,
							"Scheduled" ) );
			returnMap
					.put( "Now-Processing",
							runSummaryQuery(listPage,
							pega, tables, "Now-Processing" ) );
			returnMap.put( "Broken-Process",
					runSummaryQuery( listPage, pega, tables,
							"Broken-Process" ) );
			returnMap.put( "Success",
					runSummaryQuery( listPage, pega, tables,
							"Success" ) );
			return returnMap;
		} finally {
			if ( createdPega ) {
				((IExecutable) pega).pop();
			}
		}
	}

	/**
	 * Queries database tables (generally for a group of queue classes) to learn about a queue's status.
	 *
	 */
	private Map runSummaryQuery( ClipboardPage listPage, PegaAPI pega, Set<String> tables, String aStatus ) throws DatabaseException
	{
		StatusSummary summaryToUse = new StatusSummary( this );
		for ( Iterator<String> tableIter = tables.iterator(); tableIter.hasNext(); ) {
			StringBuilder sql = StringBuilderFactory.acquire();
			String tableName = tableIter.next();

			//@formatter:off
			sql.append( "select count(pzInsKey) as \"ItemCount\", "
					+ "count(distinct pxObjClass) as \"ObjClassCount\", "
					+ "min(pxCreateDateTime) as \"Oldest\", "
					+ "max(pxCreateDateTime) as \"Newest\", "
					+ "count(pyAttempts) as \"Attempts\" " )
					.append( "from " ).append( tableName ).append( " where " )
					.append( "pyItemStatus" ).append( " = '" ).append( aStatus ).append( "'" );
			
			//@formatter:on

			pega.getDatabase().executeRDB( StringBuilderFactory.exchangeForString( sql ), listPage );
			// Counts are summed across tables. Oldest and newest are merged only from tables that
			// returned items, because an empty table yields null dates.
			int itemCount = listPage.getInteger( ".pxResults(1).ItemCount" );
			summaryToUse.mNumItems += itemCount;
			summaryToUse.mQueueClasses += listPage.getInteger( ".pxResults(1).ObjClassCount" );
			summaryToUse.mRetries += listPage.getInteger( ".pxResults(1).Attempts" );
			if ( itemCount > 0 ) {
				if ( (summaryToUse.mOldestAge == null)
						|| listPage.getDate( ".pxResults(1).Oldest" ).before( summaryToUse.mOldestAge ) ) {
					summaryToUse.mOldestAge = listPage.getDate( ".pxResults(1).Oldest" );
				}
				if ( (summaryToUse.mMostRecent == null)
						|| listPage.getDate( ".pxResults(1).Newest" ).after( summaryToUse.mMostRecent ) ) {
					summaryToUse.mMostRecent = listPage.getDate( ".pxResults(1).Newest" );
				}
			}
		}
		return summaryToUse.getAsMap();
	}

	@Override
	public ClipboardPage getByStatus( String aStatus ) throws DatabaseException
	{
		ClipboardPage listPage = mThread.createPage( "Code-Pega-List", "" );
		listPage.putString( "pyMaxRecords", "0" );
		listPage.putString( "pyObjClass", "System-Queue-" );
		// prepare a queue page to use as a parameter
		ClipboardPage queuePage = mThread.createPage( "System-Queue-",
				"pxQueuePage", true );
		queuePage.putString( "pyItemStatus", aStatus );
		// get the pega api
		boolean createdPega = false;
		PegaAPI pega = (PegaAPI) mThread.getPublicAPI();
		if ( pega == null ) {
			pega = Executable.getInitial( mThread );
			createdPega = true;
		}
		try {
			Set tables = getTablesForDescendents( pega, "System-Queue-" );
			StringBuilder sql = StringBuilderFactory.acquire();
			// add statement to select from each table in turn
			for ( Iterator tableIter = tables.iterator(); tableIter.hasNext(); ) {
				sql.append( StringUtils
						.concat( 0, new Object[] { "(select pxCreateDateTime AS \"pxCreateDateTime\", pxLastExecutionDateTime AS \"pxLastExecutionDateTime\", pxObjClass AS \"pxObjClass\", ",
								"pxProcessingNodeId AS \"pxProcessingNodeId\", pyAttempts AS \"pyAttempts\", pyItemId AS \"pyItemId\", ",
								"pyItemStatus AS \"pyItemStatus\", pyMaxAttempts AS \"pyMaxAttempts\", ",
								"pySelectId AS \"pySelectId\", ",
								"pyMinimumDateTimeForProcessing AS \"pyMinimumDateTimeForProcessing\", pzInsKey AS \"pzInsKey\" ",
								"from ", (String) tableIter.next(), " where ",
								"pyItemStatus = {", "pxQueuePage", ".pyItemStatus})" } ) );
				// UNION joins the per-table selects into one statement. The status is bound from
				// the parameter page, not inlined.
				if ( tableIter.hasNext() ) {
					sql.append( " UNION " );
				}
			}
			mDB.executeRDB( StringBuilderFactory.exchangeForString( sql ), listPage );
			// now sort in descending time order
			pega.sortPageList( listPage.getProperty( "pxResults" ), new String[] { "pxLastExecutionDateTime" },
					new boolean[] { false }, new String[] { null } );
		} finally {
			queuePage.removeFromClipboard();
			if ( createdPega ) {
				((IExecutable) pega).pop();
			}
		}
		return listPage;
	}

	// ===========================================================================

	@Override
	public void abandonLock() throws DatabaseException
	{
		abandonLock( true );
	}

	/**
	 * Gives up a lock on an item without restoring the status of the item.
	 *
	 * @param aUpdate
	 *            if true, update the item as well
	 */
	public void abandonLock( boolean aUpdate ) throws DatabaseException
	{
		// With aUpdate, the item is saved with its reservation cleared but its status unchanged.
		// This requires a held lock. Without aUpdate, the lock is simply forgotten.
		if ( aUpdate == true ) {
			mLockedItem.putString( "pxProcessingNodeId", "" );
			try {
				update();
			} catch ( DatabaseException ex ) {
				noteAuthorizationProblem( "abandonLock", "update item", ex );
				// retry the update without the security check
				update( false );
			}
		}

		mLockedItem = null;
		mLockedItemOriginalStatus = null;

		mHaveSetErrorMessage = false;
	}

	/**
	 * Locks the item for update and requeues it for the run after the next one.
	 * 
	 * @param aItemId
	 *            id of the recurring item to update
	 * @return false if the item could not be locked
	 */
	public boolean skipNextRunOfRecurringItem( String aItemId ) throws DatabaseException
	{
		ClipboardPage item = dequeueForUpdate( aItemId );
		if ( item == null ) {
			return false;
		}
		// Advances the pattern past the next occurrence and schedules the item after it, under a
		// security check.
		requeueLockedItem( true, true, true );
		return true;
	}

	/**
	 * Repairs a broken queue item; schedules it to be processed again.
	 */
	@Override
	public boolean repair( String aItemId ) throws DatabaseException
	{
		return repair( aItemId, false );
	}

	/**
	 * Repairs a broken queue item, saving it at commit.
	 */
	@Override
	public boolean repairDeferred( String aItemId ) throws DatabaseException
	{
		return repair( aItemId, true );
	}

	/**
	 * Repairs a broken queue item; schedules it to be processed again.
	 * 
	 * @param aDeferred
	 *            whether the processing of the touch+save operation should wait until commit
	 * @return whether the item was repaired
	 */
	public boolean repair( String aItemId, boolean aDeferred ) throws DatabaseException
	{
		return repair( aItemId, aDeferred, false );
	}

	/**
	 * Repairs a broken queue item; schedules it to be processed again.
	 * 
	 * @param aDeferred
	 *            whether the processing of the touch+save operation should wait until commit
	 * @param reentrant
	 *            true if the caller already has the queue item locked
	 * @return whether the item was repaired
	 */
	public boolean repair( String aItemId, boolean aDeferred, boolean reentrant ) throws DatabaseException
	{
		// The item is first read without a lock, just to confirm it is Broken-Process. If it is
		// not, nothing is locked.
		ClipboardPage item = dequeue( aItemId, null ); // undeferred dequeue
		if ( item == null ) {
			return false;
		}
		String objClass = item.getClassName();
		String curStatus = item.getString( "pyItemStatus" );
		if ( !curStatus.equals( "Broken-Process" ) ) {
			return false;
		}
		// Callers that already hold the lock skip the second dequeue. Otherwise the item is
		// locked, and failing to lock it here throws.
		if ( !reentrant ) {
			StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
			StringMap opts = smFactory.acquire();
			opts.putString( "Lock", "true" );
			item = dequeue( aItemId, opts );
			smFactory.release( opts );
			if ( item == null ) {
				throw new PRQueueException( "InstanceNotFound\tQueue\t"
						+ objClass + "\t" + aItemId );
			}
		}

		item.putString( "pyItemStatus", "Scheduled" );

		// Re-enqueue keeps the item's IDs, allows its error messages, and releases the lock before
		// saving.
		return( enqueue( item, true, aDeferred, false, item.hasMessages() ) != null );
	}

	@Override
	public ClipboardPage getFirst( String aQueueClass, StringMap aOptions )
	{
		PRQueueIterator iterator = iterator( aQueueClass, aOptions );
		return iterator.first();
	}

	@Override
	public ClipboardPage getFirst( String aQueueClass, String aAgentName, StringMap aOptions )
	{
		PRQueueIterator iterator = iterator( aQueueClass, aAgentName, aOptions );
		return iterator.first();
	}

	public void checkForOrphanedItems( PRNode aNode, PRThread aThread )
	{
		// The default run treats the check as startup, so every item this node had reserved in
		// Now-Processing is rolled back, whatever its age.
		checkForOrphanedItems( aNode, aThread, true );
	}

	public void checkForOrphanedItems( PRNode aNode, PRThread aThread, boolean isStartUp )
	{
		PRThread thread = aThread;
		Database db = thread.getDatabase();

		oLog.infoForced( "start processing orphaned queue items for System-Queue, isStartUp = " + isStartUp );

		// we will always check that there are no orphaned items in the system-queue
		checkForOrphanedItems( aNode, aThread, "System-Queue-", isStartUp );

		// also check every descendant class of System-Queue- when enabled
		if ( gcheckForAllOrphanedItemsEnabled == true ) {

			oLog.infoForced( "start processing orphaned queue items for all queue subclasses " );
			ClassDefinition cd = db.getClassDef( "System-Queue-" );
			for ( Iterator<EngineClassDefinition.I> i = cd.getDescendantIter(); i.hasNext(); ) {
				EngineClassDefinition.I desc = i.next();
				checkForOrphanedItems( aNode, aThread, desc.getName(), isStartUp );
			}
			oLog.infoForced( "finished processing orphaned queue items for all queue subclasses " );

		}

	}

	/**
	 * Rolls back items of the given queue class that are reserved by this node and still in Now-Processing. Outside startup, only items whose
	 * last execution is more than four hours old are considered.
	 **/

	private void checkForOrphanedItems( PRNode aNode, PRThread aThread, String queueClass, boolean isStartUp )
	{
		PRThread thread = aThread;
		Database db = thread.getDatabase();
		if ( oLog.isDebugEnabled() ) {
			oLog.debug( "Processing orphaned Queue Items for " + queueClass + " class" );
		}
		ClipboardPage queuePage = ((IPRThread) thread).createPage( queueClass, "pxQueuePage", true );
		// prepare a queue page to use as a parameter
		queuePage.putString( "pxProcessingNodeId",
				aNode.getNodeUniqueID() );
		// Outside startup, only items last executed more than four hours ago are treated as
		// orphaned. For example, a check at 14:00 considers items last run before 10:00.
		if ( isStartUp == false ) {
			Calendar cal = Calendar.getInstance();
			cal.setTime( new Date() );
			cal.add( Calendar.HOUR, -4 );
			Date fourHoursOld = cal.getTime();
			queuePage.getProperty( "pxLastExecutionDateTime" ).setValue( fourHoursOld );
		}
		ClipboardPage resultPage = thread.createPage( "Code-Pega-List", "" );
		try {
			StringBuilder reserveSpecificStmt = StringBuilderFactory.acquire();
			reserveSpecificStmt.append( "select pyItemId as \"pyItemId\" from {Class:" ).append( queueClass ).append(
					"} where " ).append( "pxProcessingNodeId" ).append( " = {" ).append( "pxQueuePage" ).append(
							"." ).append( "pxProcessingNodeId" ).append( "}" ).append(
									" and " ).append(
											"pyItemStatus" ).append( " = '" ).append( "Now-Processing" ).append(
													"' " );
			if ( isStartUp == false ) {
				reserveSpecificStmt.append( " and " ).append(
						"pxLastExecutionDateTime" ).append( " < {pxQueuePage." ).append(
								"pxLastExecutionDateTime" ).append( " DateTime}" );
			}

			int resultCount = db.executeRDB( StringBuilderFactory.exchangeForString( reserveSpecificStmt ), resultPage );
			if ( resultCount > 0 ) {
				if ( oLog.isInfoEnabled() ) {
					oLog.info( "Queue Manager detected " + resultCount
							+ " orphaned system queue items.  Performing bulk rollback to unlock items." );
				}
				// now loop around all the items to lock and roll back each one
				for ( Iterator i = resultPage.getProperty( "pxResults" ).iterator(); i.hasNext(); ) {
					String key = ((ClipboardProperty) i.next()).getPageValue().getString(
							"pyItemId" );
					if ( oLog.isDebugEnabled() ) {
						oLog.debug( "Processing queue item key " + key );
					}
					// Takes the lock with no security check and bypasses the reservation guard,
					// since the item is already in Now-Processing under this node. Rollback then
					// requeues, retains or deletes it according to its attempt count.
					ClipboardPage pgItem = dequeueForUpdate( key, null, false, true );
					if ( pgItem != null && hasLockedItem() ) {
						rollback( "Orphaned due to unexpected node restart during processing", false );
						if ( oLog.isDebugEnabled() ) {
							oLog.debug( "successfull dequeueForUpdate, performing rollback" + key );
						}

					} else {
						if ( oLog.isDebugEnabled() ) {
							oLog.debug( "dequeueForUpdate was not sucessfull" + key );
						}
					}
				}
			}
		} catch ( DatabaseException ex ) {
			oLog.error( "Queue Manager encountered problem checking for orphaned queue items in " + queueClass + " class", ex );
			return;
		}

		finally {
			queuePage.removeFromClipboard();
			resultPage = null;
			// The lock and error state are reset on every path, so a failed rollback does not
			// leave this manager holding an item.
			mLockedItem = null;
			mLockedItemOriginalStatus = null;
			mHaveSetErrorMessage = false;
		}
	}

	/**
	 * Returns the next execution time for an schedule item on the given page, or null if none.
	 */
	@Override
	public Date getNextExecutionDateTime( ClipboardPage aItemPage )
	{
		Date nextRun = null;
		// ----- Verify user input ---------------------------------
		if ( aItemPage == null ) {
			throw new InvalidParameterException( "aItemPage", "QueueManager", "getNextExecutionDateTime", "cannot be null" );
		}

		// make sure this page is a full-fledged object
		if ( ((ClipboardPageAPI) aItemPage).isShortcut() ) {
			((ClipboardPageAPI) aItemPage).setIsShortcut( false );
		}

		// make sure we specify a valid class

		String objClass = aItemPage.getString( "pxObjClass" );
		if ( oLog.isDebugEnabled() ) {
			oLog.debug( "getNextExecutionDateTime(): " + objClass );
		}
		checkAgainstSystemQueueClass( objClass );
		// see if this page wants to be requeued at specific times

		ClipboardPage details = aItemPage.getPage( ".pyRecurrenceDetails" );
		if ( details.getIfPresent( ".pyPattern" ) != null ) {
			ExecutionPattern ep = ExecutionPattern.getInstance( mThread.getRequestor().getLocale(), details );
			ep.noteExecution();
			nextRun = ep.getNextExecutionTime( mThread ).getTime();
		} else {
			// Without a pattern, a page with no explicit date gets now plus its non-negative age.
			// A page with an explicit date returns null, and its age is marked -1 as in enqueue.
			if ( aItemPage.getIfPresent( "pyMinimumDateTimeForProcessing" ) == null ) {
				long age = (long) aItemPage.getDouble( "pyMinimumAgeForProcessing" ); // get the minimum age
				if ( age < 0 ) {
					age = 0; // if negative, treat it as immediate execution
				}
				Date currentDateTime = new Date();
				nextRun = new Date( currentDateTime.getTime() + age ); // add age to the current time
			} else {
				aItemPage.putString( "pyMinimumAgeForProcessing", "-1" );
			}
		}
		// Check if recurrance is over
		if ( isThisLastRun( aItemPage ) ) {
			nextRun = null;
		}
		return nextRun;
	}

	//----------------------------------------------------------------------------------
	// Public interface methods
	@Override
	public String enqueueLightWeight( ClipboardPage aItemPage ) throws DatabaseException
	{
		return enqueue( aItemPage, true, false, true, false, false );
	}

	@Override
	public String enqueueLightWeightDeferred( ClipboardPage aItemPage ) throws DatabaseException
	{
		return enqueue( aItemPage, true, true, true, false, false );
	}

	@Override
	public ClipboardPage dequeueLightWeight( String aItemId, StringMap aOptions )
	{
		return dequeueLightWeight( aItemId, aOptions, true );
	}

	public ClipboardPage dequeueLightWeight( String aItemId, StringMap aOptions, boolean aCheckSecurity )
	{
		return dequeueLightWeight( aItemId, aOptions, aCheckSecurity, false );
	}

	@Override
	public PRQueueIterator lightWeightIterator( String aQueueClass, StringMap aOptions )
	{
		return lightWeightIterator( aQueueClass, null, aOptions );
	}

	@Override
	public PRQueueIterator lightWeightIterator( String aQueueClass, String aAgentName, StringMap aOptions )
	{
		return new QueueIteratorImpl( aQueueClass, aAgentName, aOptions, true );
	}

	@Override
	public String enqueueLightWeight( ClipboardPage aItemPage, boolean aWithErrors, boolean aCheckSecurity ) throws DatabaseException
	{
		return enqueue( aItemPage, aCheckSecurity, false, true, aWithErrors, false );
	}

	protected void checkAgainstSystemQueueClass( String aItemClass )
	{
		ClassDefinition cd = mDB.getClassDef( aItemClass );
		if ( cd == null ) {
			// if we don't know the class name, then we must throw since
			// we have no information at all about it
			throw new PRQueueException( "unknown class: " + aItemClass, new BadClassDefinitionException( aItemClass, "unknown class" ) );
		}
		// Non-writable classes are rejected with the most specific reason available: abstract,
		// then missing keys, then other causes.
		if ( !cd.canWriteInstances() ) {
			if ( !cd.isConcrete() ) {
				throw new PRQueueException( aItemClass + " must be a concrete class." );
			} else if ( cd.getKeyPropertyList().size() == 0 ) {
				throw new PRQueueException( aItemClass + " must have class keys defined." );
			} else {
				throw new PRQueueException( aItemClass + " must be writable to the database." );
			}
		}

		// now check that we are at least System-Queue- or subclass of it
		ClassDefinition systemQueue = mDB.getClassDef( "System-Queue-" );
		// The class must be System-Queue- itself or one of its descendants.
		if ( !(systemQueue.getName().equals( aItemClass ) || systemQueue.isAncestorOf( aItemClass )) ) {
			throw new PRQueueException( "pxObjClass must inherit from System-Queue-: " + aItemClass );
		}
	}

	// ===========================================================================

	/**
	 * Throws an exception if the status of an item is not "Immediate" or "Scheduled".
	 * 
	 * @param aStatus
	 *            the status to check
	 */
	protected void checkItemStatus( String aStatus )
	{
		// verify we passed a valid status
		if ( !(aStatus.equals( "Immediate" ) || aStatus.equals( "Scheduled" )) ) {
			throw new InvalidParameterException( "pyItemStatus property on queue page must be "
					+ "'Scheduled' or 'Immediate'", "QueueManager", "enqueue", "unknown status: '" + aStatus + "'" );
		}
	}

	/**
	 * This is an Exception to indicate that we have hit a potential lock situation.
	 */
	private static class PRQueueLockException extends PRQueueException
	{
		private PRQueueLockException( String msg )
		{
			super( msg );
		}

	}

	/**
	 * Determine whether item related to {@code aItemId} is currently locked.
	 * 
	 * @param aItemId
	 * @return true if the locked item has this item ID
	 */
	private boolean isLocked( String aItemId )
	{
		return (mLockedItem != null && mLockedItem.getString( "pyItemId" ).equals( aItemId ));
	}

	/**
	 * Read queue item details so that we can perform delete operation on it later.
	 * 
	 * @throws DatabaseException
	 */
	private ClipboardPage readItemToDelete( String aItemId ) throws DatabaseException
	{
		ClipboardPage returnPage = ClipboardPageFactory.acquire();
		try {
			if ( oLog.isDebugEnabled() ) {
				oLog.debug( "dequeue(): Selecting stream for " + aItemId );
			}
			ClipboardPage results = mThread.createPage( "Code-Pega-List", "" );
			results.putString( "pyMaxRecords", "1" );
			String objClass = aItemId.substring( 0, aItemId.indexOf( ' ' ) );
			ClipboardPage page = mThread.createPage( objClass, "pxQueuePage", true );

			page.putString( "pyItemId", aItemId );

			StringBuilder selectSpecificStmt = StringBuilderFactory.acquire( 256 );
			selectSpecificStmt.append( "select pzInsKey as \"pzInsKey\", pxObjClass as \"pxObjClass\"," )
					.append( "pyItemId" ).append( " as \"" ).append( "pyItemId" )
					.append( "\", pzpvstream as \"pzpvstream\" from {Class:" ).append( objClass ).append( "} where " )
					.append( "pyItemId" ).append( " = {" ).append( "pxQueuePage" ).append( "." )
					.append( "pyItemId" ).append( "}" );

			int rowsAffected = mDB.executeRDB( StringBuilderFactory.exchangeForString( selectSpecificStmt ),
					results );

			if ( rowsAffected < 1 ) {
				if ( QMReporter.enabled( mThread ) ) {
					mReporter.log( mThread, "dequeue", "failed: InstanceNotFound after reservation", null );
				}
				throw new PRQueueException( "InstanceNotFound\tQueue\t" + objClass + "\t" + aItemId );
			}

			returnPage.replace( results.getPage( ".pxResults(1)" ) );
		} finally {
			mThread.removePage( "pxQueuePage" );
		}
		return returnPage;
	}

	/**
	 * Lazy creation of {@code mDeferredDeleteItems}
	 */
	private Map<String, String> getOrCreateDeleteDeferredMap()
	{
		if ( mDeferredDeleteItems == null ) {
			mDeferredDeleteItems = new HashMap<String, String>();
		}
		return mDeferredDeleteItems;
	}

	/**
	 * Checks that the properties which may not be updated still have the values read by dequeueForUpdate (kept in updatePage). If any
	 * changed, restores them on the page. Returns the names of the changed properties.
	 */
	protected List validateUpdateProperties( ClipboardPage aItemPage )
	{
		boolean flag = false;
		List errProp = new ArrayList();
		List nonUpdateableProp = new ArrayList();
		//add all the non-updateable properties
		nonUpdateableProp.add( "pxProcessingNodeId" );
		nonUpdateableProp.add( "pyAttempts" );
		nonUpdateableProp.add( "pyItemStatus" );
		nonUpdateableProp.add( "pyItemId" );
		nonUpdateableProp.add( "pzInsKey" );
		nonUpdateableProp.add( "pxLastExecutionDateTime" );

		for ( Iterator iter = nonUpdateableProp.iterator(); iter.hasNext(); ) {
			String sProp = (String) iter.next();
			if ( aItemPage.containsKey( sProp ) ) {
				// Protected properties are compared as strings against the values read by
				// dequeueForUpdate. Properties absent from the page are not checked.
				if ( updatePage.get( sProp ) != null
						&& !updatePage.get( sProp ).toString().equals( aItemPage.getString( sProp ) ) ) {
					flag = true;
					errProp.add( sProp );
				}
			}
		}

		// When any protected property changed, the snapshot is restored onto the page, with the
		// reservation cleared and the original status put back.
		if ( flag == true ) {
			//revert the changed properties
			updatePage.putString( "pxProcessingNodeId", "" );
			updatePage.putString( "pyItemStatus", mLockedItemOriginalStatus );
			aItemPage.putAll( updatePage, (byte) 1 );
		}
		// The snapshot is cleared whether or not a change was found, so a second update without a
		// new dequeueForUpdate has nothing to compare.
		updatePage.clear();
		return errProp;
	}

	public Map passivateData()
	{
		// Only the deferred maps, the error flag, the requestor-ID flag and the node ID are
		// carried over. Any locked item is not passivated.
		Map mapQueueManager = new HashMap();
		if ( mDeferredDeleteItems != null ) {
			mapQueueManager.put( "mDeferredDeleteItems", mDeferredDeleteItems );
		}
		if ( mDeferredUpdateItems != null ) {
			mapQueueManager.put( "mDeferredUpdateItems", mDeferredUpdateItems );
		}
		mapQueueManager.put( "mHaveSetErrorMessage", mHaveSetErrorMessage );
		mapQueueManager.put( "mUseRequestorId", mUseRequestorId );
		mapQueueManager.put( "mNodeId", mNodeId );

		return mapQueueManager;
	}

	public void activate( Map aPassivatedState )
	{
		//code for mDeferredDeleteItems
		if ( aPassivatedState.containsKey( "mDeferredDeleteItems" ) ) {
			if ( aPassivatedState.get( "mDeferredDeleteItems" ) != null ) {
				// If mDeferredDeleteItems is already created then just add the new items to map.
				if ( mDeferredDeleteItems == null ) {
					mDeferredDeleteItems = new HashMap<String, String>();
				}
				mDeferredDeleteItems.putAll( (Map<String, String>) aPassivatedState.get( "mDeferredDeleteItems" ) );
			}
		}

		//code for mDeferredUpdateItems
		if ( aPassivatedState.containsKey( "mDeferredUpdateItems" ) ) {
			if ( aPassivatedState.get( "mDeferredUpdateItems" ) != null ) {
				// If mDeferredUpdateItems is already created then just add the new items to map.
				if ( mDeferredUpdateItems == null ) {
					mDeferredUpdateItems = new HashMap<String, String>();
				}
				mDeferredUpdateItems.putAll( (Map<String, String>) aPassivatedState.get( "mDeferredUpdateItems" ) );
			}
		}

		//whether an error message was added to the locked item
		if ( aPassivatedState.containsKey( "mHaveSetErrorMessage" ) ) {
			if ( (Boolean) aPassivatedState.get( "mHaveSetErrorMessage" ) != null ) {
				mHaveSetErrorMessage = (Boolean) aPassivatedState.get( "mHaveSetErrorMessage" );
			}
		}

		//Whether to use requestor id or node id while queueing
		if ( aPassivatedState.containsKey( "mUseRequestorId" ) ) {
			if ( (Boolean) aPassivatedState.get( "mUseRequestorId" ) != null ) {
				mUseRequestorId = (Boolean) aPassivatedState.get( "mUseRequestorId" );
			}
		}

		if ( aPassivatedState.containsKey( "mNodeId" ) ) {
			if ( (String) aPassivatedState.get( "mNodeId" ) != null ) {
				mNodeId = (String) aPassivatedState.get( "mNodeId" );
			}
		}

	}

}
