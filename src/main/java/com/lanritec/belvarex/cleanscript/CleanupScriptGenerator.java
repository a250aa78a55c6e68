/*
 * Generates a SQL cleanup script from a live database connection. The caller builds the connection
 * from command-line parameters, then `generateScript` opens the output file and reads the ruleset
 * versions to pick a version cut-off. It then collects the rule table names and the summary table
 * name from the rules schema's PR4_BASE. For each rule table it writes the SQL built by a `TABLE`
 * object. Every query or file failure surfaces as a `CleanScriptException`, and `callProcess`
 * closes the connection whatever the outcome.
 */
package com.lanritec.belvarex.cleanscript;

import com.lanritec.belvarex.cleanscript.exception.CleanScriptException;
import com.lanritec.belvarex.cleanscript.exception.JarLoaderException;
import com.lanritec.belvarex.cleanscript.tables.TABLE;
import com.lanritec.belvarex.cleanscript.tables.TableFactory;
import com.lanritec.belvarex.util.NullUtils;
import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanupScriptGenerator {

	public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Inc.";
	public static final String VERSION = "$Id: CleanupScriptGenerator.java 201832 2016-07-04 03:25:39Z jdoe $";

	private static Logger log = Logger.getLogger(CleanupScriptGenerator.class
			.getName());

	/**
	 * @param connectionObj
	 *            - SQL connection object
	 * @param cleanScriptParameters
	 *            - parameters holding the schemas and the script output path
	 * @throws CleanScriptException
	 *             - CleanScriptException
	 */
	public void generateScript(Connection connectionObj, CleanupScriptParameters cleanScriptParameters)
			throws CleanScriptException {
		// The writer is opened before any query runs, so the file is created or truncated even
		// when the version check below fails, leaving an empty script. Try-with-resources closes
		// it on both success and exception.
		try (PrintWriter writer = getPrintWriter(cleanScriptParameters.getOtherProperty("script.output.path"))){
			String highestVersion = getHighestVersion(connectionObj, cleanScriptParameters);
			if (NullUtils.isNullOrEmpty(highestVersion))
				throw new CleanScriptException("The file could not be created "
						+ "because the installed version of PRPC could not "
						+ "be determined.");

			// The result is a `HashSet`, so the order in which tables are written follows set
			// iteration order, not the query's descending sort.
			Set<String> mRuleTables = getRuleTables(connectionObj, cleanScriptParameters.getRulesSchema());
			String mDataRuleSummaryTable = getDataRuleSummaryTable(connectionObj,
					cleanScriptParameters.getRulesSchema());

			write(writer, mRuleTables, mDataRuleSummaryTable, highestVersion, cleanScriptParameters.getRulesSchema());
		}
	}

	/**
	 * @param writer
	 *            - a PrintWriter object opened for write to a SQL file
	 * @param ruleTables
	 *            - The set of all rule tables
	 * @param summaryTable
	 *            - the table of class Data-Rule-Summary
	 * @param highestVersion
	 *            - the highest ruleset version that is being deleted
	 * @param rulesSchema
	 *            - rules schema name
	 */
	private void write(PrintWriter writer, Set<String> ruleTables,
			String summaryTable, String highestVersion, String rulesSchema) {
		for (String table : ruleTables) {
			// The factory is looked up by the upper-cased name, but `setName` below keeps the name
			// exactly as the database returned it.
			TABLE tableObj = TableFactory.getTable(table.toUpperCase());
			tableObj.setName(table);
			tableObj.setPegaVersion(highestVersion);
			tableObj.setSchemaName(rulesSchema);
			tableObj.setSummaryTable(summaryTable);

			// Each table's SQL is printed back to back; nothing here adds a separator between
			// tables.
			writer.print(tableObj.build());
		}
	}

	protected PrintWriter getPrintWriter(String outputFilePath)
			throws CleanScriptException {
		PrintWriter writer = null;
		try {
			// `PrintWriter(File)` throws `FileNotFoundException` when the file cannot be created
			// or opened, for example when the directory is missing. That exception is wrapped so
			// callers handle only `CleanScriptException`.
			writer = new PrintWriter(getOutputFile(outputFilePath));
		} catch (FileNotFoundException ex) {
			throw new CleanScriptException(ex);
		}
		return writer;
	}

	protected File getOutputFile(String outputFilePath) {
		// For a path of "/tmp/out" on a Unix system this yields
		// "/tmp/out/PRPC-RulesetCleanup.sql". A null path becomes the literal text "null" through
		// string concatenation.
		return new File(outputFilePath + File.separator
				+ "PRPC-RulesetCleanup.sql");
	}

	protected String getDataRuleSummaryTable(Connection connectionObj,
			String rulesSchema) throws CleanScriptException {
		// The schema is concatenated into the SQL because identifiers cannot be bound as
		// parameters; only the two class values are bound.
		String query = "SELECT PYTABLENAME FROM " + rulesSchema + ".PR4_BASE WHERE "
				+ "PYCLASSNAME = ? and pxobjclass=?";

		try (PreparedStatement pStmt = connectionObj.prepareStatement(query)) {
			pStmt.setString(1, "Data-Rule-Summary");
			pStmt.setString(2, "Data-Admin-DB-Table");
			try (ResultSet rSet = pStmt.executeQuery()) {
				// Only the first matching row is used. With no row, control falls through to the
				// "Unable to find" exception below.
				if (rSet.next()) {
					return rSet.getString(1);
				}
			}
		} catch (SQLException sqlEx) {
			throw new CleanScriptException(
					"Exception while getting table for class [Data-Rule-Summary] :\n",
					sqlEx);
		}

		throw new CleanScriptException(
				"Unable to find table for class [Data-Rule-Summary]");
	}

	protected String getHighestVersion(Connection connectionObj, CleanupScriptParameters cleanScriptParameters)
			throws CleanScriptException {
		// The list holds distinct major-minor prefixes in descending order, so index 0 is the
		// highest version.
		List<String> mVersions = getCurrentPRPCVersion(connectionObj, cleanScriptParameters.getRulesSchema());		
		log.log(Level.INFO, "Version size : "+mVersions.size());
		if (NullUtils.isNullOrEmpty(mVersions))
			throw new CleanScriptException("Unable to load major/minor versions");

		String removeHighestVersion = mVersions.get(0);
		boolean isBETA = isBETAVersion(connectionObj, cleanScriptParameters.getDataSchema());

		// Two cases pick the result. For the list ["05-03", "05-01"], the answer is "05-01"
		// regardless of flags. For ["07-10", "06-03"] with property "mr" true or a beta install,
		// the answer is "06-03". A single-element list without the first case keeps its only
		// entry.
		if ("05-02".equals(removeHighestVersion)
				|| "05-03".equals(removeHighestVersion)) {
			removeHighestVersion = "05-01";
		} else if ((Boolean.parseBoolean(cleanScriptParameters.getOtherProperty("mr")) || isBETA)
				&& mVersions.size() > 1) {
			/*
			 * an MR or beta is installed and there is a previous version;
			 * use that next version
			 */
			removeHighestVersion = mVersions.get(1);
		}
		return removeHighestVersion;
	}

	protected List<String> loadVersions(int count, Connection connectionObj,
			String rulesSchema) throws CleanScriptException {
		// A count of -1 is the initial value that remains when the count query returns no row.
		// Counts above 2 give an empty list, which `getHighestVersion` turns into an exception.
		if (count == -1)
			throw new CleanScriptException("Unable to access the database.");
		else if (count == 0)
			throw new CleanScriptException(
					"The Database specified does not contain the "
							+ "class 'Rule-RuleSet-'");
		else if (count == 1)
			return loadVersions(connectionObj, rulesSchema, "pr4_rule");
		else if (count == 2)
			return loadVersions(connectionObj, rulesSchema, "pr4_rule_ruleset");

		// Reached only for counts below -1 or above 2.
		return Collections.emptyList();
	}

	protected List<String> loadVersions(Connection connectionObj,
			String rulesSchema, String aTable) throws CleanScriptException {
		List<String> mVersions = new ArrayList<String>();
		// The sort is descending on the ID text, so zero-padded IDs such as "07-10" sort above
		// "06-03" lexically.
		String query = "SELECT pyRuleSetVersionID FROM " + rulesSchema
				+ "." + aTable + " WHERE "
				+ "pxObjClass = ? AND " + "pyRuleSetName = ? "
				+ "ORDER BY pyRulesetVersionID DESC";

		try (PreparedStatement pStmt = connectionObj.prepareStatement(query)) {
			pStmt.setString(1, "Rule-RuleSet-Version");
			pStmt.setString(2, "Pega-RULES");
			try (ResultSet rSet = pStmt.executeQuery()) {
				while (rSet.next()) {
					addVersion(rSet.getString(1), mVersions);
				}
			}
		} catch (SQLException sqlEx) {
			throw new CleanScriptException(
					"Exception while loading major/minor versions:\n", sqlEx);
		}

		return mVersions;
	}

	private void addVersion(String currentVersion, List<String> mVersions) {
		if (NullUtils.isNullOrEmpty(currentVersion))
			return;

		// Keeps the first five characters, e.g. "07-10-25" becomes "07-10". An ID shorter than
		// five characters throws `StringIndexOutOfBoundsException`. Because rows arrive in
		// descending order, the first occurrence kept for each prefix preserves that order.
		String majorMinor = currentVersion.substring(0, 5);
		if (!mVersions.contains(majorMinor))
			mVersions.add(majorMinor);
	}

	/**
	 * @param connectionObj
	 *            - SQL connection object
	 * @param rulesSchema
	 *            - rules schema name
	 * @return list of all major minor versions sorted in descending order
	 * @throws CleanScriptException
	 *             - CleanScriptException
	 */
	protected List<String> getCurrentPRPCVersion(Connection connectionObj,
			String rulesSchema) throws CleanScriptException {
		// Stays -1 if the count query returns no row, which `loadVersions` reports as a database
		// access failure.
		int count = -1;
		String query = "SELECT COUNT(*) FROM " + rulesSchema + ".PR4_BASE "
				+ "WHERE pyClassName = ?";

		try (PreparedStatement pStmt = connectionObj.prepareStatement(query)) {
			pStmt.setString(1, "Rule-RuleSet-");
			try (ResultSet rSet = pStmt.executeQuery()) {
				if (rSet.next())
					count = rSet.getInt(1);
			}
		} catch (SQLException sqlEx) {
			throw new CleanScriptException(
					"Exception while loading current version:\n", sqlEx);
		}

		return loadVersions(count, connectionObj, rulesSchema);
	}

	protected boolean isBETAVersion(Connection connectionObj, String dataSchema)
			throws CleanScriptException {
		// Only the most recently created `Data-Admin-Product` row is examined.
		String query = "SELECT pxInsName FROM " + dataSchema + ".pr_data_admin "
				+ "WHERE pxObjClass = ? ORDER BY pxCreateDateTime DESC";

		try (PreparedStatement pStmt = connectionObj.prepareStatement(query)) {
			pStmt.setString(1, "Data-Admin-Product");
			try (ResultSet rSet = pStmt.executeQuery()) {
				if (rSet.next()) {
					String productVersion = rSet.getString(1);
					// The install counts as beta when the name contains "CUSTOMER" but not "RC".
					// For example, a name containing "CUSTOMER RC1" gives false, and a null name
					// gives false.
					boolean isBETA = !NullUtils.isNull(productVersion) && productVersion.contains("CUSTOMER")
							&& !productVersion.contains("RC");
					return isBETA;
				}
			}
		} catch (SQLException sqlEx) {
			throw new CleanScriptException(
					"Exception while loading the installed version isBETA:\n",
					sqlEx);
		}
		// No product row means the install is not treated as beta.
		return false;
	}

	/**
	 * @param connectionObj
	 *            - SQL connection object
	 * @param rulesSchema
	 *            - rules schema name
	 * @return - A set of String objects that are the names of rule tables.
	 * @throws CleanScriptException
	 *             - CleanScriptException
	 */
	protected Set<String> getRuleTables(Connection connectionObj,
			String rulesSchema) throws CleanScriptException {
		Set<String> sRuleTables = new HashSet<String>();
		// The `LIKE` conditions without wildcards act as exact comparisons. The query has no bound
		// values, so a plain `Statement` is used.
		String query = "SELECT PYTABLENAME FROM " + rulesSchema + ".PR4_BASE WHERE "
				+ "(PYCLASSNAME like 'Rule-%' OR PYCLASSNAME = 'System-Declare-Changes' OR PYCLASSNAME = 'Index-Reference') AND "
				+ "PYTABLENAME IS NOT NULL AND PYTABLENAME NOT LIKE 'pr4_rule_sysgen' AND "
				+ "PYTABLENAME NOT LIKE 'pr4_base' "
				+ "ORDER BY PYTABLENAME DESC";

		try (Statement stmt = connectionObj.createStatement()) {
			try (ResultSet rSet = stmt.executeQuery(query)) {
				while (rSet.next())
					sRuleTables.add(rSet.getString(1));
			}
		} catch (SQLException sqlEx) {
			throw new CleanScriptException(
					"Exception while loading list of rule tables :\n", sqlEx);
		}

		return sRuleTables;
	}

	private void callProcess(String[] args) throws JarLoaderException,
			CleanScriptException, SQLException {
		// `construct(args)` must run before `getConnection`, since the connection comes from the
		// parsed parameters.
		CleanupScriptParameters cleanScriptParameters = new CleanupScriptParameters();
		Connection connectionObj = null;
		try {
			cleanScriptParameters.construct(args);
			connectionObj = cleanScriptParameters.getConnection();
			generateScript(connectionObj, cleanScriptParameters);
			log.log(Level.INFO, "The script 'PRPC-RulesetCleanup.sql' has been created "
					+ "in the specified directory");
		} finally {
			// Runs in `finally` so the connection is released even when parsing or script
			// generation throws. The connection may still be null here if `construct` failed.
			JDBCUtils.close(connectionObj);
		}

	}

	/**
	 * @param args
	 *            - command line argument
	 * @throws Exception
	 *             - Exception
	 */
	public static void main(String[] args) throws Exception{
		// Any checked exception from parsing, connecting or generation propagates out of `main`
		// unchanged.
		CleanupScriptGenerator scriptGen = new CleanupScriptGenerator();
		scriptGen.callProcess(args);
	}
}
