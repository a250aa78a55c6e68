/*
 * Runs the common record operations (delete, save, save-as and open) by invoking named platform
 * activities on clipboard pages through RecordManagementUtils. Each operation pushes an activity
 * stack frame, calls its activities in a fixed order, and after each step checks step status, page
 * messages or status parameters. It commits only after every check passes, rolls back or reports
 * through shared helpers on failure, and pops the frame in a finally block. Open loads the record
 * into a page named TempOpenPage by keys, name, SCM pseudo-handle or handle, checks privileges,
 * then renders it. Subclasses supply getObjClass and may override the protected hooks.
 */
package com.lanritec.belvarex.priv.recordmanagement.recordapi;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl;
import com.lanritec.belvarex.priv.recordmanagement.RecordManagementUtils;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Subclasses must implement getObjClass. The protected no-op hooks originalInsKey and
 * openParamSetupForRecordType, and the overridable copyToSaveReturnPage, are where type-specific
 * behaviour plugs into the shared save and open flows.
 */
public abstract class AbstractRecord implements RecordAPI {

  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: AbstractRecord.java 204136 2016-07-19 12:01:30Z JaneDoe $");

  /**
   * The logger is bound to AbstractRecord.class, so subclasses that use it log under this class's
   * name.
   */
  protected static final LogHelper oLog = new LogHelper(AbstractRecord.class);

  private static final String BASECLASS = "@baseclass";
  /**
   * These constants are clipboard property names, rule class names and status values used as keys
   * when building pages, parameter maps and when-rule lookups below.
   */
  protected static final String CLASSNAME = "pyClassName";
  protected static final String OBJCLASS = "pxObjClass";
  private static final String INSNAME = "pxInsName";
  private static final String LABEL = "pyLabel";
  private static final String CREATEOP = "pxCreateOperator";
  private static final String CREATEOPNAME = "pxCreateOpName";
  protected static final String ORIGINALINSKEY = "pzOriginalInstanceKey";
  private static final String UPDATEDATETIME = "pxUpdateDateTime";
  private static final String CREATEDATETIME = "pxCreateDateTime";
  protected static final String TOOLBARSETTINGS = "pyToolBarSettings";
  private static final String TASKID = "pyTaskID";
  private static final String CREATESYSID = "pxCreateSystemID";
  private static final String UPDATEOP = "pxUpdateOperator";
  private static final String UPDATEOPNAME = "pxUpdateOpName";
  private static final String PROJECTID = "pyProjectID";
  private static final String UPDATESYSID = "pxUpdateSystemID";
  protected static final String INVALIDATECSS = "pzInvalidateCss";
  protected static final String WHENDEF = "Rule-Obj-When";
  /**
   * Resolved once at class load from the dictionary's declarative key names for the when-rule
   * class. evalPMEnabled uses it as the key that carries the when-rule name.
   */
  protected static final String WHENKEY = com.lanritec.belvarex.common.DictionaryName.oDeclarativeKeyNames.getString(WHENDEF);
  protected static final String MODELDEF = "Rule-Obj-Model";
  protected static final String MODELKEY = com.lanritec.belvarex.common.DictionaryName.oDeclarativeKeyNames.getString(MODELDEF);
  protected static final String INSKEY = "pzInsKey";
  private static final String MESSAGEDEF = "Rule-Message";
  private static final String ACTIVITYDEF = "Rule-Obj-Activity";
  protected static final String BLOCKED = "Blocked";
  protected static final String WITHDRAWN = "Withdrawn";
  protected static final String STATUS = "pzStatus";
  /**
   * Name of the page that save creates to carry the instance key and header properties back to the
   * client.
   */
  protected static final String RETURNPAGE = "pyReturnToClient";

  protected enum recordStates {
    NOT_VISIBLE, CHECKED_IN, CHECKED_OUT, CHECKED_OUT_PRIVATE, EDITABLE_NO_CHECKOUT, SECURED, NEW_UNSAVED
  }

  protected ClipboardPage mDefinition = null;

  /*------------------- PUBLIC INTERFACE -------------------*/

  protected AbstractRecord() {
    super();
  }

  /**
   * Each concrete record type reports its own object class.
   */
  @Override
  public abstract String getObjClass();

  /*------------------- SPECIFIC OPERATIONS -------------------*/

