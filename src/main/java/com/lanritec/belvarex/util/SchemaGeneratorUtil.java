/*
 * Wraps a list of SQL statements in platform-specific begin and commit statements by editing the
 * list in place, with one begin statement inserted first and one commit statement appended last.
 * Platforms that match no branch leave the list unchanged.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.data.ddl.SchemaManager;

import java.util.List;

public class SchemaGeneratorUtil
{
  private static final String VERSION = "$Id: SchemaGeneratorUtil.java 178552 2016-02-26 08:34:14Z AlexTaylor $";

  public SchemaGeneratorUtil() {}

  public static void appendTransactionBoundaries(List<String> aStatements, SchemaManager.DatabasePlatform aDbPlatform)
  {
    // A null or empty list gets no wrapper, so a bare begin and commit pair is never produced.
    if ((aStatements == null) || (aStatements.isEmpty())) {
      return;
    }
    // An empty string means no wrapper. Any other platform, including a null platform, keeps both
    // strings empty.
    String beginStmt = "";
    String endStmt = "";
    if ((aDbPlatform == SchemaManager.DatabasePlatform.ORACLE) || (aDbPlatform == SchemaManager.DatabasePlatform.POSTGRES))
    {
      beginStmt = "START TRANSACTION ";
      endStmt = "COMMIT ";
    } else if ((aDbPlatform == SchemaManager.DatabasePlatform.MSSQL) || (aDbPlatform == SchemaManager.DatabasePlatform.LUW) || (aDbPlatform == SchemaManager.DatabasePlatform.ZOS)) {
      beginStmt = "BEGIN TRANSACTION ";
      endStmt = "COMMIT TRANSACTION ";
    } else if (aDbPlatform == SchemaManager.DatabasePlatform.TERADATA)
    {
      beginStmt = "BTN ";
      endStmt = "ET ";
    }

    // Inserting at index 0 moves every statement along by one. For example, [A, B] on MSSQL
    // becomes [BEGIN TRANSACTION , A, B, COMMIT TRANSACTION ], with the trailing spaces kept. The
    // list must accept adds.
    if (!beginStmt.isEmpty()) {
      aStatements.add(0, beginStmt);
    }
    if (!endStmt.isEmpty()) {
      // The size is read after the begin insert, so the commit always lands last.
      aStatements.add(aStatements.size(), endStmt);
    }
  }
}
