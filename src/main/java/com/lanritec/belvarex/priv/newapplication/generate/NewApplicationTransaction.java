package com.lanritec.belvarex.priv.newapplication.generate;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Runs application generation as a chain of milestones sharing one success flag. Once any step
 * fails, later steps are skipped, create() only records a "skipping" milestone, and
 * rollBackIfErrors() can then undo the work.
 */
public class NewApplicationTransaction
{
	public final static String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
	public final static String VERSION = "$Id: NewApplicationTransaction.java 0 2019-10-10 14:59:47Z - $";

	public static final LogHelper oLog = new LogHelper(NewApplicationTransaction.class);

	/**
	 * Overall success flag for processing all milestones
	 */
	private boolean noErrors = true;
	
	/**
	 * Provides access to the PegaAPI object
	 */
	private PegaAPI pegaAPI = null;
	
	/**
	 * This ClipboardPage is the application generator instance data (the step page)
	 */
	private ClipboardPage pyApplicationGenerator = null;
	
	/**
	 * A flag to indicate you want verbose logging for information helpful to 
	 * Pega support personnel.  This provides helpful insight into errors that occur.
	 */
	private boolean verboseModeEnabled = false;
	
	/**
	 * A flag to indicate user generation is allowed; when not set, new operators
	 * are deactivated and get a generated password
	 */
	private boolean userGenerationEnabled = false;

	/**
	 * Used as the key for the activity name when invoking activities
	 */
	private static final String PY_ACTIVITY_NAME = "pyActivityName";

	/**
	 * Used to supply the property ".pzInsKey"
	 */
	private static final String PZ_INS_KEY = ".pzInsKey";

	/**
	 * Used to supply the property ".pyLabel"
	 */
	private static final String PY_LABEL = ".pyLabel";

	/**
	 * Used to supply the property ".pxObjClass"
	 */
	private static final String PX_OBJ_CLASS = ".pxObjClass";

	/**
	 * Used for a PropRef in trackMilestone
	 */
	private static final String PY_MILESTONES_APPEND = ".pyMilestones(<append>)";

	/**
	 * Used for a PropRef in trackMilestone
	 */
	private static final String PY_MILESTONES_LAST = ".pyMilestones(<last>)";

	/**
	 * Used for a PropRef in trackMilestone
	 */
	private static final String PY_ERROR_MESSAGE_KEY_PREFIX = ".pyErrorMessageKeyPrefix";

	/**
	 * Used for a PropRef to the error message key prefix of the last milestone
	 */
	private static final String PY_MILESTONES_LAST_PY_ERROR_MESSAGE_KEY_PREFIX = ".pyMilestones(<last>).pyErrorMessageKeyPrefix";

	/**
	 * Used for a PropRef to the list of Items committed
	 */
	private static final String PY_HANDLES_OF_ITEMS_COMMITTED = ".pyHandlesOfItemsCommitted";

	/**
	 * Used for a PropRef to the list of Items pending
	 */
	private static final String PY_HANDLES_OF_ITEMS_PENDING = ".pyHandlesOfItemsPending";

	/**
	 * A null pegaAPI leaves the step page unset, so every create, track or commit call would then
	 * throw. Only construction tolerates null.
	 */
	public NewApplicationTransaction(final PegaAPI pegaAPI)
	{
		this.noErrors = true;
		this.pegaAPI = pegaAPI;
		if(null != pegaAPI)
		{
			this.pyApplicationGenerator = pegaAPI.getStepPage();
			final ClipboardPage generationSettings = this.pyApplicationGenerator.getPage(".pyGenerationSettings");
			this.verboseModeEnabled = generationSettings.getBoolean(".pyVerboseModeEnabled");
			// This name has no leading dot, unlike ".pyVerboseModeEnabled" on the line above. It
			// is read as it stands.
			this.userGenerationEnabled = generationSettings.getBoolean("pyAllowUserGeneration");
		}
	}

	public NewApplicationTransaction createRulesets()
	{
		// Rulesets and their versions are committed one by one as they are saved. Every later
		// milestone only queues its handles as pending until an explicit commit.
		return create("pyNewAppRulesets", this.pyApplicationGenerator.getProperty(".pyRulesetsToCreate"), true, false);
	}

