/*
 * Creates bulk indexers that send documents through the injected BI HTTP connector, and wraps each
 * one in a LockingBulkIndexer when locking is requested.
 */
package com.lanritec.platform.search.indexer.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.search.external.bi.BIHttpConnector;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.infrastructure.internal.pegabi.PegaBIIndexingRequestFactory;

import java.util.Objects;

import javax.inject.Inject;

public class PegaBIBulkIndexProvider implements BulkIndexProvider {

	private final BIHttpConnector connector;

	/**
	 * One ObjectMapper is shared by every indexer this provider creates.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();

	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Inject
	public PegaBIBulkIndexProvider(BIHttpConnector connector) {
		// Fails at construction with a NullPointerException if no connector is supplied, rather
		// than at first use.
		this.connector = Objects.requireNonNull(connector);
	}

	@Override
	public BulkIndexer createInstance(int size, boolean useLocking) {
		BulkIndexer indexer = new PegaBIBulkIndexer(connector, size, objectMapper, new PegaBIIndexingRequestFactory());
		if (useLocking) {
			return new LockingBulkIndexer(indexer);
		}
		return indexer;
	}
}
