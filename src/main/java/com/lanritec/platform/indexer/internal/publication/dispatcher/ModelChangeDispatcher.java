package com.lanritec.platform.indexer.internal.publication.dispatcher;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.belvarex.search.external.dispatcher.ChangeDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.DispatchedChange;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.storage.StorageBridge;
import com.lanritec.platform.indexer.internal.engine.processing.TrackingIdGenerator;
import com.lanritec.platform.indexer.internal.publication.PublicationConstants;
import com.lanritec.platform.indexer.internal.publication.processing.ModelChangeRequest;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.time.Clock;
import java.util.Objects;
import java.util.function.Function;

import javax.inject.Inject;

/**
 * The interface {@link ChangeDispatcher} implementation dedicated to publication/unpublication.
 * <p>
 * Recognized change types:
 * <ul>
 * <li>Rule-Application</li>
 * <li>Rule-Obj-Class</li>
 * <li>Data-CustomProperties-Search</li>
 * <li>Data-Rule-AppMetadata</li>
 * <li>Data-Tag-RelevantRecord</li>
 * </ul>
 * <p>
 * The related publication/unpublication requests are then pushed to the request queue
 * (through the {@link QueueFacade} interface) for later processing.
 *
 * @see com.lanritec.platform.indexer.internal.publication.processing.ModelChangeRequest
 */
public class ModelChangeDispatcher implements ChangeDispatcher
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(ModelChangeDispatcher.class);

	private final TrackingIdGenerator generator;
	private final QueueFacade queueFacade;
	private final StorageBridge storageBridge;
	private final Clock clock;

	@Inject
	public ModelChangeDispatcher(final @Indexing.Control QueueFacade queueFacade, final StorageBridge storageBridge,
			final TrackingIdGenerator trackingIdGenerator, final @Indexing Clock clock)
	{
		this.queueFacade = Objects.requireNonNull(queueFacade);
		this.storageBridge = Objects.requireNonNull(storageBridge);
		this.generator = Objects.requireNonNull(trackingIdGenerator);
		this.clock = Objects.requireNonNull(clock);
	}

	/**
	 * Prepares a request for the application whose definition has changed and enqueues it for later processing.
	 */
	@Override
	public void dispatchChange(final DispatchedChange change)
	{
		// The class name selects the request kind; any class outside the recognized types falls to
		// the default branch and is ignored without logging.
		String className = change.getClassName();
		switch (className)
		{
			case "Rule-Application":
			case "Rule-Obj-Class":
				// Rules and classes carry their ruleset in pyRuleSet, while app metadata and
				// relevant records carry it in pyRuleSetName; the two cases differ only in which
				// property is read.
				String rulesetName = change.getClipboardPage().getString("pyRuleSet");
				// The ruleset is read once from the page and captured, so every storage receives a
				// request naming the same ruleset.
				enqueueRequestsForStorages(storage -> newApplicationRequest(storage, PublicationConstants.APPLICATIONS,
						rulesetName, change));
				logDebugMessageAbout(className, change);
				break;
			case "Data-Rule-AppMetadata":
			case "Data-Tag-RelevantRecord":
				String ruleset = change.getClipboardPage().getString("pyRuleSetName");
				enqueueRequestsForStorages(storage -> newApplicationRequest(storage, PublicationConstants.APPLICATIONS,
						ruleset, change));
				logDebugMessageAbout(className, change);
				break;
			case "Data-CustomProperties-Search":
				// Custom search property changes republish the platform model, so no ruleset is
				// needed to identify an application.
				enqueueRequestsForStorages(
						storage -> newApplicationRequest(storage, PublicationConstants.PLATFORM_MODEL, change));
				logDebugMessageAbout(className, change);
				break;
			default:
				break;
		}
	}

	/**
	 * Builds one request per storage that supports auto-publish; storages without it receive
	 * nothing, and with no storages nothing is enqueued.
	 */
	private void enqueueRequestsForStorages(final Function<ExternalStorageService, ModelChangeRequest> requestExtractor)
	{
		for (final ExternalStorageService storage : storageBridge.fetchAvailableStorages())
		{
			if (storage.isAutoPublishSupported())
			{
				// The extractor is applied per storage, so each request gets its own timestamp and
				// tracking id.
				queueFacade.enqueue(requestExtractor.apply(storage));
			}
		}
	}

	/**
	 * Creates a new ModelChangeRequest for the application, identified by the dispatched change.
	 *
	 * @param storage external storage service
	 * @param application data of the application to re-publish
	 * @param change dispatched change
	 * @return request object
	 */
	private ModelChangeRequest newApplicationRequest(final ExternalStorageService storage,
			final DataModelPublicationAPI.ApplicationData application, final DispatchedChange change)
	{
		// The timestamp comes from the injected clock and the tracking id from the generator at
		// creation time, so two requests built for the same change still differ.
		return ModelChangeRequest.ofApplication(storage, application, change.getWorkKey(), clock.millis(),
				generator.nextTrackingId());
	}

	/**
	 * Creates a new ModelChangeRequest for the application, identified by the ruleset name.
	 *
	 * @param storage external storage service
	 * @param application data of the application to re-publish
	 * @param rulesetName ruleset name to identify the application to publish
	 * @param change dispatched change
	 * @return request object
	 */
	private ModelChangeRequest newApplicationRequest(final ExternalStorageService storage,
			final DataModelPublicationAPI.ApplicationData application, final String rulesetName,
			final DispatchedChange change)
	{
		return ModelChangeRequest.ofApplication(storage, application, rulesetName, change.getWorkKey(), clock.millis(),
				generator.nextTrackingId());
	}

	/**
	 * Logs the change; the page content is included only when trace is enabled.
	 *
	 * @param className class of the change
	 * @param change dispatched change
	 */
	private void logDebugMessageAbout(final String className, final DispatchedChange change)
	{
		// The debug check skips building the message, and the trace check skips serializing the
		// page to JSON, which is only worth doing when trace output is wanted.
		if (oLog.isDebugEnabled())
		{
			oLog.debug("dispatched change in " + className + " with key " + change.getWorkKey()
					+ (oLog.isTraceEnabled() ? " and conent: " + change.getClipboardPage().getJSON(false) : ""));
		}
	}
}