	public NewApplicationTransaction createRulesetVersions()
	{
		return create("pyNewAppRulesetVersions", this.pyApplicationGenerator.getProperty(".pyRuleSetVersionsToCreate"), true, false);
	}

	public NewApplicationTransaction createClasses()
	{
		return create("pyNewAppClasses", this.pyApplicationGenerator.getProperty(".pyClassesToCreate"), false, false);
	}

	public NewApplicationTransaction createClassGroups()
	{
		return create("pyNewAppClassGroup", this.pyApplicationGenerator.getProperty(".pyClassGroupsToCreate"), false, false);
	}

	public NewApplicationTransaction createWorkTypeClasses()
	{
		return create("pyNewAppWorkType", this.pyApplicationGenerator.getProperty(".pyWorkTypeClassesToCreate"), false, false);
	}

	public NewApplicationTransaction createFlows()
	{
		return create("pyNewAppFlow", this.pyApplicationGenerator.getProperty(".pyFlowsToCreate"), false, false);
	}

	public NewApplicationTransaction createDatabaseTables()
	{
		return create("pyNewAppDBTable", this.pyApplicationGenerator.getProperty(".pyDatabaseTablesToCreate"), false, false);
	}

	public NewApplicationTransaction createCaseTypes()
	{
		return create("pyNewAppCaseType", this.pyApplicationGenerator.getProperty(".pyCaseTypesToCreate"), false, false);
	}

	public NewApplicationTransaction createOtherObjects()
	{
		return create("pyNewAppOther", this.pyApplicationGenerator.getProperty(".pyOtherObjectsToCreate"), false, false);
	}

	public NewApplicationTransaction createFrameworkAssets()
	{
		// This is the only list read from a nested page rather than a direct property, and it
		// forces ObjSave for every entry.
		return create("pyNewAppFramework", this.pyApplicationGenerator.getPage(".pyFrameworkAssetQueuePage").getProperty("pxResults"), false,
				true);
	}

	public NewApplicationTransaction createRelevantRecords()
	{
		return create("pyNewAppBestBets", this.pyApplicationGenerator.getProperty(".pyRelevantRecordsToAdd"), false, false);
	}

	public NewApplicationTransaction createOrganizations()
	{
		return create("pyNewAppOrg", this.pyApplicationGenerator.getProperty(".pyOrganizationsToCreate"), false, false);
	}

	public NewApplicationTransaction createDivisions()
	{
		return create("pyNewAppDiv", this.pyApplicationGenerator.getProperty(".pyDivisionsToCreate"), false, false);
	}

	public NewApplicationTransaction createUnits()
	{
		return create("pyNewAppUnit", this.pyApplicationGenerator.getProperty(".pyUnitsToCreate"), false, false);
	}

	public NewApplicationTransaction createSkins()
	{
		return create("pyNewAppSkin", this.pyApplicationGenerator.getProperty(".pySkinsToCreate"), false, false);
	}

	public NewApplicationTransaction createApplications()
	{
		return create("pyNewAppApplication", this.pyApplicationGenerator.getProperty(".pyApplicationsToCreate"), false, false);
	}

	public NewApplicationTransaction createProducts()
	{
		return create("pyNewAppProduct", this.pyApplicationGenerator.getProperty(".pyProductsToCreate"), false, false);
	}

	public NewApplicationTransaction createWorkGroups()
	{
		return create("pyNewAppWorkGroups", this.pyApplicationGenerator.getProperty(".pyWorkGroupsToCreate"), false, false);
	}

	public NewApplicationTransaction createAccessRoleNames()
	{
		return create("pyNewAppRoleNames", this.pyApplicationGenerator.getProperty(".pyAccessRoleNamesToCreate"), false, false);
	}

	public NewApplicationTransaction createAccessRoleObjects()
	{
		// Access role objects always use ObjSave, whatever doesClassRequireBasicSave would say for
		// their class.
		return create("pyNewAppRoleObjects", this.pyApplicationGenerator.getProperty(".pyAccessRoleObjsToCreate"), false, true);
	}

	public NewApplicationTransaction createAccessGroups()
	{
		return create("pyNewAppAG", this.pyApplicationGenerator.getProperty(".pyAccessgroupsToCreate"), false, false);
	}

