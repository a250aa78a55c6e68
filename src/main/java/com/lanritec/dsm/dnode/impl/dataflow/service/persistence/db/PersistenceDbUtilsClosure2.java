/*
 * Turns the single result row of a count query into a Long, reading the column named at
 * construction.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.google.common.base.Function;
import com.lanritec.belvarex.pub.util.StringMap;

import org.apache.commons.lang.StringUtils;

/**
 * Reads the count of a count query from its result row, under the name the count was selected
 * as; null when the row or the value is missing.
 */
final class PersistenceDbUtilsClosure2 implements Function<StringMap, Long> {

	private final PersistenceDbUtils utils;
	/**
	 * Must match the alias the count query gave its count column, or every row reads as blank and
	 * the result is null.
	 */
	private final String nameToGetResults;

	PersistenceDbUtilsClosure2(PersistenceDbUtils utils, String nameToGetResults) {
		this.utils = utils;
		this.nameToGetResults = nameToGetResults;
	}

	@Override
	public Long apply(StringMap record) {
		if (record == null) {
			return null;
		}
		String count = record.getString(nameToGetResults);
		// Unlike the error count reader, a missing count stays null rather than 0, so callers can
		// tell "no result" from zero; " 7 " gives 7, and a non-numeric value makes Long.valueOf
		// throw NumberFormatException.
		return StringUtils.isBlank(count) ? null : Long.valueOf(count.trim());
	}
}