  @Override
  public boolean delete(final PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams) {

    // The frame is popped in the finally block, so every early return below, including the failure
    // branches, leaves the stack balanced.
    PRStackFrame frame = aTools.pushStackFrame(aParams, aStepPage, true, true, PRStackFrame.Type.ACTIVITY_START, "WBDelete");
    try {
      // The status starts as "Good". The Delete activity or cleanUpDelete may overwrite it, and
      // success is later judged by a case-insensitive comparison with "Good".
      aParams.put("deleteStatus", "Good");

      // Only the text "true", in any case, hides output. Any other value, including an empty one,
      // shows the status pages.
      boolean hideOutput = "true".equalsIgnoreCase(RecordManagementUtils.getParamAsString(aParams, "HideOutput"));
      String memo = RecordManagementUtils.getParamAsString(aParams, "memo");

      // An empty memo defaults to "Deleted", so the memo copied onto the step page below always
      // has text.
      if ("".equals(memo)) {
        aParams.putString("memo", "Deleted");
      }

      if (!hideOutput) {
        // When no step page is supplied, a temporary @baseclass page named TempPage is used so the
        // record has somewhere to be opened.
        if (aStepPage == null) {
          aStepPage = aTools.createPage("@baseclass", "TempPage");
        }
        // Loads the record named by the InsKey parameter into the step page, so the Delete
        // activity operates on the actual record.
        RecordManagementUtils.objOpenByHandle(aTools, RecordManagementUtils.getParamAsString(aParams, "InsKey"), aStepPage.getName(), "", true, true);

        // Nothing has been changed yet, so cleanup runs without rollback and reports the worst
        // activity message as the status.
        if (RecordManagementUtils.stepStatusFail(aTools)) {
          cleanUpDelete(aTools, aStepPage, aParams, aTools.getActivityStatus().getWorstMessage(), false, hideOutput);
          return false;
        }
        aStepPage.putString("pyMemo", RecordManagementUtils.getParamAsString(aParams, "memo"));

      }

      // A runtime exception from the Delete activity rolls back any partial work and replaces the
      // status with a generic message.
      try {
        RecordManagementUtils.invoke(aTools, "Delete", aStepPage, aParams, "");
      } catch (PRRuntimeException e) {
        cleanUpDelete(aTools, aStepPage, aParams, "Delete failed due to an exception", true, hideOutput);
        e.printStackTrace();
        return false;
      }
      // The Delete activity reports its own failures through deleteStatus. The empty status passed
      // to cleanUpDelete keeps that value instead of overwriting it.
      if (!"Good".equalsIgnoreCase(RecordManagementUtils.getParamAsString(aParams, "deleteStatus"))) {
        // rollback
        cleanUpDelete(aTools, aStepPage, aParams, "", true, hideOutput);
        return false;
      }

      // Refuses a delete when the instance name starts with "HISTORY-" and the ErrorMessage
      // parameter is "HistoryClassWithInstances". For example, an instance "HISTORY-MyApp" with
      // that parameter sets the status to "Cannot delete a class with instances" and rolls back.
      if (aStepPage.getString("pxInsName").startsWith("HISTORY-") && "HistoryClassWithInstances".equalsIgnoreCase(RecordManagementUtils.getParamAsString(aParams, "ErrorMessage"))) {
        aParams.put("deleteStatus", "Cannot delete a class with instances");
        cleanUpDelete(aTools, aStepPage, aParams, "Cannot delete a class with instances", true, hideOutput);
        return false;
      }

      // The commit happens only after every check above has passed. A failing commit is rolled
      // back, and the worst message is appended to the status.
      RecordManagementUtils.commitRecord(aTools);
      if (RecordManagementUtils.stepStatusFail(aTools)) {
        cleanUpDelete(aTools, aStepPage, aParams, "Error while commiting to the database " + aTools.getActivityStatus().getWorstMessage(), true, hideOutput);
        return false;
      }

      // ShowDeleteStatus runs when returnErrorsOnPrimary is empty or "false" in any case. Any
      // other value suppresses the display, and both branches do the same thing.
      if (!hideOutput) {
        if ("".equals(RecordManagementUtils.getParamAsString(aParams, "returnErrorsOnPrimary"))) {
          RecordManagementUtils.invoke(aTools, "ShowDeleteStatus", aStepPage, aParams, "");
        } else if ("false".equalsIgnoreCase(RecordManagementUtils.getParamAsString(aParams, "returnErrorsOnPrimary"))) {
          RecordManagementUtils.invoke(aTools, "ShowDeleteStatus", aStepPage, aParams, "");
        }
      }

      // Verify that we were successful
      if (!"Good".equalsIgnoreCase(RecordManagementUtils.getParamAsString(aParams, "deleteStatus"))) {
        // The status is checked again after ShowDeleteStatus has run. Because the commit is
        // already done, a non-Good value is only attached as a message on the step page; nothing
        // is rolled back.
        RecordManagementUtils.pageSetMessages(aStepPage, aStepPage, RecordManagementUtils.getParamAsString(aParams, "deleteStatus"));
        return false;
      }

      // Remove project links if project management is enabled
      if (RecordManagementUtils.when(aTools, "PMEnabled")) {
        // Project links are removed only after a committed, successful delete, and only when the
        // PMEnabled when-rule holds.
        RecordManagementUtils.invoke(aTools, "DeleteProjectLinks", aStepPage, aParams, "");
      }

      return true;
    } catch (PRRuntimeException e) {
      oLog.error("Runtime Error in Delete");
      e.printStackTrace();
      return false;
    } catch (DatabaseException e) {
      oLog.error("Database Error in Delete");
      e.printStackTrace();
      return false;
    } finally {
      if (frame != null) {
        aTools.popStackFrame(frame, false);
      }
    }
  }

