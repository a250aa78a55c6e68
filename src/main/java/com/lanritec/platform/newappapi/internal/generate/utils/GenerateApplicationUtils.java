package com.lanritec.platform.newappapi.internal.generate.utils;

import com.google.common.collect.Maps;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.NewApplicationUtils;
import com.lanritec.platform.newappapi.internal.config.Queue;
import com.lanritec.platform.newappapi.internal.config.Queues;
import com.lanritec.platform.newappapi.internal.generate.GenerateApplicationTransaction;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;

import java.util.Map;

/**
 * The utility set that the generated transaction depends on
 */
public class GenerateApplicationUtils {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(GenerateApplicationTransaction.class);

  private final PegaAPI pegaAPI;

  private final ClipboardPage pyApplicationGenerator;

  private final Database database;

  private final DateTimeUtils dateTimeUtils;

  private final ProcessingStatus stepStatus;

  private final ClipboardProperty committedItems;

  private final Map<String, ClipboardPage> mapOfExistingNonVersionedRules;
  private final Queues queues;
  private final NewApplicationUtils utils;

  private boolean verboseModeEnabled;
  private boolean userGenerationEnabled;

  public GenerateApplicationUtils(INewApplicationTransaction newAppTransaction) {
    utils = newAppTransaction.getUtils();
    pegaAPI = newAppTransaction.getPegaAPI();
    database = pegaAPI.getDatabase();
    pyApplicationGenerator = newAppTransaction.getGenerationPage();
    final ClipboardPage generationSettings = newAppTransaction.getConfiguration()
        .getGenerationSettings();
    verboseModeEnabled = generationSettings.getBoolean(".pyVerboseModeEnabled");
    userGenerationEnabled = generationSettings.getBoolean("pyAllowUserGeneration");
    dateTimeUtils = pegaAPI.getDateTimeUtils();
    stepStatus = pegaAPI.getStepStatus();
    queues = newAppTransaction.getQueues();
    committedItems = queues.getCommittedItems();
    mapOfExistingNonVersionedRules = Maps.newHashMap();
  }

  /**
   * If in verbose mode, log the given messages passed to the method.
   */
  public void logMessage(final String aMessage) {
    if (!verboseModeEnabled) {
      return;
    }
    oLog.infoForced(aMessage);
    pegaAPI
        .logTraceEvent(
            "Debug",
            "Message",
            "",
            "Pega-RulesEngine",
            aMessage,
            "",
            true,
            pegaAPI.getPrimaryPage(),
            pegaAPI.getParameterPage(),
            null);
  }

  /**
   * Attempt to save all of the items in the given queue
   *
   * @return true if saving of all objects was successful. If aDoCommit was true, true means the
   * objects were successfully committed to the database
   */
  public boolean saveObjects(Queue objectQueue, boolean aDoCommit, boolean aDoObjSave) {
    // Every queued page goes through saveObject with the same flags, and the result is whatever
    // the queue's processItems makes of the per-page booleans.
    return objectQueue.processItems(page -> saveObject(page, aDoCommit, aDoObjSave));
  }

  /**
   * The method by which all objects get saved. Performs steps common to both standard and basic
   * save methods by calling the appropriate helper methods.
   *
   * @param aObjectPage - the page to save
   * @param aDoCommit - do the commit if successful
   * @param aDoObjSave - use objSave; classes that require a basic save force this to true.
   * @return - did the save succeed
   */
  public boolean saveObject(ClipboardPage aObjectPage, boolean aDoCommit, boolean aDoObjSave) {
    if (aObjectPage == null) {
      return false;
    }

    // The operator check runs before the save so that deactivation and the random password are
    // written in the same save.
    flagOperatorAsDisabled(aObjectPage);
    boolean doObjSave = aDoObjSave || doesClassRequireBasicSave(
        aObjectPage.getString("pxObjClass"));
    // Short-circuit: a page is recorded as pending or committed only after its save succeeded, so
    // a failed page never appears in the committed list that deleteObjects undoes.
    return attemptSave(aObjectPage, doObjSave) && updatePendingAndCommittedLists(
        aObjectPage, aDoCommit);
  }