	public NewApplicationTransaction createWorkBaskets()
	{
		return create("pyNewAppWorkbasket", this.pyApplicationGenerator.getProperty(".pyWorkbasketsToCreate"), false, false);
	}

	public NewApplicationTransaction createUsers()
	{
		return create("pyNewAppUsers", this.pyApplicationGenerator.getProperty(".pyUsersToCreate"), false, false);
	}

	/**
	 * The milestone is recorded before saving so that handleError and doAttemptCommit can read its
	 * message key prefix from the last milestone entry.
	 */
	private NewApplicationTransaction create(final String milestone, final ClipboardProperty listOfObjects, final boolean doCommit, final boolean doObjSave)
	{
		if(this.noErrors)
		{
			trackMilestone(milestone);
			this.noErrors = saveObjects(listOfObjects, doCommit, doObjSave);
		}
		else
			trackMilestone("Errors encountered - skipping: " + milestone);
		return this;
	}

	/**
	 * Moves everything pending to committed on success. It does nothing once an error has been
	 * recorded.
	 */
	public NewApplicationTransaction doCommit()
	{
		// Perform a commit if there have been no errors
		if(this.noErrors)
			this.noErrors = doAttemptCommit();
		return this;
	}

	public NewApplicationTransaction createHistoryClasses()
	{
		// If there have been no errors - create all history classes
		if(this.noErrors)
		{
			trackMilestone("pyNewAppHistoryClasses");
			// The work type classes are post-processed only if the plain classes all succeeded.
			// Each successful object triggers its own commit.
			this.noErrors = postProcessObjects(this.pyApplicationGenerator.getProperty(".pyClassesToCreate"));
		}
		if(this.noErrors)
			this.noErrors = postProcessObjects(this.pyApplicationGenerator.getProperty(".pyWorkTypeClassesToCreate"));
		return this;
	}

	public NewApplicationTransaction updateMarkedRuleSetsToUseABV()
	{
		// If there have been no errors - switch marked rulesets to application-based validation and save them
		if(this.noErrors)
		{
			trackMilestone("pyNewAppUpdateRSToABV");
			final ClipboardProperty pyRulesetsToCreate = this.pyApplicationGenerator.getProperty(".pyRulesetsToCreate");
			// Clipboard page lists are 1-based, so i runs from 1 to size inclusive. An empty list
			// is a no-op.
			for(int i = 1; i <= pyRulesetsToCreate.size(); i++)
			{
				final ClipboardPage pyRulesetToCreate = pyRulesetsToCreate.getPageValue(i);
				if(pyRulesetToCreate.getBoolean(".pyUpdateRSToABV"))
				{
					pyRulesetToCreate.putString(".pyAppBasedValidation", "true");
					// The save is not committed here, so the ruleset's handle goes onto the
					// pending list again.
					this.noErrors = saveObject(pyRulesetToCreate, false, false);
					if(!this.noErrors)
						return this;
				}
			}
		}
		return this;
	}

	public NewApplicationTransaction recreateIndexesForObjects()
	{
		// If there have been no errors - recreate indexes for various objects
		if(this.noErrors)
		{
			trackMilestone("pyNewAppReindexUserAG");
			this.noErrors = postProcessObjects(this.pyApplicationGenerator.getProperty(".pyUsersToCreate"));
		}
		if(this.noErrors)
		{
			trackMilestone("pyNewAppReindexApps");
			this.noErrors = postProcessObjects(this.pyApplicationGenerator.getProperty(".pyApplicationsToCreate"));
		}
		return this;
	}