  /**
   * An empty deleteStatus leaves the existing parameter untouched, so a status already set by the
   * Delete activity survives. Rollback is requested only by callers that have run the Delete
   * activity.
   */
  private void cleanUpDelete(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams, String deleteStatus, boolean rollback, boolean hideOutput) {
    if (!"".equals(deleteStatus)) {
      aParams.put("deleteStatus", deleteStatus);
    }
    if (rollback) {
      RecordManagementUtils.rollbackChanges(aTools, aStepPage);
    }

    // Display the fail page
    if (!hideOutput) {
      // Uses the same display rule as delete: the status page is shown only when
      // returnErrorsOnPrimary is empty or "false".
      if ("".equals(RecordManagementUtils.getParamAsString(aParams, "returnErrorsOnPrimary"))) {
        RecordManagementUtils.invoke(aTools, "ShowDeleteStatus", aStepPage, aParams, "");
      } else if ("false".equalsIgnoreCase(RecordManagementUtils.getParamAsString(aParams, "returnErrorsOnPrimary"))) {
        RecordManagementUtils.invoke(aTools, "ShowDeleteStatus", aStepPage, aParams, "");
      }
    }

    // Page set messages on the clipboard page - if there was an error
    if (!"Good".equalsIgnoreCase(RecordManagementUtils.getParamAsString(aParams, "deleteStatus"))) {
      // Any status other than "Good" becomes a message on the step page, whether it was set here
      // or earlier.
      RecordManagementUtils.pageSetMessages(aStepPage, aStepPage, RecordManagementUtils.getParamAsString(aParams, "deleteStatus"));
    }
  }

  @Override
  public boolean save(final PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams) {
    // The frame is popped in the finally block on every return path.
    PRStackFrame frame = aTools.pushStackFrame(aParams, aStepPage, true, true, PRStackFrame.Type.ACTIVITY_START, "WBSave");
    try {
      boolean isNew = false;
      aStepPage.getString("pzInsKey");
      // The return page has the step page's class and is filled only after a successful commit.
      ClipboardPage returnToClient = aTools.createPage(aStepPage.getClassName(), RETURNPAGE);

      // An empty update timestamp means the record has never been saved. isNew then decides
      // whether pzInsKey is removed after a failed commit and whether a project rule link is
      // created.
      if (aStepPage.getString(UPDATEDATETIME).length() == 0) {
        isNew = true;
      }

      // Remove the toolbar settings and the server request URI before saving
      RecordManagementUtils.removeProperty(aStepPage, "." + TOOLBARSETTINGS);
      // Both properties are removed before the Save activity runs, so they are not part of what is
      // saved.
      RecordManagementUtils.removeProperty(aStepPage, ".pxServerReqURI");

      // Messages on the step page after Save are treated as validation failure: nothing is
      // committed, and the form is redisplayed.
      RecordManagementUtils.invoke(aTools, "Save", aStepPage, aParams, "");

      if (aStepPage.hasMessages()) {
        handleErrorSave(aTools, aStepPage, isNew);
        return false;
      }

      // Commit the Save
      try {
        // If the commit throws, the worst message is added to the primary page and pzInsKey is
        // removed there for new records, so that page holds no key that was never committed. The
        // changes are then rolled back and the form redisplayed.
        RecordManagementUtils.commitRecord(aTools);
      } catch (PRRuntimeException e) {
        String strMessage = aTools.getActivityStatus().getWorstMessage();
        aTools.getPrimaryPage().addMessage("Save failed: " + strMessage);
        if (isNew) {
          aTools.getPrimaryPage().remove("pzInsKey");
        }
        RecordManagementUtils.rollbackChanges(aTools, aStepPage);
        handleErrorSave(aTools, aStepPage, isNew);
        return false;
      }
      // Post-commit processing runs only after a successful commit, before the subclass hook and
      // the display preparation.
      RecordManagementUtils.invoke(aTools, "pyPostCommit", aStepPage, aParams, "");

      // let subclasses update the original instance key
      originalInsKey(aStepPage);

      // OnBeforeDisplay runs before the header properties are copied, so the return page reflects
      // the step page after that activity.
      saveOnBeforeDisplay(aTools, aStepPage);

      // return the instance key and the header properties to the client
      returnToClient.putString("pzInsKey", aStepPage.getString("pzInsKey"));
      // Copies the header properties the client needs. Subclasses can change the set by overriding
      // copyToSaveReturnPage.
      copyToSaveReturnPage(aStepPage, returnToClient);

      // Unless HideOutput is "true", the return page, not the full record, is sent back to the
      // client.
      if (!RecordManagementUtils.getParamAsString(aParams, "HideOutput").equalsIgnoreCase("true")) {
        RecordManagementUtils.showReturnPage(aTools, returnToClient);
      }

      // The rule link is created on success here and also on the failure path inside
      // handleErrorSave.
      createRuleLink(aTools, aStepPage, isNew);
      return true;
    } catch (PRRuntimeException e) {
      oLog.error("Error in WBSave");
      e.printStackTrace();
      return false;
    } finally {
      if (frame != null) {
        aTools.popStackFrame(frame, false);
      }
    }
  }

