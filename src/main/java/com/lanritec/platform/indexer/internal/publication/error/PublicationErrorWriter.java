/*
 * Reacts to publication-completed events: after a successful publication it deletes the stored
 * publication error record, otherwise it saves a record listing every issue of the result. Both
 * paths build a page of the same error class with the same pyType, so the delete is aimed at the
 * record the save writes. The thread facade is taken from the supplier at each use. A database
 * failure on either path is rethrown as a DatabaseIndexingException.
 */
package com.lanritec.platform.indexer.internal.publication.error;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.PublicationResult;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;
import com.lanritec.platform.indexer.publication.processing.PublicationCompletedEvent;

import java.util.Objects;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * Writes publication error messages to the database, or clears them after a successful publication.
 */
public class PublicationErrorWriter
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final Supplier<PRThreadFacade> threadFacade;

	/**
	 * Creates a writer working on the current thread.
	 */
	@Inject
	public PublicationErrorWriter()
	{
		// ThreadContainer.get() runs inside the lambda, so each facade is bound to the thread that
		// handles the event, not to the thread that built the writer.
		this(() -> new PRThreadFacadeImpl(ThreadContainer.get()));
	}

	@VisibleForTesting
	public PublicationErrorWriter(final Supplier<PRThreadFacade> threadFacadeSupplier)
	{
		this.threadFacade = Objects.requireNonNull(threadFacadeSupplier);
	}

	/**
	 * Called by the Guava EventBus for each posted PublicationCompletedEvent once this writer is
	 * registered. The result's success flag alone picks between clearing and persisting.
	 */
	@Subscribe
	public void onPublicationCompleted(PublicationCompletedEvent event)
	{
		if (event.getResult().isSuccessful())
		{
			clearExistingErrors();
		}
		else
		{
			persistErrorMessages(event.getResult());
		}
	}

	private void persistErrorMessages(PublicationResult result)
	{
		ClipboardPage errorPage = threadFacade.get().createPage("Pega-Landing-System-Search-Errors", "errorPage");
		errorPage.putString("pyType", "ErrorInPublishingUnpublishing");
		// The list is cleared before the messages are written, so the saved page holds only this
		// result's issues and nothing left on the freshly created page.
		errorPage.getProperty("pyErrorList").clearValue();
		result.getIssues().stream().forEach(msg -> errorPage.getProperty("pyErrorList").getPageValue(-1)
				.getProperty("pyValue").setValue(msg));
		try
		{
			threadFacade.get().savePage(errorPage);
		}
		catch (DatabaseException exception)
		{
			// DatabaseIndexingException must be unchecked, since neither this method nor the event
			// handler declares it. The database error is kept as the cause.
			throw new DatabaseIndexingException(
					"Unable to persist publication error messages due to a database error. "
							+ "Search Landing Page content may not be up-to-date.",
					exception);
		}
	}

	private void clearExistingErrors()
	{
		// Same class and pyType as the page saved in persistErrorMessages, so the delete targets
		// that error record.
		ClipboardPage errorPage = threadFacade.get().createPage("Pega-Landing-System-Search-Errors", "errorPage");
		errorPage.putString("pyType", "ErrorInPublishingUnpublishing");
		try
		{
			threadFacade.get().deletePage(errorPage);
		}
		catch (DatabaseException exception)
		{
			throw new DatabaseIndexingException("Unable to clear publication error messages due to a database error. "
					+ "Search Landing Page content may not be up-to-date.", exception);
		}
	}
}
