/*
 * Compares the build date in a rules jar's manifest with the dates of rules and engine code in the
 * database, and reports items changed after that build. execute reads the date and opens a
 * connection from the DatabaseConnectionTask base class. It asks SupersededModuleChecker for
 * matching rules and code, prints each non-empty result as an aligned table, and sets
 * outputProperty to "true" or "false". The jar and the connection are released in the finally
 * block whatever the outcome.
 */
package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.deploy.SupersededModuleChecker;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.tools.ant.BuildException;

/**
 * Checks whether rules and code currently in the database were updated after PRPC_Rules.jar was built<br>
 * Requires database credentials/properties to run
 *
 * Parameters: outputProperty - Name of the property to output the result to,
 * belvaRexJarPath - Path to PRPC_Rules.jar
 */
@SuppressWarnings("nls")
public class SupersededModuleTask extends DatabaseConnectionTask
{

  private static final String VERSION =
      "$Id: SupersededModuleTask.java 135175 2015-05-06 11:03:37Z ChrisLee $";

  private String outputProperty;
  private String belvaRexJarPath;

  private static final String MANIFEST_DATE_PROPERTY = "Pega-Build-Date";

  /**
   * Hour and minute are separated by a dot, and a time-zone name must follow, as in "14.30 GMT"
   * for the time part.
   */
  private static final String MANIFEST_DATE_FORMAT = "yyyy-MM-dd HH.mm zzz";
  private static final String BOOTSTRAP_PROPERTY_CODESETVERSION = "com.lanritec.belvarex.bootstrap.codeset.version.Pega-EngineCode";

  private static final String CLASS_DATA_RULE_SUMMARY = "Data-Rule-Summary";
  private static final String CLASS_ENGINECODE = "System-Runtime-Code";

  /**
   * This equals 86,400,000 ms and is added to the build time to form the cutoff.
   */
  private static final long MILLISECONDS_IN_A_DAY = 24 * 60 * 60 * 1000;