  @Override
  public boolean saveAs(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams) {
    // The frame is popped in the finally block. The try also returns normally, reaching the final
    // return true.
    PRStackFrame frame = aTools.pushStackFrame(aParams, aStepPage, true, true, PRStackFrame.Type.ACTIVITY_START, "WBSaveAs");
    try {
      // SaveAs and WBPostSaveAs each get a fresh empty parameter page, so the caller's parameters
      // are not passed to them.
      RecordManagementUtils.invoke(aTools, "SaveAs", aStepPage, new ParameterPage(), "");
      // Messages on the primary page after SaveAs trigger saveAsAddToClipboard right away. The
      // flow then still continues through history, post-processing and commit, which calls it
      // again.
      if (aTools.getPrimaryPage().hasMessages()) {
        saveAsAddToClipboard(aTools);
      }
      RecordManagementUtils.HistoryAdd(aTools, aStepPage);
      RecordManagementUtils.invoke(aTools, "WBPostSaveAs", aStepPage, new ParameterPage(), "");
      // Commit SaveAs
      RecordManagementUtils.commitRecord(aTools);
      saveAsAddToClipboard(aTools);

    } catch (PRRuntimeException e) {
      // A runtime exception anywhere above adds the worst message to the primary page and returns
      // false. The isValid result is discarded.
      String strMessage = aTools.getActivityStatus().getWorstMessage();
      aTools.getPrimaryPage().addMessage("SaveAs failed: " + strMessage);
      aTools.getPrimaryPage().isValid();
      return false;
    } finally {
      if (frame != null) {
        aTools.popStackFrame(frame, false);
      }
    }
    return true;
  }

  /**
   * Renames the primary page to pySaveAsResults. Unless HideOutput is "true", it also publishes
   * the page's database handle. If getHandle throws, the exception message takes the handle's
   * place. The handle is stored as pzOriginalInstanceKey only on a valid page, but it is always
   * written to the thread page's pyXMLStream.
   */
  private void saveAsAddToClipboard(final PegaAPI aTools) {
    aTools.getPrimaryPage().rename("pySaveAsResults");
    if (!RecordManagementUtils.getParamAsString(aTools.getParameterPage(), "HideOutput").equalsIgnoreCase("true")) {
      String handle = "";
      try {
        handle = aTools.getDatabase().getHandle(aTools.getPrimaryPage());
      } catch (DatabaseException e) {
        handle = e.getMessage();
      }
      if (aTools.getPrimaryPage().isValid()) {
        aTools.getPrimaryPage().putString("pzOriginalInstanceKey", handle);
      }
      aTools.getThread().getThreadPage().putString("pyXMLStream", handle);
    }
  }

  @Override
  public boolean checkin(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams) {
    // This base version reports failure without doing anything. Record types that support check-in
    // override it.
    return false;
  }

  @Override
  public boolean checkout(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams) {
    // This base version reports failure without doing anything. Record types that support
    // check-out override it.
    return false;

  }

  /*_____________________ PRIVATE OPERATIONS _____________________*/

  private void saveOnBeforeDisplay(PegaAPI aTools, ClipboardPage aStepPage) {
    // OnBeforeDisplay gets its own parameter page holding only RecoveryFailed = "False", separate
    // from the caller's parameters.
    ParameterPage onBeforeDisplayParams = new ParameterPage();
    onBeforeDisplayParams.putString("RecoveryFailed", "False");
    RecordManagementUtils.invoke(aTools, "OnBeforeDisplay", aStepPage, onBeforeDisplayParams, "");
  }

  /**
   * No-op hook, called after post-commit processing and before the return page is filled, so an
   * override can adjust the instance key first.
   */
  protected void originalInsKey(ClipboardPage aStepPage) {
  }

  /**
   * Sets pyReloadForm and runs OnBeforeDisplay before showing the step page itself, not the return
   * page. HideOutput is read from aTools.getParameterPage(), not from the caller's parameter page.
   */
  private void handleErrorSave(final PegaAPI aTools, ClipboardPage aStepPage, boolean isNew) {
    aStepPage.putString("pyReloadForm", "true");
    saveOnBeforeDisplay(aTools, aStepPage);
    if (!RecordManagementUtils.getParamAsString(aTools.getParameterPage(), "HideOutput").equalsIgnoreCase("true")) {
      RecordManagementUtils.showReturnPage(aTools, aStepPage);
    }
    createRuleLink(aTools, aStepPage, isNew);
  }

  /**
   * A project rule link is created only for a first save, when PMEnabled holds and pyTaskID is
   * non-empty. Because of short-circuiting, the when-rule is not evaluated at all for records that
   * already existed.
   */
  private void createRuleLink(final PegaAPI aTools, ClipboardPage aStepPage, boolean isNew) {
    // if PM is enabled then create a Rule link
    if (isNew && evalPMEnabled(aTools) && !aStepPage.getString(TASKID).equals("")) {
      ParameterPage linkParams = new ParameterPage();
      linkParams.putString(INSKEY, aStepPage.getString(INSKEY));
      linkParams.putString(PROJECTID, aStepPage.getString(PROJECTID));
      linkParams.putString(TASKID, aStepPage.getString(TASKID));
      RecordManagementUtils.invoke(aTools, "CreateRuleLink", aStepPage, linkParams, "Work-ProjectManagement");
    }
  }

  private boolean evalPMEnabled(final PegaAPI aTools) {
    StringMap whenKeys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();
    whenKeys.putString(OBJCLASS, WHENDEF);
    whenKeys.putString(CLASSNAME, BASECLASS);
    whenKeys.putString(WHENKEY, "PMEnabled");
    return aTools.evaluateWhen(whenKeys);
  }

