/*
 * Takes the text of the page's Line property, keeps the SQL after the "SQL: " marker and cuts it
 * before "inserts:", then reduces it to a general form. A statement starting with CALL is parsed
 * and becomes the procedure name with one "?" per argument. Any other statement keeps its case,
 * and regular expressions collapse IN lists, numbered schema prefixes and CHANGETABLE arguments.
 * The result is always written to ProblemCorrelation, even when parsing throws.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class ProcessPCFSQL_090101_336792089172440629 extends pegaaes_pegaaes implements Function {
	/**
	 * The logger
	 */
	private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		ProcessPCFSQL09_01_01((ClipboardPage) aArgs[0], (PublicAPI) aArgs[1]);
		return null;
	}

	/* Extracts the SQL statement from the Line property, normalizes it and
	   stores the result in the ProblemCorrelation property.
	   */
	public static final void ProcessPCFSQL09_01_01(ClipboardPage sqlInfo, PublicAPI tools) {
		// Define local variables
		String inputData = sqlInfo.getString("Line");
		// Used when the marker is absent, so later steps then work on this text.
		String correlation = "SQL Not Found";
		int pos = inputData.indexOf("SQL: ");
		if (pos > -1) {
			// Adding 5 skips the five-character marker, so "x SQL: select 1" becomes "select 1".
			correlation = inputData.substring(pos+5);
		}
		pos = correlation.indexOf("inserts:");
		if (pos > -1) {
			// Using pos-1 also drops the character before "inserts:", so "select 1 inserts: <a>"
			// becomes "select 1".
			correlation = correlation.substring(0, pos-1);
		}
		
		try {
			com.lanritec.aes.sqlparser.SQLParser sqlParser = new com.lanritec.aes.sqlparser.SQLParser();
			// The uppercase copy serves only for CALL detection and parsing; the else branch edits
			// correlation in its own case.
			String uppercaseSQL = correlation.trim().toUpperCase();
			uppercaseSQL = uppercaseSQL.replaceAll("(?i)WITH\\(NOLOCK\\)", "'WITH(NOLOCK)'");
			// A trailing "()" is removed, so "CALL P()" becomes "CALL P" before parsing.
			if (uppercaseSQL.endsWith("()")) {
				uppercaseSQL = uppercaseSQL.substring(0,uppercaseSQL.length()-2).trim();
			}
			if (uppercaseSQL.startsWith("CALL ")) {
            // Parse the sql
				com.lanritec.aes.sqlparser.data.SQLStatementData data = sqlParser.parse(uppercaseSQL);
				com.lanritec.aes.sqlparser.data.SQLFunction storedProcedure = data.getStoredProcedureFunction();
				if (storedProcedure != null) {
					String[] params = new String[storedProcedure.getArguments().size()];
					java.util.Arrays.fill(params, "?");
					// For example, a procedure with three arguments becomes "NAME(?,?,?)".
					correlation = storedProcedure.getName() + "(" + String.join(",", params) + ")";
				}
			} else {
				// [^\)]+ needs at least one character after the first item, so " in ('literal',
				// 'literal')" becomes " IN ('literal')" but " in ('literal')" is left unchanged.
				correlation = correlation.replaceAll(" +(?i)in *\\('literal'[^\\)]+\\)", " IN ('literal')");
				correlation = correlation.replaceAll(" +(?i)in *\\('\\[Removed\\]'[^\\)]+\\)", " IN ('[Removed]')");
				correlation = correlation.replaceAll(" +(?i)in *\\(\\?[^\\)]+\\)", " IN (?)");
				// Matches a prefix of five or more digits followed by a dot and replaces the
				// digits with "*".
				correlation = correlation.replaceAll(" +(?i)PEGA\\d{5,}\\.", " PEGA*.");
				// For example, "CHANGETABLE(CHANGES t, 42)" has 42 replaced by 'literal', and a
				// space is added before the match.
				correlation = correlation.replaceAll("(?i)(CHANGETABLE\\s*\\(\\s*CHANGES[^,]*,)(\\s*\\d+\\s*)(\\))", " $1 'literal'$3");
				correlation = correlation.replaceAll("(?i)(CHANGETABLE\\s*\\(\\s*VERSION[^,]*,)(\\s*\\([^()]*\\)\\s*,\\s*\\([^()]*\\)\\s*)(\\))", " $1 'literal'$3");
			}
		} catch (Exception e) {
			String logFailedSQL = tools.getSystemSettings().getDynamic("PegaAES", "logFailedSQL");
			// The SQL text is logged only when ProductionLevel is not "5" and the logFailedSQL
			// setting equals "true". Otherwise a message without the SQL is logged.
			if (!(tools.getParamValue("ProductionLevel").equals("5")) && "true".equals(logFailedSQL)) {
				oLog.warn("Unable to parse SQL statement: " + correlation + "while processing problem correlation", e);
			} else {
				oLog.warn("Unable to parse SQL statement while processing problem correlation", e);
			}
		}
		// Runs on every path, so a parse failure stores the text as far as it had been changed.
		sqlInfo.getProperty("ProblemCorrelation").setValue(correlation);
	} // end of function.

	private static final String[] pzMetadataString = new String[] {
	"ProcessPCFSQL", //$NON-NLS-1$
	"RULE-UTILITY-FUNCTION PEGAAES PROCESSPCFSQL--(CLIPBOARDPAGE,PUBLICAPI) #20210617T022802.285 GMT", //$NON-NLS-1$
	"09-01-01", //$NON-NLS-1$
	"20210617T022802.285 GMT", //$NON-NLS-1$
	"PegaAES", //$NON-NLS-1$
	"Yes", //$NON-NLS-1$
	};

	@Override
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	/**
	 * Returns the ruleset name and version of this rule.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		// Returns element 4 and then element 2 of the metadata array.
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}
}