	/**
	 * Appends a new milestone entry that holds the committed count taken before this milestone.
	 * The pending count is then set on that same last entry.
	 */
	public NewApplicationTransaction trackMilestone(final String aMessageKeyPrefix)
	{
		// Increment the milestone and set the milestone pages
		// - adding to the milestone list, and potentially tracking the current milestone
		//   for error handling purposes
		this.pyApplicationGenerator.putString(PY_MILESTONES_APPEND + ".pxCountOfCommittedRecords", String.valueOf(this.pyApplicationGenerator.getProperty(PY_HANDLES_OF_ITEMS_COMMITTED).size()));
		this.pyApplicationGenerator.putString(PY_MILESTONES_LAST + ".pxCountOfPendingRecords", String.valueOf(this.pyApplicationGenerator.getProperty(PY_HANDLES_OF_ITEMS_PENDING).size()));
		// The label is looked up as a rule message keyed "<prefix>-Desc". For example,
		// "pyNewAppOrg" becomes "pyNewAppOrg-Desc".
		final String milestoneLabel = this.pegaAPI.getRuleMessage(StringUtils.crossScriptingFilter(aMessageKeyPrefix + "-Desc"));
		this.pyApplicationGenerator.putString(PY_MILESTONES_LAST + PY_LABEL, milestoneLabel);
		this.pyApplicationGenerator.putString(PY_MILESTONES_LAST_PY_ERROR_MESSAGE_KEY_PREFIX, aMessageKeyPrefix);
		this.pyApplicationGenerator.putString(PY_MILESTONES_LAST + ".pyModificationDateTime", ThreadContainer.get().getDateTimeUtils().getCurrentTimeStamp());
		logMessage("# Milestone: " + aMessageKeyPrefix + "  "+ milestoneLabel);
		return this;
	}

	/**
	 * Save all objects in an AE property
	 * 
	 * @param listOfObjects
	 */
	private boolean saveObjects(final ClipboardProperty listOfObjects, final boolean aDoCommit, final boolean aDoObjSave)
	{
		// Iterate over all objects to save then save the object
		// - stop if one save fails
		for(int i = 1; i <= listOfObjects.size(); i++)
		{
			final ClipboardPage objectPage = listOfObjects.getPageValue(i);
			if(!saveObject(objectPage, aDoCommit, aDoObjSave))
				return false;
		}
		return true;
	}

	/**
	 * Saves a single object and then updates the "Pending" and "Committed" lists.
	 * @param aObjectPage
	 */
	private boolean saveObject(final ClipboardPage aObjectPage, final boolean aDoCommit, final boolean aDoObjSave)
	{
		// If no object page, return
		if(null == aObjectPage)
			return false;

		// Determine then object class
		final String objClass = aObjectPage.getString(PX_OBJ_CLASS);

		// In case of a new Operator, then we must reset the password with
		// a generated pw, since none is loaded in at the outset.
		if("Data-Admin-Operator-ID".equalsIgnoreCase(objClass) && "".equals(aObjectPage.getString(PZ_INS_KEY)) && !this.userGenerationEnabled)
		{
			aObjectPage.putString("pyOperatorIsDeactivated", "true");
			aObjectPage.putString("pyChangePasswordOnNextLogin", "true");
			final ClipboardPage policy = this.pegaAPI.findPage("Declare_AuthPolicies");
			final String randomPassword = this.pegaAPI.getPRCrypto().generateRandomPassword(this.pegaAPI, policy.getInteger("pyMinOperPwdLength"), policy.getInteger("pyMinNumericCharsInOperPwd"), policy.getInteger("pyMinLowerCaseCharsInOperPwd"), policy.getInteger("pyMinUpperCaseCharsInOperPwd"), policy.getInteger("pyMinSpecialCharsInOperPwd"));
			aObjectPage.putString("pyPwdCurrent", randomPassword);
		}

		// Determine how to save the object
		boolean doObjSave = aDoObjSave;
		if(!doObjSave)
			doObjSave = doesClassRequireBasicSave(objClass);

		// If the object requires a top-level page construct and save, 
		// create said page otherwise use the provided page 
		ClipboardPage pageToSave = aObjectPage;
		final boolean requiresTopLevelPage = doesObjectRequireTopLevelPageForSave(objClass);
		if(requiresTopLevelPage)
		{
			// Rule-Application is saved from a new top-level page, not the embedded list entry.
			// The finally block copies the result back even when the save fails, so messages on it
			// reach aObjectPage.
			pageToSave = this.pegaAPI.createPage(objClass, "TmpPgToSave");
			pageToSave.replace(aObjectPage);
		}
		try
		{
			// Attempt to save the object
			if(doObjSave ? !doBasicSave(pageToSave) : !doStandardSave(pageToSave))
				return false;
		}
		finally
		{
			// If a top-level page was created - copy it back to the original page and remove it from the clipboard
			if(requiresTopLevelPage)
			{
				aObjectPage.replace(pageToSave);
				pageToSave.removeFromClipboard();
			}
		}
		// Finally update the "Pending" and "Committed" lists
		return updatePendingAndCommittedLists(aObjectPage, aDoCommit);
	}