  @Override
  public void open(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams) {

    // The frame is popped in the finally block, which also removes TempOpenPage, as the comment
    // there says.
    PRStackFrame frame = aTools.pushStackFrame(aParams, aStepPage, true, true, PRStackFrame.Type.ACTIVITY_START, "WBOpen");
    // This is the step page current after the frame push. The open-from-page branch, error
    // responses and harness rendering work on it.
    ClipboardPage initialPage = aTools.getStepPage();
    // Stays null in the open-from-page branch, so render receives a null temp page there.
    ClipboardPage tempPage = null;
    PRThread thread = aTools.getThread();
    String tempFormType;
    try {
      // Runs the common parameter setup first, then the subclass hook, before any open parameter
      // is read.
      RecordManagementUtils.pzOpenParamSetup(aTools, initialPage);
      openParamSetupForRecordType(aTools);

      // FormType is captured here, before later activities run, and the Work- branch compares it
      // with the form type found after opening.
      String formTypeLocal = RecordManagementUtils.getParamAsString(aParams, "FormType");

      // The open-from-page path needs a non-blank openHandle and OpenFromPage exactly "true",
      // compared case-sensitively. It skips loading and privilege checks and renders from the
      // initial page.
      if (!StringUtils.isBlank(RecordManagementUtils.getParamAsString(aParams, "openHandle")) && "true".equals(RecordManagementUtils.getParamAsString(aParams, "OpenFromPage"))) {
        manageRuleFormPage(aTools, initialPage, aParams);
        if (RecordManagementUtils.stepStatusFail(aTools)) {
          throw new PRRuntimeException();
        }
        render(aTools, formTypeLocal, initialPage, tempPage, aParams);
        return;

      } else {
        // The placeholder page is replaced by the page attemptOpen returns. Renaming that result
        // keeps the name TempOpenPage, which render, showApplet and cleanUp look up.
        tempPage = thread.createPage("@baseclass", "TempOpenPage");

        // Open based on object class and ins name or by handle.
        tempPage = attemptOpen(aTools, tempPage, aParams);
        thread.renamePage(tempPage, "TempOpenPage");

        // Check privileges for open
        String firstKey = StringUtils.isBlank(tempPage.getString("pyClassName")) ? tempPage.getString("pxObjClass") : tempPage.getString("pyClassName");
        checkPrivileges(aTools, firstKey, tempPage);
        // With Format "status", the caller learns only that the open and privilege check
        // succeeded. Nothing is displayed, and TempOpenPage is removed in finally.
        if ("status".equalsIgnoreCase(RecordManagementUtils.getParamAsString(aParams, "Format"))) {
          RecordManagementUtils.showProperty(aTools, "GOOD");
          return;

        }
        // The handle defaults to the loaded page's pzInsKey. An SCM pseudo-handle replaces it and
        // sets HistoryRule, which sends the flow down the history branch below.
        String handle = tempPage.getString(INSKEY);

        if (RecordManagementUtils.getParamAsString(aParams, "openHandle").contains("@SCM")) {

          handle = RecordManagementUtils.getParamAsString(aParams, "openHandle");
          aParams.putString("HistoryRule", "true");
        }

        // ProcessRedirect reports problems through the errorMessage parameter. Any non-empty value
        // aborts the open through the error response.
        RecordManagementUtils.invoke(aTools, "ProcessRedirect", tempPage, aParams, "");

        if (!"".equals(RecordManagementUtils.getParamAsString(aParams, "errorMessage"))) {
          throw new PRRuntimeException();
        }

        // For requests from the limited-update portal, delegation details are fetched and flagged
        // on the page before it is opened.
        if (!reqNotFromLP(aTools)) {
          RecordManagementUtils.invoke(aTools, "pzGetDelegationDetails", tempPage, aParams, "");

          tempPage.putString("pzDelegationExperience", RecordManagementUtils.getParamAsString(aParams, "DelegateExp"));
          tempPage.putString("pzShowDelegation", "true");
        }

        String historyRule = RecordManagementUtils.getParamAsString(aParams, "HistoryRule");
        // The null guard lets the case-insensitive comparison run safely.
        historyRule = historyRule == null ? "" : historyRule;
        if (historyRule.equalsIgnoreCase("true")) {
          openHistoryRecord(aTools, handle, tempPage, aParams);

        } else {
          // Classes outside the Work- hierarchy run Open in their own class. Work- classes run the
          // @baseclass Open, then compare form types; a mismatch sends a redirect stream and
          // returns without rendering.
          if (!thread.getDictionary().getClassInfo("Work-").isAncestorOf(tempPage.getString(OBJCLASS))) {

            RecordManagementUtils.invoke(aTools, "Open", tempPage, aParams, "");
            if (RecordManagementUtils.stepStatusFail(aTools)) {
              throw new PRRuntimeException();
            }

          } else {

            RecordManagementUtils.invoke(aTools, "Open", tempPage, aParams, BASECLASS);
            if (RecordManagementUtils.stepStatusFail(aTools)) {
              throw new PRRuntimeException();
            }

            // Objects.equals below also handles a null form type on either side.
            tempFormType = RecordManagementUtils.pxGetFormType(aTools, RecordManagementUtils.getParamAsString(aParams, OBJCLASS));

            if (!Objects.equals(formTypeLocal, tempFormType)) {
              RecordManagementUtils.showHtml(aTools, oLog, "HandleRedirectStream", false, "");
              return;

            }
          }

          // set the defaults for the objects
          RecordManagementUtils.invoke(aTools, "OpenUIDefaults", tempPage, new ParameterPage(), "");
          // pyOpenUIDefaults runs after OpenUIDefaults. Each gets its own empty parameter page.
          RecordManagementUtils.invoke(aTools, "pyOpenUIDefaults", tempPage, new ParameterPage(), "");

          if (!reqNotFromLP(aTools)) {
            // The delegation descriptions are copied from data-page references held in the open
            // parameters, but only for limited-portal requests.
            tempPage.putString("pyDelegateShortDescription", RecordManagementUtils.getParamAsString(aParams, "D_DelegationConfig.pyDelegateShortDescription"));
            tempPage.putString("pyDelegateDescription", RecordManagementUtils.getParamAsString(aParams, "D_DelegationConfig.pyDelegateDescription"));
          }
          ParameterPage params = new ParameterPage();
          params.putString("RecoveryFailed", "False");
          // As in save, OnBeforeDisplay runs with RecoveryFailed = "False" before the page is
          // rendered.
          onBeforeDisplay(aTools, tempPage, params);
          render(aTools, formTypeLocal, initialPage, tempPage, aParams);
          return;
        }
      }
    } catch (PRRuntimeException e) {
      // Every PRRuntimeException thrown above ends here, including the step-status checks and a
      // failed privilege check. The response then depends on Format.
      handleOpenError(aTools, aParams, initialPage);
      return;
    } finally {
      // TempOpenPage is removed on every exit unless Format is "page"; the frame is popped on
      // every exit.
      cleanUp(aTools, aParams);
      if (frame != null) {
        aTools.popStackFrame(frame, false);
      }
    }

  }