  boolean attemptSave(ClipboardPage aObjectPage, boolean doObjSave) {
    if (aObjectPage == null) {
      return false;
    }
    ClipboardPage pageToSave = aObjectPage;
    String objClass = aObjectPage.getString("pxObjClass");
    boolean requiresTopLevelPage = doesObjectRequireTopLevelPageForSave(objClass);
    // Pages of this class are copied onto a temporary top-level page for the save and copied back
    // afterwards, so the caller's page also receives any properties the save sets.
    if (requiresTopLevelPage) {
      pageToSave = pegaAPI.createPage(objClass, "TmpPgToSave");
      pageToSave.replace(aObjectPage);
    }
    // The prior state is cached before the save overwrites it, so a rollback can restore a
    // non-versioned record instead of deleting it.
    cacheNonRuleResolvedInstance(pageToSave);
    boolean saveSuccessful =
        doObjSave ? doBasicSave(pageToSave) : doStandardSave(pageToSave);

    if (requiresTopLevelPage) {
      aObjectPage.replace(pageToSave);
      pageToSave.removeFromClipboard();
    }
    return saveSuccessful;
  }

  /**
   * Set pyOperatorIsDeactivated on operator IDs, require a password change on next login and
   * assign a random password.
   * If no InsKey is present assume that this is an operator that is initially created disabled
   *
   * @param aObjectPage The page to check
   */
  void flagOperatorAsDisabled(ClipboardPage aObjectPage) {
    if (aObjectPage == null) {
      return;
    }
    if ("Data-Admin-Operator-ID".equalsIgnoreCase(aObjectPage.getString("pxObjClass"))) {
      // An empty pzInsKey marks an operator that has not been saved yet. Existing operators, and
      // all operators when user generation is allowed, are left unchanged.
      if ("".equals(aObjectPage.getString("pzInsKey")) && !userGenerationEnabled) {
        aObjectPage.putString("pyOperatorIsDeactivated", "true");
        aObjectPage.putString("pyChangePasswordOnNextLogin", "true");

        ClipboardPage policy = pegaAPI.findPage("Declare_AuthPolicies");
        // The password length and character-class minimums come from the Declare_AuthPolicies
        // page, so the generated password meets the same policy as user-set passwords.
        String randomPassword = pegaAPI.getPRCrypto().generateRandomPassword(pegaAPI,
            policy.getInteger("pyMinOperPwdLength"), policy.getInteger("pyMinNumericCharsInOperPwd"),
            policy.getInteger("pyMinLowerCaseCharsInOperPwd"), policy.getInteger("pyMinUpperCaseCharsInOperPwd"),
            policy.getInteger("pyMinSpecialCharsInOperPwd"));
        aObjectPage.putString("pyPwdCurrent", randomPassword);
      }
    }
  }

  /**
   * Store a non-rule resolved instance for restoration later if the commit fails.
   *
   * @param aObjectPage - the page to possibly cache.
   */
  void cacheNonRuleResolvedInstance(ClipboardPage aObjectPage) {
    IRecordManagementUtils recordManagementUtils = utils.getRecordMgmtUtils();
    String insKey = aObjectPage.getString("pzInsKey");

    try {
      ClipboardPage openPage;

      // Only the first state seen for a key is kept, so a later save of the same record in this
      // transaction cannot replace the true original. A versioned class, or a record that does not
      // yet exist (open returns null), is not cached.
      if (mapOfExistingNonVersionedRules.get(insKey) == null &&
          !recordManagementUtils.doesClassUseVersioning(aObjectPage.getString("pxObjClass")) &&
          (openPage = database.open(aObjectPage, true)) != null) {
        mapOfExistingNonVersionedRules.put(insKey, openPage);
      }

    } catch (DatabaseException e) {
      // A failed open is only logged; the save still goes ahead, and that record will then be
      // deleted rather than restored on rollback.
      oLog.error("Failed to open non rule resolved instance");
    }
  }

  /**
   * Executes objsave using the given page.
   * Will log the action results.
   * Will handle interpreting the results.
   *
   * @param aObjectPage - the object page to save
   * @return true if the objSave was successful
   */
  boolean doBasicSave(ClipboardPage aObjectPage) {
    if (!attemptBasicSave(aObjectPage)) {
      return false;
    } else if (checkForMessagesOrFailStatusAndHandle(aObjectPage)) {
      try {
        logMessage("... (ObjSave) failed: " + database.getHandle(aObjectPage));
      } catch (DatabaseException de) {
        oLog.error("Failed to acquire handle for object being Obj-Saved");
      }
      return false;
    } else {
      logMessage("... (ObjSave) successful :  " + aObjectPage.getString("pzInsKey"));
      return true;
    }
  }

