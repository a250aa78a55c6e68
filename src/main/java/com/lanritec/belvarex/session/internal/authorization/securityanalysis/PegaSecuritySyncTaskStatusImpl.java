/*
 * Syncs the status of tasks in the application security checklist guide with security audit
 * records in the database, and can first unapprove every security analysis task.
 * updateSecurityTaskStatusInAuditRecord opens the guide and merges environment and application
 * audit records into one map from task name to status. It then walks each chapter's tasks and
 * turns checklist task IDs into task enums through a fixed table. A task that has an audit record
 * takes "Complete" or "Open" from it; a task without one pushes the guide's status to the task
 * manager instead. Changed statuses adjust the resolved count, and the guide is saved and
 * committed only if something changed.
 */
package com.lanritec.belvarex.session.internal.authorization.securityanalysis;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.security.SecurityAnalysisTasks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PegaSecuritySyncTaskStatusImpl {

  private static final String VERSION = ModuleVersion
      .register("$Id: PegaSecuritySyncTaskStatusImpl.java $");

  private static final LogHelper oLog = new LogHelper("ApplicationSecurityChecklist");

  /**
   * Eagerly built shared instance; the private constructor keeps getInstance returning this one
   * object.
   */
  private static final PegaSecuritySyncTaskStatusImpl gInstance =
      new PegaSecuritySyncTaskStatusImpl();

  public static final String SECURITY_CHECKLIST_NAME = "pxApplicationSecurityChecklist";

  /**
   * Maps a guide task's pyTaskID to its task enum; a task ID missing from this table is skipped
   * during sync. The enum's toString is the key looked up in the audit record map, so it must
   * equal the records' pyName values. Guava's builder rejects duplicate keys at build time.
   */
  private static final ImmutableMap<String, SecurityAnalysisTasks> TASKID_TASKNAME_MAP = ImmutableMap
      .<String, SecurityAnalysisTasks>builder().put("CTASK-1",
          SecurityAnalysisTasks.SECURITY_ADMINISTRATORS) /* Security Administrators */
      .put("CTASK-3", SecurityAnalysisTasks.GUARDRAIL_WARNINGS) /* Guardrails */
      .put("CTASK-1594311424", SecurityAnalysisTasks.RULE_SECURITY_ANALYZER) /* Rule Analyzer */
      .put("CTASK-5", SecurityAnalysisTasks.SECURITY_ALERTS) /* Security Alerts */
      .put("CTASK-1594311702", SecurityAnalysisTasks.CONFIGURE_RULES) /* Configure Rules */
      .put("CTASK-9", SecurityAnalysisTasks.PASSWORD_POLICY) /* Password Policy */
      .put("CTASK-10", SecurityAnalysisTasks.AG_WITHOUT_AUTH_TIMEOUT)
      .put("CTASK-1594306999", SecurityAnalysisTasks.UNSECURE_SERVICE_PACKAGES) /* UnSecure Service Pkgs */
      .put("CTASK-1594307835", SecurityAnalysisTasks.PRODUCTION_LEVEL) /* Production Level */
      .put("CTASK-1594307153", SecurityAnalysisTasks.ACCESS_MANAGER) /* Access Manager */
      .put("CTASK-1594307232", SecurityAnalysisTasks.ABAC_POLICIES) /* ABAC Policies */
      .put("CTASK-1594310906", SecurityAnalysisTasks.FIELD_LEVEL_AUDITING) /* Field Level Audit */
      .put("CTASK-1594311044", SecurityAnalysisTasks.SECURITY_EVENTS) /* Security Events */
      .put("CTASK-1594310799", SecurityAnalysisTasks.UNSECURE_DB_CONNECTIONS) /* UnSecure DB Connections */
      .put("CTASK-18", SecurityAnalysisTasks.FILE_UPLOADS) /* File Uploads */
      .put("CTASK-1594311837", SecurityAnalysisTasks.SECURE_HTML) /* Secure HTML Rules */
      .put("CTASK-1594308011", SecurityAnalysisTasks.UNLOCKED_RULESETS) /* UnLocked Rulesets */
      .put("CTASK-1594308260", SecurityAnalysisTasks.BLOCK_UNNECESSARY_ROLES)
      .put("CTASK-1594308357", SecurityAnalysisTasks.SECURE_PASSWORDS) /* Securing Passwords */
      .put("CTASK-1594312515", SecurityAnalysisTasks.SECURE_WEB_XML) /* Secure web.xml */
      .put("CTASK-1594309925", SecurityAnalysisTasks.CSRF) /* CSRF */
      .put("CTASK-1594308163", SecurityAnalysisTasks.CHECKEDOUT_RULES) /* Checked out Rules */
      .put("CTASK-1594310028", SecurityAnalysisTasks.CSP_POLICIES)
      .put("CTASK-1594310117", SecurityAnalysisTasks.CORS_POLICIES)
      .put("CTASK-1594307434", SecurityAnalysisTasks.ENCRYPTED_PROPERTIES) /* Encrypted Properties */
      .put("CTASK-1594312439", SecurityAnalysisTasks.APPLY_PATCHES_UPDATES_HOTFIXES) /* Apply Patches */
      .put("CTASK-1594313141", SecurityAnalysisTasks.DATABASE_AND_COMMUNICATIONS)
      .put("CTASK-1594324964", SecurityAnalysisTasks.CONFIGURE_AUTHENTICATION) /* Configure Authentication */
      .put("CTASK-1594313302", SecurityAnalysisTasks.CONFIGURE_APPLICATION_SERVER) /* Configure Application Serv */
      .put("CTASK-1594311149", SecurityAnalysisTasks.MONITORING_AND_ANALYZING) /* Monitoring and analyzing */
      .put("CTASK-1594313055", SecurityAnalysisTasks.SECURITY_SETTINGS) /* Security Settings */
      .put("CTASK-1594310200", SecurityAnalysisTasks.LOGGING_LEVELS) /* Logging Levels */
      .put("CTASK-1594309478", SecurityAnalysisTasks.CONFIGURE_DSS_FOR_PROD) /* DSS for Prod */
      .put("CTASK-1539197165", SecurityAnalysisTasks.PEGA_CLOUD_CONNECTIVITY) /* Pega Cloud Connectivity */
      .put("CTASK-1594312192", SecurityAnalysisTasks.CUSTOM_DOMAIN) /* Custom Domain */
      .put("CTASK-1594391555", SecurityAnalysisTasks.CBAC_POLICIES) /* CBAC Policies */
      .build();

  private PegaSecuritySyncTaskStatusImpl() {}

  public static PegaSecuritySyncTaskStatusImpl getInstance() {
    return gInstance;
  }

  /**
   * Unapprove all security analysis tasks.
   * 
   * @return true if every task was unapproved, false at the first failure
   */
  private boolean unApproveTaskFromDataInstance(PublicAPI tools) {
    // Walks every enum constant, not only those in the ID table, and stops at the first failure,
    // so earlier tasks stay unapproved and later ones are left as they were.
    for (SecurityAnalysisTasks taskName : SecurityAnalysisTasks.values()) {
      if (!tools.getAuthorizationHandle().getPegaSecurityTaskManager().unApproveTask(taskName,
          tools)) {
        oLog.error("Failed to unapprove task : " + taskName.toString());
        return false;
      }
    }
    return true;
  }

  /**
   * Read the current application's security audit records and map task name to task status<br>
   */
  private Map<String, String> constructApplicationTaskMap(PublicAPI tools)
      throws DatabaseException {
    Map<String, String> appTaskStatus = new HashMap<>();

    // The current application's product name and version are used below to keep only that
    // application's records.
    ClipboardPage app = tools.findPage("Application");
    String appName = app.getString("pyProductName");
    String appVersion = app.getString("pyProductVersion");

    // Each element of pxResults is a ClipboardProperty that wraps one result page.
    Iterator appTaskIter = getApplicationTasksFromDB(tools).iterator();
    while (appTaskIter.hasNext()) {
      ClipboardPage appTaskPage = ((ClipboardProperty) appTaskIter.next()).getPageValue();

      // equals is called on the record's values; a record is kept only when both name and version
      // match the current application.
      if (appTaskPage.getString("pyProductName").equals(appName)
          && appTaskPage.getString("pyProductVersion").equals(appVersion)) {
        String pyName = appTaskPage.getProperty("pyName").getStringValue();
        String pyTaskStatus = appTaskPage.getProperty("pyTaskStatus").getStringValue();
        // If two matching records share a pyName, the later one in the result list overwrites the
        // earlier.
        appTaskStatus.put(pyName, pyTaskStatus);
      }
    }

    return appTaskStatus;
  }

  private ClipboardProperty getApplicationTasksFromDB(PublicAPI tools) throws DatabaseException {
    // The builder comes from the factory and is handed back by exchangeForString when the query is
    // run.
    StringBuilder sqlBuilderForAppTask = StringBuilderFactory.acquire();

    ClipboardPage appTaskListPage = tools.createPage("Code-Pega-List", "AppTaskListPage");
    appTaskListPage.putString("pyMaxRecords", "0");

    // The placeholders name AppTaskListPage, the name given to the list page above, so the two
    // must stay in step for the prepared values to bind.
    sqlBuilderForAppTask.append("SELECT *  FROM {CLASS:Data-Admin-Security-Audit-App} where ");
    sqlBuilderForAppTask.append("pxObjClass").append("=");
    sqlBuilderForAppTask.append("{" + "AppTaskListPage.pyPreparedValues(1)" + "}"); // class

    sqlBuilderForAppTask.append(" AND ");
    sqlBuilderForAppTask.append("pzInsKey").append(" LIKE ");
    sqlBuilderForAppTask.append("{" + "AppTaskListPage.pyPreparedValues(2)" + "}"); // insKey

    appTaskListPage.getProperty("pyPreparedValues").add(1, "Data-Admin-Security-Audit-App");
    // The LIKE pattern matches keys that start with the upper-case class prefix and end with "!"
    // plus the application's pxInsId, with anything between; it has no trailing %, so keys must
    // end exactly there.
    appTaskListPage.getProperty("pyPreparedValues")
        .add(2, "DATA-ADMIN-SECURITY-AUDIT-APP%!" + tools.findPage("Application").getString("pxInsId"));

    tools.getDatabase().executeRDB(StringBuilderFactory.exchangeForString(sqlBuilderForAppTask),
        appTaskListPage);

    // executeRDB fills pxResults on the list page, and callers iterate that property directly.
    return appTaskListPage.getProperty("pxResults");
  }

  /**
   * Read the environment security audit records and map task name to task status
   * 
   * @throws DatabaseException
   */
  private Map<String, String> constructEnvironmentTaskMap(PublicAPI tools)
      throws DatabaseException {
    Map<String, String> envTaskStatus = new HashMap<>();

    // Unlike the application query, every environment record of the class is taken, with no filter
    // by application.
    Iterator envTaskIter = getEnvironmentTasksFromDB(tools).iterator();
    while (envTaskIter.hasNext()) {
      ClipboardPage envTaskPage = ((ClipboardProperty) envTaskIter.next()).getPageValue();
      String pyName = envTaskPage.getProperty("pyName").getStringValue();
      String pyTaskStatus = envTaskPage.getProperty("pyTaskStatus").getStringValue();
      envTaskStatus.put(pyName, pyTaskStatus);
    }

    return envTaskStatus;
  }

  private ClipboardProperty getEnvironmentTasksFromDB(PublicAPI tools) throws DatabaseException {
    StringBuilder sqlBuilderForEnvTask = StringBuilderFactory.acquire();

    ClipboardPage envTaskListPage = tools.createPage("Code-Pega-List", "EnvTaskListPage");
    envTaskListPage.putString("pyMaxRecords", "0");

    sqlBuilderForEnvTask.append("SELECT *  FROM {CLASS:Data-Admin-Security-Audit-Env} where ");
    sqlBuilderForEnvTask.append("pxObjClass").append("=");
    // As with the application query, the placeholder must name EnvTaskListPage, the page created
    // above.
    sqlBuilderForEnvTask.append("{EnvTaskListPage.pyPreparedValues(1)}"); // class

    envTaskListPage.getProperty("pyPreparedValues").add(1, "Data-Admin-Security-Audit-Env");

    tools.getDatabase().executeRDB(StringBuilderFactory.exchangeForString(sqlBuilderForEnvTask),
        envTaskListPage);
    return envTaskListPage.getProperty("pxResults");
  }

  public boolean updateSecurityTaskStatusInAuditRecord(PublicAPI tools) {
    try {
      ClipboardPage appGuidepage = getGuidePage(tools);

      // A missing guide is raised as PRException so it takes the same logged false return as other
      // failures.
      if (null == appGuidepage) {
        throw new PRException("Unable to fetch application security checklist guide");
      }

      // The count is read once and then moved by one for each task whose status changes.
      int resolvedTaskCount = appGuidepage.getInteger("pyResolvedTaskCount");

      Map<String, String> taskList = getSecurityTaskStatusMap(tools);

      ClipboardProperty pyChapters = appGuidepage.getProperty("pyChapters");
      Iterator chapterIter = pyChapters.iterator();
      boolean updateFlag = false;

      while (chapterIter.hasNext()) {
        ClipboardPage chapter = ((ClipboardProperty) chapterIter.next()).getPageValue();
        ClipboardProperty pyTasks = chapter.getProperty("pyTasks");
        Iterator taskIter = pyTasks.iterator();

        while (taskIter.hasNext()) {
          ClipboardPage task = ((ClipboardProperty) taskIter.next()).getPageValue();
          final String taskID = task.getString("pyTaskID");
          final String taskStatus = task.getString("pyStatus");
          String updatedStatus = taskStatus;

          SecurityAnalysisTasks taskName = TASKID_TASKNAME_MAP.get(taskID);
          // A task ID missing from TASKID_TASKNAME_MAP gives a null taskName, and that task is
          // left as it is.
          if (null == taskName) {
            continue;
          }
          // With an audit record, "APPROVED" gives "Complete" and any other value gives "Open".
          // For example, a guide task at "Open" whose record is "APPROVED" becomes "Complete" and
          // the count goes up by one.
          if (taskList.containsKey(taskName.toString())) {
            updatedStatus = "APPROVED".equals(taskList.get(taskName.toString())) ? "Complete"
                : "Open";
          } else if ("Open".equals(taskStatus)) {
            tools.getAuthorizationHandle().getPegaSecurityTaskManager().unApproveTask(taskName,
                tools);
          } else {
            tools.getAuthorizationHandle().getPegaSecurityTaskManager().approveTask(taskName,
                tools);
          }

          if (!taskStatus.equals(updatedStatus)) {
            task.putString("pyStatus", updatedStatus);
            // The count rises when the new status is "Complete" and falls otherwise, so a
            // "Complete" task whose record is no longer approved lowers it by one.
            resolvedTaskCount =
                "Complete".equals(updatedStatus) ? resolvedTaskCount + 1 : resolvedTaskCount - 1;
            appGuidepage.putString("pyResolvedTaskCount", String.valueOf(resolvedTaskCount));
            updateFlag = true;
          }
        }
      }

      // Save and commit run only if at least one task changed, so an unchanged guide causes no
      // database write.
      if (updateFlag) {
        tools.getDatabase().save(appGuidepage, false, false);
        tools.getDatabase().commit();
      }

      return true;
    } catch (PRException ex) {
      oLog.error("Error while syncing application security checklist guide", ex);
      return false;
    }
  }

  private Map<String, String> getSecurityTaskStatusMap(PublicAPI tools) throws DatabaseException {
    Map<String, String> taskStatusMap = new HashMap<>();
    // Environment entries go in first and application entries second, so for the same task name
    // the application status wins.
    taskStatusMap.putAll(constructEnvironmentTaskMap(tools));
    taskStatusMap.putAll(constructApplicationTaskMap(tools));
    return taskStatusMap;
  }

  public boolean unApproveAllSecurityTask(PublicAPI tools) {
    // The sync runs only if every task was unapproved; after the first failed unapproval the guide
    // is left untouched and false is returned.
    boolean unApproveResult = unApproveTaskFromDataInstance(tools);
    if (unApproveResult) {
      return updateSecurityTaskStatusInAuditRecord(tools);
    }
    return false;
  }

  /**
   * Open the application security list checklist guide<br>
   * 
   * @throws PRException
   */
  private ClipboardPage getGuidePage(PublicAPI tools) throws PRException {
    String guideKey = "";

    // Guide summaries come from the D_pzGuidesList page's pxResults.
    ClipboardProperty pyResults =
        tools.findPage("D_pzGuidesList").getProperty("pxResults");
    Iterator guideIter = pyResults.iterator();

    while (guideIter.hasNext()) {
      ClipboardPage guidePage = ((ClipboardProperty) guideIter.next()).getPageValue();
      // The loop keeps scanning after a match, so if several guides share the checklist ID, the
      // last one's key is used.
      if (SECURITY_CHECKLIST_NAME.equals(guidePage.getString("pyGuideID"))) {
        guideKey = guidePage.getString("pzInsKey");
      }
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug(
          "Opening guide inskey with " + guideKey + " to open application security checklist");
    }

    // The caller treats a null result as a missing guide and raises PRException.
    return tools.getDatabase().open(guideKey, false);
  }

}
