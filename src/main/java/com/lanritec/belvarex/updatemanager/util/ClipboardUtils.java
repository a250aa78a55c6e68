/*
 * Each public method appends one new page to a list property of a hotfix page, fills in the fields
 * every change shares, then adds the fields of its kind. Jar and code changes share the code
 * fields, and code changes also add class and package names. Rule and data changes share the rule
 * fields, and schema changes also add a table name looked up in the database. Nothing is checked
 * for duplicates, so calling a method twice with the same change adds two pages.
 */
package com.lanritec.belvarex.updatemanager.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.CodeInstallInfo;
import com.lanritec.belvarex.priv.updatemanager.EntryInstallInfo;
import com.lanritec.belvarex.priv.updatemanager.RuleInstallInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Date;

/**
 * Writes the changes of a hotfix onto its page, one embedded page a change in the list of its
 * kind (pxCodeChanges, pxJarChanges, pxRuleChanges, pxSchemaChanges, pxDataNRRChanges), with the
 * properties that the scanner's reports read (pxClassName, pxKey, pxJarName, pxRuleSet,
 * pxPackageName, pxTableName, pxModule, pxHash, pxModifiedDate, pxSaveDateTime,
 * pxUpdateDateTime, pxInstallStatus).
 */
public final class ClipboardUtils
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(ClipboardUtils.class);

  private ClipboardUtils()
  {
  }

  public static void addJarChange(ClipboardPage aHotfixPage, CodeInstallInfo aCode)
  {
    ClipboardPage change = newChange(aHotfixPage, "pxJarChanges", aCode);
    putCode(change, aCode);
  }

  public static void addCodeChange(ClipboardPage aHotfixPage, CodeInstallInfo aCode)
  {
    ClipboardPage change = newChange(aHotfixPage, "pxCodeChanges", aCode);
    putCode(change, aCode);
    putString(change, "pxClassName", aCode.getClassName());
    putString(change, "pxPackageName", aCode.getPackageName());
  }

  public static void addRuleChange(ClipboardPage aHotfixPage, RuleInstallInfo aRule)
  {
    putRule(newChange(aHotfixPage, "pxRuleChanges", aRule), aRule);
  }

  public static void addDataNRRChange(ClipboardPage aHotfixPage, RuleInstallInfo aData)
  {
    putRule(newChange(aHotfixPage, "pxDataNRRChanges", aData), aData);
  }

  /**
   * A schema change is a database table instance; its table name is read from the instance
   * through the thread's database, when the thread has it.
   */
  public static void addSchemaChange(ClipboardPage aHotfixPage, RuleInstallInfo aSchema, PRThread aThread)
  {
    ClipboardPage change = newChange(aHotfixPage, "pxSchemaChanges", aSchema);
    putRule(change, aSchema);
    // Without a thread, the change keeps only its rule fields and gets no table name.
    if (aThread == null)
      return;
    try
    {
      ClipboardPage table = aThread.getDatabase().open(aSchema.getKey(), false);
      // A missing instance leaves pxTableName unset.
      if (table != null)
        putString(change, "pxTableName", table.getString("pyTableName"));
    }
    catch (DatabaseException e)
    {
      // A database failure is only logged, so the change is still added, without a table name.
      oLog.warn("Unable to open the table instance " + aSchema.getKey() + " of hotfix " + aSchema.getID(), e);
    }
  }

  private static ClipboardPage newChange(ClipboardPage aHotfixPage, String aList, EntryInstallInfo aEntry)
  {
    // LIST_APPEND gives a page appended to the end of the named list.
    ClipboardPage change = aHotfixPage.getProperty(aList).getPageValue(ClipboardProperty.LIST_APPEND);
    // A null status leaves pxInstallStatus unset rather than failing on getValue.
    if (aEntry.getStatus() != null)
      putString(change, "pxInstallStatus", aEntry.getStatus().getValue());
    putDate(change, "pxSaveDateTime", aEntry.getSaveDateTime());
    putDate(change, "pxUpdateDateTime", aEntry.getUpdateDateTime());
    return change;
  }

  private static void putCode(ClipboardPage aChange, CodeInstallInfo aCode)
  {
    putString(aChange, "pxJarName", aCode.getJar());
    putString(aChange, "pxModule", aCode.getModule());
    putString(aChange, "pxHash", aCode.getHash());
    putDate(aChange, "pxModifiedDate", aCode.getLastModified());
  }

  private static void putRule(ClipboardPage aChange, RuleInstallInfo aRule)
  {
    putString(aChange, "pxKey", aRule.getKey());
    putString(aChange, "pxRuleSet", aRule.getRuleSet());
  }

  private static void putString(ClipboardPage aPage, String aName, String aValue)
  {
    // Null values are skipped, so an absent value leaves the property unset instead of empty.
    if (aValue != null)
      aPage.putString(aName, aValue);
  }

  private static void putDate(ClipboardPage aPage, String aName, Date aValue)
  {
    // Dates are set as date values on the property, not as text; null dates are skipped.
    if (aValue != null)
      aPage.getProperty(aName).setValue(aValue);
  }
}