  /**
   * Package-private wrapper that runs OnBeforeDisplay on the given page with the caller's
   * parameters.
   */
  void onBeforeDisplay(final PegaAPI tools, ClipboardPage stepPage, ParameterPage params) {
    RecordManagementUtils.invoke(tools, "OnBeforeDisplay", stepPage, params, "");
  }

  /**
   * No-op hook that runs after the common open parameter setup and before FormType or any other
   * open parameter is read.
   */
  protected void openParamSetupForRecordType(PegaAPI aTools) {

  }

  /**
   * Writes the resolved handle, the NoToolbarFrame flag and the requested handle (as
   * HistoryHandle) into the tools' parameter page. Outside the user portal it sends the redirect
   * stream. Otherwise it shows the old version through the Rule- class DisplayOldVersion activity.
   */
  private void openHistoryRecord(PegaAPI aTools, String handle, ClipboardPage aStepPage, ParameterPage aParams) {
    aTools.getParameterPage().putString("openHandle", handle);
    aTools.getParameterPage().putString("NoToolbarFrame", "true");
    aTools.getParameterPage().putString("HistoryHandle", RecordManagementUtils.getParamAsString(aParams, "openHandle"));
    if (!RecordManagementUtils.when(aTools, "pzInUserPortal")) {
      RecordManagementUtils.showHtml(aTools, oLog, "HandleRedirectStream", false, "");
      return;
    }
    RecordManagementUtils.invoke(aTools, "DisplayOldVersion", aStepPage, aParams, "Rule-");

  }