	/**
	 * Performs the basic bare bones save
	 * @param aObjectPage
	 */
	private boolean doBasicSave(final ClipboardPage aObjectPage)
	{
		try
		{
			logMessage("... Attempting to (ObjSave)");
			// The create and update audit fields must be stamped by hand here, because ObjSave
			// bypasses the Save activity.
			setCreateUpdateInformation(aObjectPage);
			this.pegaAPI.getDatabase().save(aObjectPage, false, false);
		}
		catch(final Exception e)
		{
			handleError(aObjectPage);
			return false;
		}
		// A save that throws nothing can still fail through page messages or a step status of
		// severity 30. Both count as failure.
		if(checkForMessagesOrFailStatusAndHandle(aObjectPage))
			return false;
		logMessage("... (ObjSave) successful :  " + aObjectPage.getString(PZ_INS_KEY));
		return true;
	}

	/**
	 * Performs a more involved save by invoking the relevant Save activity
	 * @param aObjectPage
	 */
	private boolean doStandardSave(final ClipboardPage aObjectPage)
	{
		// Construct a parameter page with the values to use when saving
		final ParameterPage params = new ParameterPage();
		params.putString("isAutoGenerated", "true");
		params.putString("HistoryMemo", "");
		params.putString("SkipHistory", "true");
		params.putString("SkipDateCheck", "true");
		// History and date checks are skipped for generated rules, but validation still runs. Case
		// types additionally skip the SkipSFValidation check.
		params.putString("SkipValidation", "false");
		if("Rule-Obj-CaseType".equals(aObjectPage.getString(PX_OBJ_CLASS)))
			params.putString("SkipSFValidation", "true");
		try
		{
			logMessage("... Attempting to (Save)");
			final StringMap aKeys = new HashStringMap();
			aKeys.putString(PY_ACTIVITY_NAME, "Save");
			this.pegaAPI.doActivity(aKeys, aObjectPage, params);
		}
		catch(final Exception e)
		{
			handleError(aObjectPage);
			return false;
		}
		if(checkForMessagesOrFailStatusAndHandle(aObjectPage))
			return false;
		logMessage("... (Save) successful :  " + aObjectPage.getString(PZ_INS_KEY));
		return true;
	}

	private boolean updatePendingAndCommittedLists(final ClipboardPage aObjectPage, final boolean aDoCommit)
	{
		if(aDoCommit)
		{
			// If we commit then move the item to the "Committed" list
			if(!doAttemptCommit())
				return false;
			// The handle is prepended only if it is not already listed. After doAttemptCommit has
			// already moved the pending handles to the committed list, this avoids duplicates.
			prependToStringListIfUnique(this.pyApplicationGenerator.getProperty(".pyHandlesOfItemsCommitted"), aObjectPage.getString(PZ_INS_KEY));
		}
		else
		{
			// Otherwise move it to the "Pending" list
			this.pyApplicationGenerator.getProperty(".pyHandlesOfItemsPending").add(aObjectPage.getString(PZ_INS_KEY));
		}
		return true;
	}

	private boolean doAttemptCommit()
	{
		// The last milestone's key prefix is only used for logging here. handleError reads it
		// again for the error label.
		final String sMessagePrefix = this.pyApplicationGenerator.getString(PY_MILESTONES_LAST_PY_ERROR_MESSAGE_KEY_PREFIX);
		logMessage("+++ Performing commit in Milestone: " + this.pegaAPI.getRuleMessage(StringUtils.crossScriptingFilter(sMessagePrefix + "-Desc")));
		try
		{
			this.pegaAPI.getDatabase().commit();
		}
		catch(final DatabaseException e)
		{
			handleError(null);
			return false;
		}
		if(checkForMessagesOrFailStatusAndHandle(null))
			return false;
		// Pending handles count as committed only after the commit succeeded and no severity-30
		// status is present.
		movePendingToCommitted();
		return true;
	}