  /**
   * Attempts to execute ObjSave on the given page.
   * If an error occurs, it will call {@link #handleError(ClipboardPage)} to handle the error
   * consistently.
   *
   * @param aObjectPage - the object page to save
   * @return true if no errors were caught (other errors may still occur)
   */
  boolean attemptBasicSave(ClipboardPage aObjectPage) {
    try {
      logMessage("... Attempting to (ObjSave)");
      setCreateUpdateInformation(aObjectPage);
      // The timestamps and creators are set here by hand because this path skips the Save
      // activity.
      database.save(aObjectPage, false, false);
    } catch (Exception e) {
      handleError(aObjectPage);
      return false;
    }
    return true;
  }

  /**
   * Executes the Save activity using the given page.
   * Will log the action results.
   * Will handle interpreting the results.
   *
   * @param aObjectPage - the object page to save
   * @return true if the Save was successful
   */
  boolean doStandardSave(ClipboardPage aObjectPage) {
    if (!attemptStandardSave(aObjectPage)) {
      return false;
    } else if (checkForMessagesOrFailStatusAndHandle(aObjectPage)) {
      try {
        logMessage("... (Save) failed: " + database.getHandle(aObjectPage));
      } catch (DatabaseException de) {
        oLog.error("Failed to acquire handle for object being Saved");
      }
      return false;
    } else {
      logMessage("... (Save) successful : " + aObjectPage.getString("pzInsKey"));
      return true;
    }
  }

  /**
   * Attempts to execute Save on the given page.
   * Save is preceded by setting the parameters:
   * .isAutoGenerated - That the save is performed by the system
   * .HistoryMemo - Blank memo to avoid prompting the user
   * .SkipHistory - true will skip history creation
   * .SkipValidation - true will skip validation process
   * .SkipDateCheck - true will skip the date fields consistent validation for a case type rule
   * instance
   * .SkipSFValidation - set to true for case type rule instances
   * <p>
   * If an error occurs, it will call {@link #handleError(ClipboardPage)} to handle the error
   * consistently.
   *
   * @param aObjectPage - the object page to save
   * @return true if no errors were caught (other errors/warnings may still occur)
   */
  boolean attemptStandardSave(ClipboardPage aObjectPage) {
    ParameterPage params = utils.getNewParameterPage();

    params.putString("isAutoGenerated", "true");
    params.putString("HistoryMemo", "");
    params.putString("SkipHistory", "true");
    params.putString("SkipDateCheck", "true");
    // Validation still runs ("false"), while history and date checks are skipped.
    params.putString("SkipValidation", "false");
    params.putString("savedFromNewAppAPI", "true");

    if ("Rule-Obj-CaseType".equals(aObjectPage.getString("pxObjClass"))) {
      params.putString("SkipSFValidation", "true");
    }

    try {
      logMessage("... Attempting to (Save)");
      utils.callActivity(aObjectPage, "Save", params);
    } catch (Exception e) {
      handleError(aObjectPage);
      return false;
    }
    return true;
  }

  /**
   * Without a commit, the key waits in the queued list; the next successful doAttemptCommit moves
   * it to the committed list.
   */
  boolean updatePendingAndCommittedLists(ClipboardPage aObjectPage, boolean aDoCommit) {
    //get the pzInsKey to add to the lists
    String pzInsKey = aObjectPage.getString("pzInsKey");
    //commit if required
    if (aDoCommit) {
      // if the commit fails handleError will be called
      if (!doAttemptCommit()) {
        return false;
      } else {
        // commit was successful, prepend to the committedObjects list (if not already present)
        utils.prependToStringListIfUnique(committedItems, pzInsKey);
        return true;
      }
    }

    // if not committing, add the item to the pending list
    queues.getQueuedItems().add(pzInsKey);
    return true;
  }

  /**
   * Attempt to commit pending items
   *
   * @return True if commit is successful.
   */
  public boolean doAttemptCommit() {
    // if there is nothing to commit, skip immediate return
    if (queues.getQueuedItems().size() == 0) {
      return true;
    }

    try {
      logCommitMessage();
      database.commit();
    } catch (DatabaseException e) {
      handleError(null);
      return false;
    }

    // A null page means only the step status is checked, since a commit has no single page with
    // messages.
    if (checkForMessagesOrFailStatusAndHandle(null)) {
      return false;
    } else {
      movePendingToCommitted();
      return true;
    }
  }

