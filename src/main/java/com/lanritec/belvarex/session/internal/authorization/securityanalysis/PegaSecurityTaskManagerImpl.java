/*
 * Records and reads the approval of checklist tasks for the application on the current thread, and
 * holds the recommended system settings of the tasks that have them. Approving and unapproving
 * both go through recordTaskStatus, which reuses the audit record that findTaskRecord finds, or
 * creates one for the current application, and then saves it with the new status. Reading a status
 * uses the same lookup and falls back to UNAPPROVED. Bulk operations are handed to the sync
 * singleton. Applying recommended settings requires a privilege check first.
 */
package com.lanritec.belvarex.session.internal.authorization.securityanalysis;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.security.PegaSecurityTaskManager;
import com.lanritec.belvarex.pub.security.SecurityAnalysisReport;
import com.lanritec.belvarex.pub.security.SecurityAnalysisTasks;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tasks of the application security checklist.  The approval of a task is kept per application
 * in a Data-Admin-Security-Audit-App record (pyName: the task, pyTaskStatus: APPROVED or
 * UNAPPROVED, pyProductName/pyProductVersion: the application), which the checklist guide is
 * synchronised from (PegaSecuritySyncTaskStatusImpl).  Tasks backed by system settings carry their
 * recommended settings, which a security administrator can apply.
 */
public class PegaSecurityTaskManagerImpl implements PegaSecurityTaskManager
{
  private static final String VERSION = ModuleVersion.register("$Id: PegaSecurityTaskManagerImpl.java $");
  private static final LogHelper oLog = new LogHelper("ApplicationSecurityChecklist");

  /**
   * These are the two values stored in pyTaskStatus; an absent or empty status reads as
   * UNAPPROVED.
   */
  static final String APPROVED = "APPROVED";
  static final String UNAPPROVED = "UNAPPROVED";
  private static final String AUDIT_APP_CLASS = "Data-Admin-Security-Audit-App";
  private static final String SETTINGS_OWNER = "Pega-Engine";
  private static final String MANAGE_PRIVILEGE = "pzCanManageSecurityPolicies";

  /** Recommended settings (owner Pega-Engine) of the tasks backed by system settings. */
  private static final Map<SecurityAnalysisTasks, Map<String, String>> RECOMMENDED = new EnumMap<SecurityAnalysisTasks, Map<String, String>>(SecurityAnalysisTasks.class);

  /**
   * Only CSRF has recommended settings, so every other task gets an empty map and cannot have
   * settings applied. The maps are unmodifiable and keep insertion order, so settings are applied
   * in the order listed.
   */
  static
  {
    Map<String, String> csrf = new LinkedHashMap<String, String>();
    csrf.put("security/csrf/mitigation", "true");
    csrf.put("security/csrf/secureall", "true");
    RECOMMENDED.put(SecurityAnalysisTasks.CSRF, Collections.unmodifiableMap(csrf));
  }

  @Override
  public SecurityAnalysisReport getCurrentSecurityTaskDetails(SecurityAnalysisTasks aTask, PublicAPI tools)
  {
    return new SecurityAnalysisReport();
  }

  @Override
  public Map<String, String> getRecommendedSettings(SecurityAnalysisTasks aTask, PublicAPI tools)
  {
    Map<String, String> settings = RECOMMENDED.get(aTask);
    // Never returns null, so callers can test isEmpty directly.
    return settings == null ? Collections.<String, String>emptyMap() : settings;
  }

  /** Applies the recommended settings of the task; only a security administrator may. */
  @Override
  public boolean setRecommendedSettings(SecurityAnalysisTasks aTask, PublicAPI tools)
  {
    Map<String, String> settings = getRecommendedSettings(aTask, tools);
    // A task without recommended settings returns false before any privilege check or write.
    if (settings.isEmpty())
    {
      return false;
    }
    // The writes below use a call that skips its own permission check, so this privilege test is
    // what gates them.
    if (!tools.getAuthorizationHandle().havePrivilege(tools.getThread(), MANAGE_PRIVILEGE, "Data-Admin-System-Settings", null))
    {
      oLog.error("Not allowed to apply the recommended settings of task " + aTask);
      return false;
    }
    boolean allSet = true;
    for (Map.Entry<String, String> setting : settings.entrySet())
    {
      // The &= operator does not short-circuit, so every setting is attempted even after one
      // fails. Example: true then false gives false, and both writes were attempted.
      allSet &= PREngineProvider.getExec().getSystemSettings().setDynamicWithoutCheckingPermission(SETTINGS_OWNER, setting.getKey(), setting.getValue());
    }
    return allSet;
  }