  public static ClipboardPage attemptOpen(final PegaAPI tools, ClipboardPage tempPage, ParameterPage aParams) throws PRRuntimeException {
    ClipboardPage openedPage = null;
    if (StringUtils.isBlank(RecordManagementUtils.getParamAsString(aParams, "insName")) && StringUtils.isBlank(RecordManagementUtils.getParamAsString(aParams, "openHandle"))) {
      aParams.putString("pxObjClass", RecordManagementUtils.getParamAsString(aParams, "ObjClass"));
      openedPage = openByKeys(tools, aParams);
      if (RecordManagementUtils.stepStatusFail(tools)) {
        throw new PRRuntimeException();
      }
    } else if (StringUtils.isBlank(RecordManagementUtils.getParamAsString(aParams, "openHandle"))) {
      openedPage = openByName(tools, aParams);
      if (RecordManagementUtils.stepStatusFail(tools)) {
        throw new PRRuntimeException();
      }
    } else if (RecordManagementUtils.getParamAsString(aParams, "openHandle").contains("@SCM")) {

      String handle = RecordManagementUtils.getParamAsString(aParams, "openHandle");
      // The pseudo-handle must have at least three space-separated tokens, with a colon in the
      // third. For tokens "A @SCM MyRS:01-01 res!x", the ruleset is "MyRS", the version "01-01"
      // and the resource "res".
      String[] opts = handle.split(" ");
      tools.putParamValue("Scm", "");
      String[] rs = opts[2].split(":");

      tools.putParamValue("ScmRuleSet", rs[0]); // RuleSet name
      tools.putParamValue("ScmRuleSetVersion", rs[1]); // Version

      String[] ranv = opts[opts.length - 1].split("!");
      tools.putParamValue("ScmResource", ranv[0]);

      // These keys carry leading dots, unlike the unqualified names used elsewhere.
      HashStringMap hsm = new HashStringMap();
      hsm.putString(".pxObjClass", RecordManagementUtils.getParamAsString(aParams, "ObjClass"));

      hsm.putString(".pyRuleSet", rs[0]); // RuleSet name
      hsm.putString(".pyRuleSetVersion", rs[1]); // Version

      // the SCM utilities are looked up reflectively
      try {
        // Calls instance(), then getUtils(), then scmIdFor(tools, keys) to get a repository id,
        // then openFromPseudoHandle(tools, id, handle), all by reflection. The last three calls
        // run while holding the service instance's monitor.
        Class cc = Class.forName("com.lanritec.belvarex.prscm.ScmUtilsService");
        Method method = cc.getMethod("instance");
        Object om = method.invoke(null);
        synchronized (om) {
          method = om.getClass().getMethod("getUtils");
          Object o = method.invoke(om);
          method = o.getClass().getMethod("scmIdFor", new Class<?>[] { PublicAPI.class, StringMap.class });
          String repoId = (String) method.invoke(o, new Object[] { tools, hsm });
          method = o.getClass().getMethod("openFromPseudoHandle", new Class<?>[] { PublicAPI.class, String.class, String.class });
          openedPage = (ClipboardPage) method.invoke(o, new Object[] { tools, repoId, handle });
        }
      } catch (Throwable th) {
        // Any failure, including a missing class or method, becomes a PRRuntimeException and so
        // ends in the open error response.
        throw new PRRuntimeException(th);
      }
    } else {
      try {
        // A DatabaseException is only logged, leaving the result null. The failure is then
        // detected by the step-status check below.
        openedPage = RecordManagementUtils.objOpenByHandle(tools, (String) tools.resolveMethodCall("toUpperCase--(String)", "toUpperCase", "Pega-RULES", "String",
            new Object[] { RecordManagementUtils.getParamAsString(aParams, "openHandle") }), "TempOpenPage", "", false, false);
      } catch (DatabaseException dbEx) {
        oLog.error("Error in Obj-Open-By-Handle", dbEx);
      }
      if (RecordManagementUtils.stepStatusFail(tools)) {
        throw new PRRuntimeException();
      }
    }
    return openedPage;
  }

  /**
   * Format "status" answers BAD, and Format "page" sends nothing. Any other format runs
   * pzOpenErrorResponse on the initial page.
   */
  private static void handleOpenError(final PegaAPI tools, ParameterPage aParams, ClipboardPage aStepPage) {
    if ("status".equalsIgnoreCase(RecordManagementUtils.getParamAsString(aParams, "Format"))) {
      RecordManagementUtils.showProperty(tools, "BAD");
    } else if (!"page".equalsIgnoreCase(RecordManagementUtils.getParamAsString(aParams, "Format"))) {
      RecordManagementUtils.invoke(tools, "pzOpenErrorResponse", aStepPage, aParams, "");
    }
  }

  /**
   * Harness format with form type "Form" (from the parameter or the local value, in any case)
   * opens the legacy harness on the temp page. Otherwise, a local form type of exactly "Harness"
   * opens the harness on the initial page. Then, unless Rendered is "true", status format answers
   * GOOD and any format other than "page" shows the temp page.
   */
  public static void render(final PegaAPI tools, String formTypeLocal, ClipboardPage initialPage, ClipboardPage tempPage, ParameterPage aParams) {
    if ("harness".equalsIgnoreCase(RecordManagementUtils.getParamAsString(aParams, "Format")) && ("Form".equalsIgnoreCase(RecordManagementUtils.getParamAsString(aParams, "FormType")) || "Form".equalsIgnoreCase(formTypeLocal))) {
      tools.getParameterPage().putString("CreatePage", "true");
      tools.getParameterPage().putString("Purpose", "RuleFormLegacy");
      RecordManagementUtils.invoke(tools, "pzOpenHarness", tempPage, aParams, "");

    } else {
      if ("Harness".equals(formTypeLocal)) {
        RecordManagementUtils.invoke(tools, "pzOpenHarness", initialPage, aParams, "");
      }

      if (!"true".equals(RecordManagementUtils.getParamAsString(aParams, "Rendered"))) {
        if ("status".equalsIgnoreCase(RecordManagementUtils.getParamAsString(aParams, "Format"))) {
          RecordManagementUtils.showProperty(tools, "GOOD");
          cleanUp(tools, aParams);
          return;
        } else if (!"page".equalsIgnoreCase(RecordManagementUtils.getParamAsString(aParams, "Format"))) {
          RecordManagementUtils.showApplet(tools, tempPage, "TempOpenPage");
        }
      }
    }
  }

  /**
   * Format "page" leaves TempOpenPage on the clipboard for the caller. Every other format removes
   * it.
   */
  public static void cleanUp(final PegaAPI tools, ParameterPage aParams) {
    if (!"page".equalsIgnoreCase(RecordManagementUtils.getParamAsString(aParams, "Format"))) {
      RecordManagementUtils.pageRemove(tools.findPage("TempOpenPage"));
    }
  }

