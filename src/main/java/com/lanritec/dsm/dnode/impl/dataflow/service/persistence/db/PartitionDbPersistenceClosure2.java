/*
 * Maps one row of the partition table to a Partition by passing the row and the PublicAPI to
 * PartitionClipboardPageSerializer.toPartition, so it can be applied row by row to a query result.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.google.common.base.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.util.PartitionClipboardPageSerializer;

/**
 * A partition of a run from its row of the partition table.
 */
final class PartitionDbPersistenceClosure2 implements Function<StringMap, Partition> {

	private final PartitionDbPersistence persistence;
	/**
	 * Handed on to the serializer with each row; the row alone does not give the serializer its
	 * tools.
	 */
	private final PublicAPI tools;

	PartitionDbPersistenceClosure2(PartitionDbPersistence persistence, PublicAPI tools) {
		this.persistence = persistence;
		this.tools = tools;
	}

	@Override
	public Partition apply(StringMap row) {
		return PartitionClipboardPageSerializer.toPartition(tools, row);
	}
}
