/*
 * Lists and deletes staged hotfix products and their staged rule instances through SQL run by the
 * engine's database. Every statement goes through query, which puts its values on a temporary list
 * page as pyPreparedValues. The {StagedRulesUtilQuery.pyPreparedValues(n)} placeholders in the SQL
 * are filled from those values. getStagedDLNames reads the parent product IDs.
 * purgeStagedArtifactsWithException deletes each product's instances by its unique ID, then the
 * products, then commits, and purgeStagedArtifacts wraps it and only logs.
 */
package com.lanritec.belvarex.updatemanager.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The artifacts a code and schema only install leaves for the rules and data phase: the staged
 * hotfix products (one per hotfix, naming its DL file as parent product) and the staged rule
 * instances that reference them.
 */
public final class StagedRulesUtil
{
  private static final LogHelper oLog = new LogHelper(StagedRulesUtil.class);

  static final String STAGED_PRODUCT_CLASS = "Data-Admin-Products-Installed-Staged";

  static final String STAGED_INSTANCE_CLASS = "Data-Admin-Products-Restore-Staged";

  private static final String PAGE_NAME = "StagedRulesUtilQuery";

  private StagedRulesUtil()
  {
  }

  /**
   * The names of the DL files that have staged hotfixes, each once.
   */
  public static List<String> getStagedDLNames(Database aDB) throws DatabaseException
  {
    // LinkedHashSet drops repeated parent IDs, such as several hotfixes of one DL, and keeps the
    // order the rows came in; rows A, B, A give [A, B].
    Set<String> names = new LinkedHashSet<>();
    // The class name is both the table in {class:...} and the first prepared value, so only rows
    // of exactly that class are read.
    for (ClipboardPage result : query(aDB, "SELECT pyParentProductID AS \"pyParentProductID\" FROM {class:" + STAGED_PRODUCT_CLASS
        + "} WHERE pxObjClass = {" + PAGE_NAME + ".pyPreparedValues(1)}", STAGED_PRODUCT_CLASS))
    {
      String name = result.getString("pyParentProductID");
      // Rows without a parent product ID are skipped rather than listed as an empty name.
      if (name != null && name.length() > 0)
        names.add(name);
    }
    return new ArrayList<>(names);
  }

  /**
   * Deletes the staged products of the DL (of every DL when the name is null) and their staged
   * instances, and commits.
   * @throws InstallException when the database refuses
   */
  public static void purgeStagedArtifactsWithException(Database aDB, String aDLName) throws InstallException
  {
    try
    {
      // With a null DL name the second placeholder is left out, and query drops the null value
      // too, so placeholder 1 is the class name in both cases and, with a name, placeholder 2 is
      // that name.
      String productFilter = "FROM {class:" + STAGED_PRODUCT_CLASS + "} WHERE pxObjClass = {" + PAGE_NAME + ".pyPreparedValues(1)}"
          + (aDLName == null ? "" : " AND pyParentProductID = {" + PAGE_NAME + ".pyPreparedValues(2)}");
      // Instances are deleted before their products, because the product IDs come from rows that
      // the later DELETE removes.
      for (ClipboardPage product : query(aDB, "SELECT pyUniqueID AS \"pyUniqueID\" " + productFilter, STAGED_PRODUCT_CLASS, aDLName))
      {
        // An instance belongs to a product when its pyParentReference equals the product's
        // pyUniqueID; the DELETE's result list is not used.
        query(aDB, "DELETE FROM {class:" + STAGED_INSTANCE_CLASS + "} WHERE pyParentReference = {" + PAGE_NAME + ".pyPreparedValues(1)}",
            product.getString("pyUniqueID"));
      }
      query(aDB, "DELETE " + productFilter, STAGED_PRODUCT_CLASS, aDLName);
      // Commits only after every delete succeeded; a DatabaseException skips the commit and
      // becomes an InstallException.
      aDB.commit();
    }
    catch (DatabaseException e)
    {
      // For DL name X the message reads "Unable to remove the staged hotfixes of X: " followed by
      // the database's message.
      throw new InstallException("Unable to remove the staged hotfixes" + (aDLName == null ? "" : " of " + aDLName) + ": " + e.getMessage(), e);
    }
  }

  /**
   * As purgeStagedArtifactsWithException, logging a failure instead of throwing it.
   */
  public static void purgeStagedArtifacts(Database aDB, String aDLName)
  {
    try
    {
      purgeStagedArtifactsWithException(aDB, aDLName);
    }
    catch (InstallException e)
    {
      // Callers of this variant get no sign of a failure other than this log entry.
      oLog.error(e.getMessage(), e);
    }
  }

  /**
   * Runs the statement with the values (null ones left out) as its prepared values and returns
   * the result pages.
   */
  private static List<ClipboardPage> query(Database aDB, String aSQL, String... aValues) throws DatabaseException
  {
    PRThread thread = ThreadContainer.get();
    List<ClipboardPage> results = new ArrayList<>();
    try
    {
      // All queries use the same page name, and the page is removed in finally so it is not left
      // on the thread, whether the statement succeeds or throws.
      ClipboardPage listPage = thread.createPage("Code-Pega-List", PAGE_NAME);
      listPage.putString("pyMaxRecords", "0");
      for (String value : aValues)
      {
        // Nulls are skipped, not stored, so later values move down one place: values (class, null)
        // fill only placeholder 1.
        if (value != null)
          listPage.getProperty("pyPreparedValues").add(value);
      }
      aDB.executeRDB(aSQL, listPage);
      // When the page has no pxResults, as after a statement that returns no rows, the returned
      // list stays empty.
      ClipboardProperty resultList = listPage.getIfPresent("pxResults");
      if (resultList != null)
      {
        for (Iterator it = resultList.iterator(); it.hasNext();)
          results.add(((ClipboardProperty) it.next()).getPageValue());
      }
    }
    finally
    {
      thread.removePage(PAGE_NAME);
    }
    return results;
  }
}