	private boolean checkForMessagesOrFailStatusAndHandle(final ClipboardPage aObjectPage)
	{
		// Severity 30 is the failure level that handleError sets and that every failure check here
		// compares against.
		if(((null != aObjectPage) && aObjectPage.hasMessages()) || (this.pegaAPI.getStepStatus().getWorstSeverity() == 30))
		{
			handleError(aObjectPage);
			return true;
		}
		return false;
	}

	private boolean postProcessObjects(final ClipboardProperty listOfObjects)
	{
		// Iterate over all objects in the list
		for(int i = 1; i <= listOfObjects.size(); i++)
		{
			// Make sure the object can be processed
			final ClipboardPage objectPage = listOfObjects.getPageValue(i);
			if(!this.processObjectPostSave(objectPage))
				return false;
		}
		return true;
	}

	private boolean processObjectPostSave(final ClipboardPage objectPage)
	{
		// If no object to process, then fail
		if(null == objectPage)
			return false;

		// Create temp parent page and provide standard identifier name to activity
		final ClipboardPage topLevelObjectPage = this.pegaAPI.createPage("", "");
		topLevelObjectPage.replace(objectPage);
		topLevelObjectPage.rename("TopLevelObjectPage");
		boolean saveSuccessful;
		try
		{
			final StringMap aKeys = new HashStringMap();
			final ParameterPage params = new ParameterPage();
			aKeys.putString(PY_ACTIVITY_NAME, "pzProcessObjectPostSaveForAE");
			this.pegaAPI.doActivity(aKeys, topLevelObjectPage, params);
			saveSuccessful = (!params.getAsBoolean("bError") && !objectPage.hasMessages() && this.pegaAPI.getStepStatus().getWorstSeverity() != 30);
		}
		catch(final Exception e)
		{
			// An exception here fails without calling handleError, so no error label or page
			// messages are recorded for it.
			return false;
		}
		finally
		{
			objectPage.replace(topLevelObjectPage);
			topLevelObjectPage.removeFromClipboard();
		}
		// Every successful post-processed object is committed immediately.
		saveSuccessful = saveSuccessful ? doAttemptCommit() : saveSuccessful;
		return saveSuccessful;
	}
	
	private void handleError(final ClipboardPage objectPage)
	{
		// Generate the error messages
		final String lastMileStoneMsgPrefix = this.pyApplicationGenerator.getString(PY_MILESTONES_LAST_PY_ERROR_MESSAGE_KEY_PREFIX);
		final ClipboardPage pyError = this.pyApplicationGenerator.getPage(".pyError");
		// The error label comes from the rule message "<prefix>-Error" of the last milestone. For
		// example, "pyNewAppOrg" becomes "pyNewAppOrg-Error".
		pyError.putString(PY_LABEL, this.pegaAPI.getRuleMessage(StringUtils.crossScriptingFilter(lastMileStoneMsgPrefix) + "-Error"));
		final StringBuilder errorMsg = StringBuilderFactory.acquire();
		errorMsg.append("!!! ").append(pyError.getString(".pyLabel")).append("[");
		
		// If an object was provided
		if(null != objectPage)
		{
			final ParameterPage params = new ParameterPage();
			params.putParamValue("pageName", objectPage.getReference());
			final StringMap aKeys = new HashStringMap();
			aKeys.putString(PY_ACTIVITY_NAME, "pzPageMessagesToPageList");
			// This copies the object's page messages into pyError.pxResults, which the loop below
			// appends to the log line.
			this.pegaAPI.doActivity(aKeys, pyError, params);
			try
			{
				pyError.putString(".pxInsName", this.pegaAPI.getDatabase().getHandle(objectPage));
			}
			catch(final DatabaseException e)
			{
				oLog.error("Failed to get handle for object in handleError");
			}
			errorMsg.append("[pzInsKey : ").append(pyError.getString(".pxInsName")).append("]");
		}
		final ClipboardProperty errorResults = pyError.getProperty("pxResults");
		for(int i = 1; i <= errorResults.size(); i++)
		{
			final ClipboardPage errorResult = errorResults.getPageValue(i);
			errorMsg.append(" [").append(errorResult.getString("pyLabel")).append(":").append(errorResult.getString("pyDescription")).append("] ");
		}
		oLog.error(errorMsg.toString());
		StringBuilderFactory.release(errorMsg);
		// Setting severity 30 here is what makes later failure checks treat this step as failed.
		this.pegaAPI.getStepStatus().set(30, pyError.getString(".pyLabel"),"");
	}

