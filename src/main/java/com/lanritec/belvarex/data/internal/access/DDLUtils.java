/*
 * Helpers for tables whose pzPVStream column uses the PostgreSQL bytea type: one detects that
 * column in DDL text, and the other builds the statement that sets the column's storage to
 * external.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DDLUtils {

	private static final String VERSION = ModuleVersion
			.register("$Id: DDLUtils.java 194386 2016-05-25 08:55:36Z PatJordan $");

	private DDLUtils() {
	}

	/**
	 * @param ddl
	 *            DDL
	 * @return true if the DDL declares the pzPVStream column with type bytea.
	 */
	public static boolean containsByteaStreamColumn(String ddl) {
		// Needs whitespace on both sides of the column name, quoted or not, in any case; DOTALL
		// lets the pattern span line breaks. "(id int, pzPVStream bytea)" matches, but
		// "(pzPVStream bytea)" does not.
		Pattern pattern = Pattern.compile(
				".*\\s+((pzpvstream)|(\"pzpvstream\"))\\s+(bytea)\\b.*",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher(ddl);
		// matches() must cover the whole string, which is why the pattern begins and ends with .*.
		return matcher.matches();
	}

	public static String generatePostgresExtStorageStatement(String schemaPrefix, String table) {
		StringBuilder alterStorage = StringBuilderFactory.acquire(256);
		// The prefix is concatenated directly, so it must carry its own dot; for "data." and
		// "pr_t" this gives "alter table data.pr_t alter column pzPVStream set storage external".
		alterStorage.append("alter table ").append(schemaPrefix).append(table).append(" alter column ")
				.append("pzPVStream").append(" set storage external");

		return StringBuilderFactory.exchangeForString(alterStorage);
	}

}