  @Override
  public boolean approveTask(SecurityAnalysisTasks aTask, PublicAPI tools)
  {
    // Both approval paths share recordTaskStatus and differ only in the status string.
    return recordTaskStatus(aTask, APPROVED, tools);
  }

  @Override
  public boolean unApproveTask(SecurityAnalysisTasks aTask, PublicAPI tools)
  {
    return recordTaskStatus(aTask, UNAPPROVED, tools);
  }

  /** @return the recorded status of the task of the application, UNAPPROVED when none is recorded */
  @Override
  public String getApprovalStatus(PublicAPI tools, String aSecurityAnalysisTaskKey, String aRulesetVersionNumber, int aResultPropertyValue)
  {
    try
    {
      // Looked up by the task key, for the application on the current thread.
      ClipboardPage record = findTaskRecord(tools, aSecurityAnalysisTaskKey);
      String status = record == null ? null : record.getString("pyTaskStatus");
      // No record, a missing status and an empty status all read as UNAPPROVED.
      return status == null || status.length() == 0 ? UNAPPROVED : status;
    }
    catch (DatabaseException e)
    {
      oLog.error("Unable to read the status of security task " + aSecurityAnalysisTaskKey, e);
      // A read failure is logged and reported as UNAPPROVED, so it cannot be told apart from a
      // task that was never approved.
      return UNAPPROVED;
    }
  }

  @Override
  public boolean updateSecurityTaskStatusInAuditRecord(PublicAPI tools)
  {
    // Bulk work is handed to the sync singleton; this class keeps no state of its own for it.
    return PegaSecuritySyncTaskStatusImpl.getInstance().updateSecurityTaskStatusInAuditRecord(tools);
  }

  @Override
  public boolean unApproveAllSecurityTask(PublicAPI tools)
  {
    return PegaSecuritySyncTaskStatusImpl.getInstance().unApproveAllSecurityTask(tools);
  }

  private boolean recordTaskStatus(SecurityAnalysisTasks aTask, String aStatus, PublicAPI tools)
  {
    try
    {
      // The Application page supplies the product name and version that a new record is keyed by.
      ClipboardPage app = tools.findPage("Application");
      ClipboardPage record = findTaskRecord(tools, aTask.toString());
      // An existing record for this task and application is updated in place, so repeated
      // approvals add no further records.
      if (record == null)
      {
        record = tools.createPage(AUDIT_APP_CLASS, "");
        record.putString("pyName", aTask.toString());
        record.putString("pyProductName", app.getString("pyProductName"));
        record.putString("pyProductVersion", app.getString("pyProductVersion"));
      }
      record.putString("pyTaskStatus", aStatus);
      // A save failure surfaces as DatabaseException and makes the method return false; otherwise
      // it returns true.
      tools.getDatabase().save(record, false, false);
      return true;
    }
    catch (DatabaseException e)
    {
      oLog.error("Unable to record status " + aStatus + " of security task " + aTask, e);
      return false;
    }
  }

  /** The audit record of the task for the current application (name and version), or null. */
  private ClipboardPage findTaskRecord(PublicAPI tools, String aTaskName) throws DatabaseException
  {
    ClipboardPage app = tools.findPage("Application");
    ClipboardPage listPage = tools.createPage("Code-Pega-List", "AppTaskRecordPage");
    listPage.putString("pyMaxRecords", "0");
    StringBuilder sql = StringBuilderFactory.acquire();
    // The query narrows to the audit class and to instance keys ending in the application's
    // pxInsId. Both values are bound through pyPreparedValues positions 1 and 2, not written into
    // the SQL.
    sql.append("SELECT * FROM {CLASS:Data-Admin-Security-Audit-App} where pxObjClass={AppTaskRecordPage.pyPreparedValues(1)}");
    sql.append(" AND pzInsKey LIKE {AppTaskRecordPage.pyPreparedValues(2)}");
    listPage.getProperty("pyPreparedValues").add(1, AUDIT_APP_CLASS);
    listPage.getProperty("pyPreparedValues").add(2, "DATA-ADMIN-SECURITY-AUDIT-APP%!" + app.getString("pxInsId"));
    tools.getDatabase().executeRDB(StringBuilderFactory.exchangeForString(sql), listPage);
    Iterator results = listPage.getProperty("pxResults").iterator();
    // Rows are filtered again in memory on task name, product name and product version. The first
    // match wins, and null means there is no record.
    while (results.hasNext())
    {
      ClipboardPage record = ((ClipboardProperty) results.next()).getPageValue();
      if (aTaskName.equals(record.getString("pyName"))
          && app.getString("pyProductName").equals(record.getString("pyProductName"))
          && app.getString("pyProductVersion").equals(record.getString("pyProductVersion")))
      {
        return record;
      }
    }
    return null;
  }
}