	/**
	 * If errors were encountered, then perform a rollback
	 */
	protected void rollBackIfErrors()
	{
		//  If errors were encountered, then perform a rollback
		if(!this.noErrors)
		{
			//  Perform a Rollback and delete created objects
			logMessage("--- Performing Rollback");
			doRollback();
			deleteObjects();
			final ClipboardPage appConfigPg = this.pegaAPI.getStepPage().getParentPage();
			final String worstMsg = this.pegaAPI.getStepStatus().getWorstMessage();
			if(!appConfigPg.hasMessages() && !"".equals(worstMsg))
				appConfigPg.addMessage(worstMsg);
		}
	}

	/**
	 * Performs a rollback
	 */
	private void doRollback()
	{
		// Rollback - noting failure
		try
		{
			this.pegaAPI.getDatabase().rollback();
		}
		catch(final PRException pre)
		{
			oLog.error("Failure during rollback", pre);
		}
	}

	private void deleteObjects()
	{
		// Save the worst message
		final String failMessage = this.pegaAPI.getStepStatus().getWorstMessage();
		//  Delete the objects
		this.pegaAPI.getStepStatus().clear();
		final ClipboardProperty committedItems = this.pyApplicationGenerator.getIfPresent(PY_HANDLES_OF_ITEMS_COMMITTED);
		if(committedItems != null)
		{
			for(Iterator myPageList = committedItems.iterator(); myPageList.hasNext();)
			{
				final String insKey = ((ClipboardProperty) myPageList.next()).getStringValue();
				ClipboardPage objectToDelete = null;
				try
				{
					// A handle that cannot be opened leaves objectToDelete null. deleteObject then
					// skips it and the loop continues with the next handle.
					objectToDelete = this.pegaAPI.getDatabase().open(insKey, false, false, false, null);
				}
				catch(DatabaseException e)
				{
					oLog.error("Unable to open object by handle for inskey:" + insKey + e.getMessage(), e);
				}
				logMessage("Attempting to delete object: " + insKey);
				deleteObject(objectToDelete);
			}
		}

		// Restore the failure status with the saved message
		this.pegaAPI.getStepStatus().set(30, failMessage, "");
	}

	/**
	 * Each object is deleted and committed on its own. A failed delete is rolled back and cleared,
	 * so the remaining deletes still run.
	 */
	private void deleteObject(final ClipboardPage objectToDelete)
	{
		if(null == objectToDelete)
			return;
		// Now delete the object
		final ParameterPage params = new ParameterPage();
		params.putString("memo", "Rolling back application generation");
		params.putString("bSkipEventCreation","true");
		try
		{
			final StringMap aKeys = new HashStringMap();
			aKeys.putString(PY_ACTIVITY_NAME, "Delete");
			this.pegaAPI.doActivity(aKeys, objectToDelete, params);
		}
		catch(final Exception e)
		{
			doRollback();
			return;
		}
		if(this.pegaAPI.getStepStatus().getWorstSeverity() == 30)
		{
			logMessage("Failed to delete object: " + this.pegaAPI.getStepStatus().getWorstMessage());
			this.pegaAPI.getStepStatus().clear();
			doRollback();
		}
		else
		{
			try
			{
				this.pegaAPI.getDatabase().commit();
			}
			catch(final DatabaseException de)
			{
				oLog.error("Error in deletion commit() for: "+objectToDelete.getString(".pzInsKey"), de);
			}
		}
	}

	private void logMessage(final String message)
	{
		if(this.verboseModeEnabled)
		{
			oLog.infoForced(message);
			this.pegaAPI.logTraceEvent("Log Messages", "Message", "", "Pega-RulesEngine", message, "Log-Message", false, this.pegaAPI.getPrimaryPage(),  this.pegaAPI.getParameterPage(), null);
		}
	}

