/*
 * Turns the result row of a summed error count query into a Long, giving 0 when the row is null or
 * the pxErrorCount value is blank.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.google.common.base.Function;
import com.lanritec.belvarex.pub.util.StringMap;

import org.apache.commons.lang.StringUtils;

/**
 * The summed error count of a run's partitions from its result row; zero when there is none.
 */
final class PartitionDbPersistenceClosure4 implements Function<StringMap, Long> {

	private final PartitionDbPersistence persistence;

	PartitionDbPersistenceClosure4(PartitionDbPersistence persistence) {
		this.persistence = persistence;
	}

	@Override
	public Long apply(StringMap row) {
		if (row == null) {
			return 0L;
		}
		String errors = row.getString("pxErrorCount");
		// The value is trimmed before parsing, so " 12 " gives 12; a value that is not a whole
		// number makes Long.parseLong throw NumberFormatException.
		return StringUtils.isNotBlank(errors) ? Long.parseLong(errors.trim()) : 0L;
	}
}