  public static ClipboardPage openByName(final PegaAPI tools, ParameterPage aParams) {
    PegaDatabase db = (PegaDatabase) tools.getDatabase();

    String strObjClass = RecordManagementUtils.getParamAsString(aParams, "objClass").toUpperCase();
    String strInsName = RecordManagementUtils.getParamAsString(aParams, "insName").toUpperCase();

    // message names without a class prefix are qualified with @baseclass
    if ("Rule-Message".equalsIgnoreCase(strObjClass)) {
      if (strInsName.indexOf("!") != -1) {
        // nothing
      } else {
        strInsName = "@baseclass" + "!" + strInsName;
      }
    }

    ClipboardPage pg = null;
    try {
      // A database exception is only logged, and pg then stays null, which is handled below as not
      // found.
      pg = db.open(strObjClass, strInsName, true);
    } catch (DatabaseException dbEx) {
      oLog.error("Error opening page", dbEx);
    }

    if (pg != null) {
      pg.rename("TempOpenPage");
    } else {
      // A missing record is reported only through a Database.NotFound step-status entry, which
      // callers detect with stepStatusFail. The method itself returns null.
      tools.getStepStatus().add(30, "Database.NotFound", "");
    }

    return pg;

  }

  // Obj-Open-By-Keys
  public static ClipboardPage openByKeys(final PegaAPI tools, ParameterPage aParams) {

    // The whole parameter page serves as the key map, which is why attemptOpen copies ObjClass
    // into pxObjClass first. Not-found handling matches openByName.
    ClipboardPage pg = null;
    try {
      pg = tools.getThread().getDatabase().open(aParams, true);
    } catch (DatabaseException dbEx) {
      oLog.error("Error opening page", dbEx);
    }

    if (pg != null) {
      pg.rename("TempOpenPage");
    } else {
      tools.getStepStatus().add(30, "Database.NotFound", "");
    }

    return pg;

  }

  private static void checkPrivileges(PegaAPI tools, String firstKey, ClipboardPage tempPage) throws PRSecurityException, PRRuntimeException {
    if (tools.getAuthorizationHandle().havePrivilege(tools, "pxViewLimitedForm", firstKey, tempPage)) {
      // do nothing
    } else if (tools.getAuthorizationHandle().havePrivilege(tools, "UpdateLimitedForm", "@baseclass", tempPage)) {
      // do nothing
    } else if (!tools.getAuthorizationHandle().havePrivilege(tools, "OpenDeveloperForm", "@baseclass", tempPage)) {

      throw new PRRuntimeException();
    }
  }

  public static void manageRuleFormPage(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams) {
    String insHandle = RecordManagementUtils.getParamAsString(aParams, "openHandle");
    String formType = RecordManagementUtils.getParamAsString(aParams, "FormType");

    if (formType.equals("Harness")) {
      HashStringMap keys = new HashStringMap();
      keys.putString(OBJCLASS, ACTIVITYDEF);
      keys.putString(CLASSNAME, BASECLASS);
      keys.putString("pyActivityName", "ManageRuleFormPages");
      ParameterPage paramPage = new ParameterPage();
      paramPage.putParamValue("InsHandle", insHandle);
      paramPage.putParamValue("ObjClass", "");
      paramPage.putParamValue("Action", "FETCH");

      aTools.doActivity(keys, aStepPage, paramPage);
      String harnessPage = paramPage.getString("PageName");
      // save the harness page
      aTools.putParamValue("harnessPage", harnessPage);

    }
  }

  /**
   * Returns true unless the thread page's pxLimitedAccess equals "LimitedUpdate", ignoring case.
   * In that case the request comes through the limited-update path and the delegation handling in
   * open applies.
   */
  public static boolean reqNotFromLP(PegaAPI tools) {
    return !"LimitedUpdate".equalsIgnoreCase(tools.getThread().getThreadPage().getString("pxLimitedAccess"));
  }

  /**
   * Copies these twelve header properties from the saved record to the client return page.
   * Overrides can add to or replace the set.
   */
  protected void copyToSaveReturnPage(ClipboardPage aStepPage, ClipboardPage returnPage) {
    copyParamToPage(aStepPage, returnPage, TOOLBARSETTINGS);
    copyParamToPage(aStepPage, returnPage, STATUS);
    copyParamToPage(aStepPage, returnPage, INSNAME);
    copyParamToPage(aStepPage, returnPage, LABEL);
    copyParamToPage(aStepPage, returnPage, CREATEOP);
    copyParamToPage(aStepPage, returnPage, CREATEOPNAME);
    copyParamToPage(aStepPage, returnPage, CREATEDATETIME);
    copyParamToPage(aStepPage, returnPage, CREATESYSID);
    copyParamToPage(aStepPage, returnPage, UPDATEOP);
    copyParamToPage(aStepPage, returnPage, UPDATEOPNAME);
    copyParamToPage(aStepPage, returnPage, UPDATEDATETIME);
    copyParamToPage(aStepPage, returnPage, UPDATESYSID);

  }

  /**
   * Copies the source page's property object when getProperty returns one. When it returns null,
   * the target page is left unchanged.
   */
  protected void copyParamToPage(ClipboardPage sourcePage, ClipboardPage targetPage, String propertyName) {
    ClipboardProperty copyProp = sourcePage.getProperty(propertyName);
    if (copyProp != null) {
      targetPage.put(copyProp);
    }
  }
}