	/**
	 * Classes listed here are stored by a direct database save. All others go through the Save
	 * activity.
	 */
	private boolean doesClassRequireBasicSave(final String objClass) 
	{
		switch(objClass)
		{
			case "Rule-Obj-Class":
			case "Rule-Obj-WorkParties":
			case "Data-Admin-Organization":
			case "Data-Admin-OrgDivision":
			case "Data-Admin-OrgUnit":
			case "Data-Admin-Operator-ID":
			case "Data-Admin-WorkGroup":
			case "Data-Admin-WorkBasket":
			case "Data-Rule-AppMetadata":
			case "Data-Tag-RelevantRecord":
			case "Rule-Access-Role-Name":
			case "Rule-Access-Role-Object":
			case "Rule-Access-Deny-Obj":
				return true;
			default:
				return false;
		}
	}

	private boolean doesObjectRequireTopLevelPageForSave(final String objClass) 
	{
		switch(objClass)
		{
			case "Rule-Application":
				return true;
			default:
				return false;
		}
	}

	private boolean prependToStringListIfUnique(final ClipboardProperty myStringList, final String myValue)
	{
		try
		{
			return (Boolean) this.pegaAPI.invokeLibraryRuntime("pega_rules_utilities", "pxPrependToStringListIfUnique--(ClipboardProperty,String)", new Object[] { myStringList, myValue });
		}
		catch(final Exception e)
		{
			oLog.error("Exception while calling pega_rules_utilities.pxPrependToStringListIfUnique", e);
			return false;
		}
	}
	
	/**
	 * Helper method to move items from Pending to Committed
	 */
	private void movePendingToCommitted() 
	{
		// Get the pending items and for each one
		// - place on the list of committed items
		// and then remove the pending list
		final ClipboardProperty pendingItems = this.pyApplicationGenerator.getIfPresent(PY_HANDLES_OF_ITEMS_PENDING);
		if(pendingItems != null)
		{
			for(Iterator myPageList = pendingItems.iterator(); myPageList.hasNext();) 
			{
				prependToStringListIfUnique(this.pyApplicationGenerator.getProperty(PY_HANDLES_OF_ITEMS_COMMITTED), ((ClipboardProperty) myPageList.next()).getStringValue());
			}
			pendingItems.removeFromClipboard();
		}
	}

	private void setCreateUpdateInformation(final ClipboardPage aObjectPage)
	{
		final String objClass = aObjectPage.getString(PX_OBJ_CLASS);
		// These two classes never get the audit fields stamped.
		if(!"Data-Tag-RelevantRecord".equals(objClass) && !"Data-Rule-AppMetadata".equals(objClass))
		{
			try
			{
				final ClassDefinition classDef = this.pegaAPI.getDatabase().getClassDef(objClass);
				if(classDef != null && !classDef.isMappedToExternalTable())
				{
					final ClipboardPage pxRequestor = this.pegaAPI.findPage("pxRequestor");
					String pyUserIdentifier = pxRequestor.getString(".pyUserIdentifier");
					// Empty requestor values fall back to fixed administrator identity strings.
					pyUserIdentifier = "".equals(pyUserIdentifier) ? "Administrator@company.example" : pyUserIdentifier;
					String pyUserName = pxRequestor.getString(".pyUserName");
					pyUserName = "".equals(pyUserName) ? "Administrator" : pyUserName;
					
					// Determine the current system and date/time
					final String systemID = this.pegaAPI.findPage("pxProcess").getString(".pxSystemName");
					final String currentTimeUnique = ThreadContainer.get().getDateTimeUtils().getCurrentTimeStamp();
					// Set the Create Date/Time/Operator/System Information
					aObjectPage.putString(".pxCreateOperator", pyUserIdentifier);
					aObjectPage.putString(".pxCreateOpName", pyUserName);
					aObjectPage.putString(".pxCreateSystemID", systemID);
					aObjectPage.putString(".pxCreateDateTime", currentTimeUnique);
					aObjectPage.putString(".pxUpdateOperator", pyUserIdentifier);
					aObjectPage.putString(".pxUpdateOpName", pyUserName);
					aObjectPage.putString(".pxUpdateSystemID", systemID);
					aObjectPage.putString(".pxUpdateDateTime", currentTimeUnique);
				}
			}
			catch(DatabaseException e)
			{
				// Failing to read the class definition is logged and cleared rather than failing
				// the save. The object is then saved without audit fields.
				this.pegaAPI.getStepStatus().clear();
				logMessage("Failed to determine if " + objClass + " is mapped to external table");
			}
		}
	}
}
