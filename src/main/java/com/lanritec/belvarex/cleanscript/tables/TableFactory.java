package com.lanritec.belvarex.cleanscript.tables;

import com.lanritec.belvarex.util.NullUtils;

public class TableFactory {

	public static final String VERSION = "$Id$";

	private TableFactory() {
	}

	/**
	 * Returns a table handler based on the table name provided
	 * 
	 * @param tableName
	 * @return
	 */
	public static TABLE getTable(String tableName) {
		// Names are matched exactly and case-sensitively, so "pr4_rule" falls through to DEFAULT.
		NullUtils.notEmpty(tableName, "TableName cannot be null or empty");
		/*
		 * Only a few specified tables get special handling while cleaning up.
		 * Else, the default one will be used
		 */
		switch (tableName) {
		case "PR4_RULE_RULESET":
			return new PR4_RULE_RULESET();
		case "PR_SYS_DECCHG":
			return new PR_SYS_DECCHG();
		case "PR_INDEX_REFERENCE":
			return new PR_INDEX_REFERENCE();
		case "PR_ENGINECLASSES":
			return new PR_ENGINECLASSES();
		case "PR4_RULE":
			return new PR4_RULE();
		default:
			// A new handler is returned on every call. Any table not listed above gets the DEFAULT
			// handling.
			return new DEFAULT();
		}
	}

}