  boolean checkForMessagesOrFailStatusAndHandle(ClipboardPage aObjectPage) {
    // severity 30 is the failure status
    if ((aObjectPage != null && aObjectPage.hasMessages())
        || stepStatus.getWorstSeverity() == 30) {
      handleError(aObjectPage);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Attempt to run the post save processing for all objects specified.
   *
   * @param objectQueue The all the objects to process.
   * @return true if post save processing was success and committed, false otherwise.
   */
  public boolean postProcessObjects(Queue objectQueue) {
    return objectQueue.processItems(this::processObjectPostSave);
  }

  /**
   * Run the post save process on the supplied object
   *
   * @param objectPage Run postsave on this object
   * @return true if post save processing was success and committed, false otherwise.
   */
  boolean processObjectPostSave(ClipboardPage objectPage) {
    if (objectPage == null) {
      return false;
    }

    // The post-save activity runs against a fresh top-level copy named TopLevelObjectPage. The
    // result is copied back and the copy removed even when the activity throws.
    ClipboardPage topLevelObjectPage = pegaAPI.createPage("", "");
    topLevelObjectPage.replace(objectPage);
    topLevelObjectPage.rename("TopLevelObjectPage");

    boolean success;
    try {
      logMessage("Performing postprocessing on: " + topLevelObjectPage.getString("pzInsKey"));
      final ParameterPage params = utils.getNewParameterPage();
      params.putString("savedFromNewAppAPI", "true");
      utils.callActivity(topLevelObjectPage, "pzProcessObjectPostSaveForAE", params);
      boolean saveSuccessful = !params.getAsBoolean("bError")
          && !topLevelObjectPage.hasMessages()
          && stepStatus.getWorstSeverity() != 30;
      // A post-save step counts as done only once its changes are committed.
      success = saveSuccessful && doAttemptCommit();
    } catch (Exception e) {
      oLog.error("Error during post processing of objects", e);
      success = false;
    }

    objectPage.replace(topLevelObjectPage);
    topLevelObjectPage.removeFromClipboard();
    return success;
  }

  /**
   * Take control of error handling in the transaction.
   * This will set a page with the error msg.
   * Set the step status to FAIL to force rollback.
   *
   * @param objectPage - the page to report on in the case of save failure
   */
  void handleError(ClipboardPage objectPage) {

    String lastMileStoneMsgPrefix = pyApplicationGenerator.getString(
        ".pyMilestones(<last>).pyErrorMessageKeyPrefix");

    // The error is reported on the generator page, with a label looked up from the prefix of the
    // most recent milestone.
    ClipboardPage pyError = pyApplicationGenerator.getPage(".pyError");

    String ruleMessageText = pegaAPI.getRuleMessage(
        StringUtils.crossScriptingFilter(lastMileStoneMsgPrefix) + "-Error");

    pyError.putString("pyLabel", ruleMessageText);

    StringBuilder errorMsg = StringBuilderFactory.acquire();
    errorMsg.append("!!! ").append(ruleMessageText).append("[");

    if (objectPage != null) {
      final ParameterPage params = utils.getNewParameterPage();
      params.putParamValue("pageName", objectPage.getReference());
      // This copies the object's page messages into pyError.pxResults, which the loop below
      // appends to the log text.
      utils.callActivity(pyError, "pzPageMessagesToPageList", params);
      try {
        pyError.putString(".pxInsName", database.getHandle(objectPage));
      } catch (DatabaseException e) {
        oLog.error("Failed to get handle for object in handleError");
      }
      errorMsg.append("[pzInsKey : ").append(pyError.getString(".pxInsName")).append("]");
    }

    ClipboardProperty errorResults = pyError.getProperty("pxResults");

    for (int i = 1; i <= errorResults.size(); i++) {
      ClipboardPage errorResult = errorResults.getPageValue(i);
      errorMsg.append(" [").
          append(errorResult.getString("pyLabel")).
          append(":").
          append(errorResult.getString("pyDescription")).
          append("] ");
    }
    String msg = errorMsg.toString();

    oLog.error(msg);

    pyApplicationGenerator.putString("pyTransientText", msg);

    // The builder goes back to the factory only after toString, so msg stays valid.
    StringBuilderFactory.release(errorMsg);

    // Setting severity 30 is what later checks take as failure, which leads to rollback and
    // deletion.
    stepStatus.set(30, ruleMessageText, "");
  }

  /**
   * Roll back the uncommitted database changes
   */
  public void doRollback() {
    try {
      database.rollback();
    } catch (PRException pre) {
      oLog.error("Failure during rollback", pre);
    }
  }

  /**
   * Delete the committed objects, restoring cached non-versioned objects to their original state.
   */
  public void deleteObjects() {
    // The failure message is saved first because clear() wipes it, and the delete activities need
    // a clean status to report their own failures. The message is set again at the end, so the
    // step still ends in failure.
    final String failMessage = stepStatus.getWorstMessage();

    stepStatus.clear();

    // Items are handled in list order. Keys are prepended, so the newest objects are undone first,
    // dependents before the things they depend on.
    for (int i = 1; i <= committedItems.size(); i++) {
      String insKey = committedItems.getStringValue(i);
      ClipboardPage existingObject = mapOfExistingNonVersionedRules.get(insKey);

      if (existingObject != null) {
        try {
          logMessage("Restoring : " + insKey + " to original state");
          database.save(existingObject, false, false);
          database.commit();
        } catch (DatabaseException e) {
          oLog.error("Failed to restore non-versioned object", e);
        }
      } else {
        logMessage("Attempting to delete object: " + insKey);
        // A key with no cached original was created by this run, so it is deleted; a record that
        // cannot be opened comes back null and is skipped.
        deleteObject(utils.getRecordMgmtUtils().attemptOpenRecord(insKey));
      }
    }

    stepStatus.set(30, failMessage, "");
  }

  /**
   * Delete the given object. If it fails, rollback and stop
   *
   * @param aObjectPage - the object page to attempt deletion on.
   */
  void deleteObject(ClipboardPage aObjectPage) {
    if (aObjectPage == null) {
      return;
    }

    try {
      ParameterPage params = utils.getNewParameterPage();
      params.putString("memo", "Rolling back application generation");
      params.putString("bSkipEventCreation", "true");
      utils.callActivity(aObjectPage, "Delete", params);

    } catch (Exception e) {
      doRollback();
    }

    // A failed delete is logged and its status cleared so the remaining deletions still run. The
    // rollback drops only this object's uncommitted changes.
    if (stepStatus.getWorstSeverity() == 30) {
      String msg = "Failed to delete object: " + stepStatus.getWorstMessage();
      oLog.error(msg);
      stepStatus.clear();
      doRollback();
    } else {
      try {
        database.commit();
      } catch (DatabaseException de) {
        oLog.error("Error when committing deletion", de);
      }
    }
  }

  /**
   * Log the current phase
   */
  void logCommitMessage() {
    // The early return avoids the rule-message lookup when the text would not be logged anyway.
    if (!verboseModeEnabled) {
      return;
    }
    String sMessagePrefix =
        pyApplicationGenerator.getString(".pyMilestones(<last>).pyErrorMessageKeyPrefix");
    String ruleMessageText = pegaAPI.getRuleMessage(
        StringUtils.crossScriptingFilter(sMessagePrefix + "-Desc"));
    logMessage("+++ Performing commit in Milestone: " + ruleMessageText);
  }

  /**
   * These classes always go through the direct database save, whatever the caller asked for.
   */
  boolean doesClassRequireBasicSave(String objClass) {
    switch (objClass) {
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
      case "Rule-Access-Role-Obj":
      case "Rule-Access-Deny-Obj":
        return true;
    }

    return false;
  }

  boolean doesObjectRequireTopLevelPageForSave(String objClass) {
    return "Rule-Application".equals(objClass);
  }

  void movePendingToCommitted() {
    final ClipboardProperty pendingItems = queues.checkQueuedItems();

    if (pendingItems == null) {
      return;
    }

    // Once committed, pending keys move to the committed list without duplicates, and the pending
    // list is then removed so it cannot be moved twice.
    for (ClipboardProperty pendingItem : (Iterable<ClipboardProperty>) pendingItems) {
      utils.prependToStringListIfUnique(committedItems, pendingItem.getStringValue());
    }

    pendingItems.removeFromClipboard();
  }

  void setCreateUpdateInformation(ClipboardPage aObjectPage) {
    String objClass = aObjectPage.getString("pxObjClass");
    // These two classes are saved without creator or update stamps.
    if ("Data-Tag-RelevantRecord".equals(objClass) || "Data-Rule-AppMetadata".equals(objClass)) {
      return;
    }

    ClipboardPage pxRequestor = pegaAPI.findPage("pxRequestor");
    String pyUserIdentifier = pxRequestor.getString(".pyUserIdentifier");
    // When the requestor has no identity, fixed administrator values are used so the stamps are
    // never empty.
    pyUserIdentifier = "".equals(pyUserIdentifier) ? "Administrator@vendor.example" : pyUserIdentifier;

    String pyUserName = pxRequestor.getString(".pyUserName");
    pyUserName = "".equals(pyUserName) ? "Administrator" : pyUserName;

    String systemID = pegaAPI.findPage("pxProcess").getString(".pxSystemName");

    // Create and update share a single timestamp, so a new record shows identical create and
    // update times.
    String currentTimeUnique = dateTimeUtils.getCurrentTimeStamp();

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
