/*
 * Pulls identifiers out of ALTER TABLE ... ADD statements using regular expressions, and splits a
 * table reference into its schema and its unqualified name. The extractors throw
 * IllegalStateException on null or empty input, or when no match is found.
 */
package com.lanritec.belvarex.data.internal.ddlcomp;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseIdentifierExtractor
{
  private static final String VERSION = ModuleVersion.register("$Id: DatabaseIdentifierExtractor.java 187743 2016-04-14 19:56:10Z PatRiley $");
  private static final LogHelper oLog = new LogHelper(DatabaseIdentifierExtractor.class);
  
  public static String getColumnNameFromAlterTableAddColumn(String aStmt)
  {
    if (Strings.isNullOrEmpty(aStmt))
    {
      throw new IllegalStateException("DDL statement can't be null or empty");
    }

    // Matches ADD or ADD COLUMN, an optional "(", then a quoted or bare name followed by
    // whitespace; for "ALTER TABLE s.t ADD COLUMN foo int" group 3 is "foo", and a quoted name
    // keeps its quotes.
    Pattern pattern = Pattern.compile("(?is)((?:ADD\\s+COLUMN\\b)|(?:ADD))(\\s*\\(?|\\s+)(\\s*((\")[\\w\\s]+(\")|(?<!\")\\w+(?!\")))\\s+"
            ,Pattern.UNICODE_CHARACTER_CLASS); 
    
    Matcher matcher = pattern.matcher(aStmt);
    
    if (matcher.find())
    {
      return matcher.group(3);
    }
    
    throw new IllegalStateException("DDL statement doesn't correspond to an ALTER TABLE/ADD COLUMN: " + aStmt);
  }

  public static String getQuotedColumnNameFromAlterTableAddColumn(String ddlStatement)
  {
    if (Strings.isNullOrEmpty(ddlStatement))
    {
      throw new IllegalStateException("DDL statement can't be null or empty");
    }

    // Only a double-quoted name matches; when ADD alone fails at "COLUMN", the regex backtracks to
    // the ADD COLUMN alternative, so the quoted name is still found.
    Pattern pattern = Pattern.compile("(?is)((?:ADD)|(?:ADD\\s+COLUMN))(\\s*\\(?|\\s+)(\\s*((\")[\\w\\s]+(\")))\\s+"
            ,Pattern.UNICODE_CHARACTER_CLASS);

    Matcher matcher = pattern.matcher(ddlStatement);

    if (matcher.find())
    {
      return matcher.group(3);
    }

    throw new IllegalStateException("DDL statement doesn't correspond to an ALTER TABLE/ADD COLUMN: " + ddlStatement);
  }
  
  public static String getTableNameFromAlterTableAddColumn(String aStmt)
  {
    if (Strings.isNullOrEmpty(aStmt))
    {
      throw new IllegalStateException("DDL statement can't be null or empty");
    }
    
    // Captures the unquoted, possibly dotted word between TABLE and ADD; "ALTER TABLE data.pr_x
    // ADD ..." gives "data.pr_x".
    Pattern pattern = Pattern.compile("(?i)(?:TABLE)\\s+(((?<!\")[\\w\\.]+(?!\")))\\s+(?:ADD)"
            ,Pattern.UNICODE_CHARACTER_CLASS);
    
    Matcher matcher = pattern.matcher(aStmt);
        
    if (matcher.find())
    {
      return matcher.group(1);
    }
     
    throw new IllegalStateException("DDL statement doesn't correspond to an ALTER TABLE/ADD COLUMN: " + aStmt);
  }
      
  public static String getSchemaNameFromTableReference(String aTableRef)
  {
    // Schema name is indicated by the . after the schema
    int pos = aTableRef.indexOf(".");
    if (pos > -1)
    {
      // substring from 0 to the . (exclusive)
      return aTableRef.substring(0, pos);
    }
    
    // If no . then it's just the unqualified table name
    return "";
  }
  
  public static String getUnqualifiedTableNameFromTableReference(String aTableRef)
  {
    // Schema name is indicated by the . after the schema
    int pos = aTableRef.indexOf(".");
    if (pos > -1)
    {
      // substring from after the . to the end
      return aTableRef.substring(pos + 1);
    }
    
    // If no . then it's just the unqualified table name
    return aTableRef;    
  }  
}