  /**
    * MAIN entry point
    */
  @Override
  public void execute() throws BuildException
  {
    JarFile prpcRules = null;
    Connection con = null;

    try {
      prpcRules = new JarFile(belvaRexJarPath);

      Manifest mf = prpcRules.getManifest();
      if (mf == null)
      {
        throw new BuildException("PRPC_Rules.jar does not contain a manifest file");
      }

      String buildDateString = mf.getMainAttributes().getValue(MANIFEST_DATE_PROPERTY);
      if (buildDateString == null)
      {
        throw new BuildException("PRPC_Rules.jar's manifest file does not contain the " + MANIFEST_DATE_PROPERTY + " property");
      }

      DateFormat df = new SimpleDateFormat(MANIFEST_DATE_FORMAT);
      Date date = df.parse(buildDateString);
      // The cutoff is one day after the build date, so changes made within a day of the build are
      // not reported.
      Timestamp time = new Timestamp(date.getTime() + MILLISECONDS_IN_A_DAY);

      getProject().log("     PRPC_Rules build date: " + buildDateString);

      con = getConnection();

      SupersededModuleChecker smc = new SupersededModuleChecker(con, 
          getFullyQualifiedClassName(CLASS_DATA_RULE_SUMMARY), 
          getFullyQualifiedClassName(CLASS_ENGINECODE));

      String codeSet = getBootstrapProp(BOOTSTRAP_PROPERTY_CODESETVERSION);
      // The first five characters of the code-set version form both patterns: "07.10.05" gives
      // "07.10%" for code and, through getPatchRSVPattern, "07.10-__" for rule sets. The version
      // must therefore be at least five characters long.
      String codeSetVersionPattern = codeSet.substring(0, 5) + "%";
      String ruleSetVersionPattern = getPatchRSVPattern(codeSet.substring(0, 5));

      // Each result maps a column name to that column's values, with one list entry per row.
      Map<String, List<String>> supersededRules = smc.getRulesWithDateLaterThan(time, "Pega-%", ruleSetVersionPattern);
      Map<String, List<String>> supersededCode = smc.getCodeWithDateLaterThan(time, "pega-enginecode", codeSetVersionPattern);

      boolean foundSuperseded = false;

      if (hasRows(supersededRules)) {
        foundSuperseded = true;
        getProject().log("\n     The following rules were updated after this release was built:");
        for (String line : formatTableIntoPrintableList(supersededRules))
        {
          getProject().log("     " + line);
        }
      }

      if (hasRows(supersededCode)) {
        foundSuperseded = true;
        getProject().log("\n     The following code modules were updated after this release was built:");
        for (String line : formatTableIntoPrintableList(supersededCode))
        {
          getProject().log("     " + line);
        }
      }

      if (!foundSuperseded) {
        getProject().log("     No superseded code or rules.");
      }
      else {
        getProject().log("\n     These instances may not be found by rule resolution after updating.");
        getProject().log("     Please contact Pega Support to evaluate whether to continue the update process.");
      }

      // setNewProperty leaves an already-defined property unchanged.
      getProject().setNewProperty(outputProperty, foundSuperseded ? "true" : "false");
    }
    catch (ParseException e) {
      throw new BuildException("Error parsing date from manifest", e);
    }
    catch (IOException e)
    {
      throw new BuildException("Error reading from PRPC_Rules.jar", e);
    }
    catch (Exception e) {
      // This also catches the BuildExceptions thrown above for a missing manifest or date; it
      // prints their trace and rethrows them with the same message.
      e.printStackTrace();
      throw new BuildException(e.getMessage(), e);
    }
    finally {
      if (prpcRules != null) {
        try {
          prpcRules.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }

      if (con != null) {
        // The connection is handed back through the base class only when getConnection returned
        // one.
        returnConnection(con);
      }
    }
  }

  /**
   * Appends a dash and two underscores, so "07.10" becomes "07.10-__".
   */
  public String getPatchRSVPattern(String majorMinor) {
     return majorMinor + "-__";
  }

  public void setOutputProperty(String propName)
  {
    outputProperty = propName;
  }

  public void setBelvaRexJarPath(String aBelvaRexJarPath)
  {
    belvaRexJarPath = aBelvaRexJarPath;
  }

  /**
   * The header and the rows iterate the same key set, so column order matches across lines. The
   * first column sets the row count, and every other column list must hold at least that many
   * entries.
   */
  private List<String> formatTableIntoPrintableList(Map<String, List<String>> table) {
    List<String> printableList = new ArrayList<>();

    Set<String> columns = table.keySet();
    int columnCount = table.size();
    int rowCount = 0;

    if (columnCount > 0) {
      rowCount = table.get(columns.iterator().next()).size();
    }

    Map<String, Integer> columnWidths = new HashMap<>();
    // Calculate minimum column widths so all data is aligned nicely horizontally
    for (String column : columns) {
      int maxLength = column.length();
      for (String entry : table.get(column)) {
        if (entry.length() > maxLength) {
          maxLength = entry.length();
        }
      }

      // The width is the longest of the header and entries plus one space: header "name" with
      // entries "ab" and "abcdef" gives 7.
      columnWidths.put(column, maxLength + 1);
    }

    // Build header string
    StringBuilder headerString = new StringBuilder();
    for (String column : columns) {
      headerString.append(padRight(column, columnWidths.get(column)));
    }
    printableList.add(headerString.toString());

    // Build data strings
    for (int row = 0; row < rowCount; row++) {
      StringBuilder rowString = new StringBuilder();
      for (String column : columns) {
        String entryString = table.get(column).get(row);

        rowString.append(padRight(entryString, columnWidths.get(column)));
      }

      printableList.add(rowString.toString());
    }

    return printableList;
  }

  private String padRight(String entryString, int maxWidth) {
    // %-Ns left-justifies and pads with spaces to N characters; longer text is not cut.
    return String.format("%1$-" + maxWidth + "s", entryString);
  }

  public boolean hasRows(Map<String, List<String>> table) {
    // Only the first column is checked, so the map needs at least one column, and all columns are
    // taken to share one row count.
    return !table.get(table.keySet().iterator().next()).isEmpty();
  }
}
