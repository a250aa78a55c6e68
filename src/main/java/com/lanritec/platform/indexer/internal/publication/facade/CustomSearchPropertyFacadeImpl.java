/*
 * Lists the custom search property records whose purpose is pySearch, and saves a record page
 * after checking its class and that it can be written. Each call takes a fresh thread facade from
 * the supplier, and by default that facade wraps the calling thread's container. A database
 * failure on save becomes an IndexerException that names the record's pyClassName.
 */
package com.lanritec.platform.indexer.internal.publication.facade;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.internal.infrastructure.facade.ClipboardPropertyListIterable;
import com.lanritec.platform.indexer.internal.infrastructure.facade.FacadeToolset;
import com.lanritec.platform.indexer.internal.infrastructure.facade.InstanceFinder;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;
import com.lanritec.platform.indexer.publication.facade.CustomSearchPropertyFacade;

import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * Reads and updates Custom Search Property records ({@code Data-CustomProperties-Search})
 */
public class CustomSearchPropertyFacadeImpl implements CustomSearchPropertyFacade
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * Yields "CustomSearchPropertyFacade.writeRecordPage", which is passed as the caller name to
	 * both page checks.
	 */
	private static final String WRITE_CALLER = CustomSearchPropertyFacade.class.getSimpleName() + ".writeRecordPage";
	private final Supplier<PRThreadFacade> threadSupplier;
	private final LegacyPageAdapterFactory pageFactory;

	/**
	 * Constructs an instance of the CustomSearchPropertyFacadeImpl class
	 *
	 * @param pageFactory factory for creating pages
	 */
	@Inject
	public CustomSearchPropertyFacadeImpl(LegacyPageAdapterFactory pageFactory)
	{
		this(pageFactory, () -> new PRThreadFacadeImpl(ThreadContainer.get()));
	}

	@VisibleForTesting
	CustomSearchPropertyFacadeImpl(LegacyPageAdapterFactory pageFactory, Supplier<PRThreadFacade> threadSupplier)
	{
		this.pageFactory = pageFactory;
		this.threadSupplier = threadSupplier;
	}

	@Override
	public Iterable<ClipboardPage> fetchCustomSearchPropertyRecords()
	{
		final PRThreadFacade threadFacade = threadSupplier.get();

		// The query reads the record class and keeps only rows whose pxObjClass equals that class
		// and whose pyPurpose equals pySearch.
		final ClipboardPage allInstances = InstanceFinder.builder(pageFactory.createPage())
				.source("Data-CustomProperties-Search")
				.equalFilter("pxObjClass", "Data-CustomProperties-Search")
				.equalFilter("pyPurpose", "pySearch").build().execute(threadFacade);

		// Callers iterate over the pxResults page list of the query's result page.
		return ClipboardPropertyListIterable.of(allInstances, "pxResults");
	}

	@Override
	public void writeRecordPage(ClipboardPage page)
	{
		try
		{
			// Both checks run before anything is saved. Only DatabaseException is caught below, so
			// any other exception from the checks or the save reaches the caller unchanged.
			FacadeToolset.checkPageInstance(page, "Data-CustomProperties-Search", WRITE_CALLER);
			FacadeToolset.checkWriteablePageInstance(page, WRITE_CALLER);

			threadSupplier.get().savePage(page);
		}
		catch (DatabaseException exception)
		{
			// The class name is read from the page only to build the error message, and it shows
			// as 'null' if the page has no pyClassName.
			String className = page.getString("pyClassName");
			throw new IndexerException("Unable to write a Custom Search Property record for class '" + className
					+ "' due to a database error.", exception);
		}
	}
}
