/*
 * Finds rule records and code records updated after a given timestamp, using a connection supplied
 * by the caller. Each method builds SQL around its configured table name, binds the timestamp and
 * LIKE patterns, and returns a map from column name to a list of strings. Equal positions in those
 * lists belong to the same row. Statements and result sets are closed here, but the connection
 * never is.
 */
package com.lanritec.belvarex.util.deploy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupersededModuleChecker {

	private Connection mConnection;
	private final String mVWTable;
	private final String mEngineClassesTable;

	
	/**
	 * Rejects a null connection immediately; the table names are not checked and are later placed
	 * into the SQL text.
	 */
	public SupersededModuleChecker(
			Connection con,
			String vwTable,
			String engineClassesTable){

		if(con==null) 
			throw new IllegalStateException("Invalid connection passed to SupersededModuleChecker");

		this.mVWTable = vwTable;
		this.mEngineClassesTable = engineClassesTable;
		this.mConnection = con;


	}


	
	/**
	 * Both lists exist even when nothing matches and are filled together, so index i in each
	 * describes one row. The query has three placeholders, the third coming from
	 * generateRSVFilter; rows with a null version pass regardless of rsvPattern.
	 */
	public Map<String, List<String>> getRulesWithDateLaterThan(final Timestamp time,
			final String rulesetNamePattern,
			final String rsvPattern) 
					throws SQLException {

		String pxUpdateDateTime = "pxUpdateDateTime";
		String pzInsKey = "pzinskey";


		Map<String, List<String>> rulesTable = new HashMap<String, List<String>>();
		rulesTable.put(pxUpdateDateTime, new ArrayList<String>());
		rulesTable.put(pzInsKey, new ArrayList<String>());

		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {

			// With table v the query reads: select pxUpdateDateTime, pzinskey from v where
			// pxUpdateDateTime > ? and pyRuleSet like ? and (pyRuleSetVersion is null or
			// pyRuleSetVersion like ?).
			String query = "".concat("select ")
			.concat(pxUpdateDateTime)
			.concat(", ")
			.concat(pzInsKey)
			.concat(" from ")
			.concat(this.mVWTable)
			.concat(" where ")
			.concat(pxUpdateDateTime)
			.concat(" > ?")
			.concat(" and pyRuleSet like ?")
			.concat(" and ")
			.concat("(").concat(generateRSVFilter(rsvPattern)).concat(")");

			stmt = mConnection.prepareStatement(query);
			stmt.setTimestamp(1, time);
			stmt.setString(2, rulesetNamePattern);
			stmt.setString(3, rsvPattern);

			rs = stmt.executeQuery();
			if(rs != null) {
				while(rs.next()) {
					// Values are read with getString, so timestamps come back in the driver's text
					// form.
					rulesTable.get(pxUpdateDateTime).add(rs.getString(1));
					rulesTable.get(pzInsKey).add(rs.getString(2));
				}
			}

			return rulesTable;
		} 
		finally {
			if(rs!= null) rs.close();
			if(stmt!=null) stmt.close();
		}
	}

	// the pattern itself is bound as a statement parameter
	private String generateRSVFilter(String rsvPattern){

		final String rsv = "pyRuleSetVersion";

		// Produces pyRuleSetVersion is null or pyRuleSetVersion like ?; the caller's parentheses
		// keep the OR inside the AND chain.
		return rsv.concat(" is null or ")
				.concat(rsv)
				.concat(" like ?");

	}


	/**
	 * Has the same shape over the engine classes table, returning three parallel lists keyed
	 * pzLastModified, pzPackage and pzClass. Here a null code set version never matches, because
	 * LIKE is false on null.
	 */
	public Map<String, List<String>> getCodeWithDateLaterThan(final Timestamp time,
			final String codesetNamePattern,
			final String codesetVersionPattern
			) 
					throws SQLException {


		String pzLastModified = "pzLastModified";
		String pzPackage = "pzPackage";
		String pzClass = "pzClass";


		Map<String, List<String>> codeTable = new HashMap<String, List<String>>();
		codeTable.put(pzLastModified, new ArrayList<String>());
		codeTable.put(pzPackage, new ArrayList<String>());
		codeTable.put(pzClass, new ArrayList<String>());

		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			String query = "".concat("select ")
			.concat(pzLastModified).concat(", ")
			.concat(pzPackage).concat(", ")
			.concat(pzClass)
			.concat(" from ")
			.concat(this.mEngineClassesTable)
			.concat(" where ")
			.concat(pzLastModified)
			.concat(" > ?")
			.concat(" and pzCodeSet like ?")
			.concat(" and pzCodeSetVersion like ?");

			stmt = mConnection.prepareStatement(query);
			stmt.setTimestamp(1, time);
			stmt.setString(2, codesetNamePattern);
			stmt.setString(3, codesetVersionPattern);

			rs = stmt.executeQuery();
			if(rs != null) {
				while(rs.next()) {
					codeTable.get(pzLastModified).add(rs.getString(1));
					codeTable.get(pzPackage).add(rs.getString(2));
					codeTable.get(pzClass).add(rs.getString(3));
				}
			}

			return codeTable;
		} 
		finally {
			if(rs!= null) rs.close();
			if(stmt!=null) stmt.close();
		}
	}


	private static final String VERSION = "$Id: SupersededModuleChecker.java 135175 2015-05-06 11:03:37Z builduser $";

}
