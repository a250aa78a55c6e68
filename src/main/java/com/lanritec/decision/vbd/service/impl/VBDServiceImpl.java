/*
 * Puts the VBDService interface in front of a replaceable VBDEngine. Each service method first
 * checks the running flag, which setRunning(false) can clear, and then delegates to whichever
 * engine is current, wrapped in start and end log lines. A few methods do more than delegate.
 * query times the engine call and passes the time to alerting. getPlanningTimeRange merges the
 * time ranges of several collections. getVBDDimensions does not ask the engine at all: it builds
 * dimension definitions by listing data set rules from the database of the caller's thread.
 */
package com.lanritec.decision.vbd.service.impl;

import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.decision.vbd.VBDException;
import com.lanritec.decision.vbd.alert.AlertMessage;
import com.lanritec.decision.vbd.browse.BrowseResult;
import com.lanritec.decision.vbd.browse.BrowseToken;
import com.lanritec.decision.vbd.client.DimensionDefinition;
import com.lanritec.decision.vbd.client.DimensionDefinitions;
import com.lanritec.decision.vbd.client.PossibleValues;
import com.lanritec.decision.vbd.client.TimeRange;
import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.configuration.CollectionConfiguration;
import com.lanritec.decision.vbd.event.Event;
import com.lanritec.decision.vbd.insert.InsertResults;
import com.lanritec.decision.vbd.query.Query;
import com.lanritec.decision.vbd.query.QueryResult;
import com.lanritec.decision.vbd.query.impl.GroupByLevels;
import com.lanritec.decision.vbd.service.VBDService;
import com.lanritec.decision.vbd.service.VBDServiceNotActiveException;
import com.lanritec.decision.vbd.service.engine.VBDEngine;
import com.lanritec.decision.vbd.service.statistics.ServerStatistics;
import com.lanritec.decision.vbd.sync.SynchronizationProgress;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VBDServiceImpl implements VBDService {

	private static final Logger LOGGER = LoggerFactory.getLogger(VBDServiceImpl.class);

	/**
	 * Can be swapped through setEngine, and every call reads this field at the moment it runs.
	 */
	private VBDEngine engine;

	/**
	 * Starts as true, so a new service accepts calls at once. It is atomic so that a setRunning
	 * call made on another thread is seen by callers.
	 */
	private AtomicBoolean running = new AtomicBoolean(true);

	public VBDServiceImpl(VBDEngine engine) {
		this.engine = engine;
	}

	/**
	 * This is a setter for setting a custom VBD engine.
	 * @param engine VBDEngine
	 */
	public void setEngine(VBDEngine engine) {
		this.engine = engine;
	}

	@Override
	public TimeRange getPlanningTimeRange(String... collectionNames) {
		LOGGER.debug("START: GetPlanningTimeRange");
		validateRunning();
		// The seeds are the extreme values, so the first collection's range always replaces them.
		// For example, ranges [10,20] and [5,15] merge to [5,20].
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;
		for (String collectionName : collectionNames) {
			TimeRange range = engine.getCollectionTimeRange(collectionName);
			min = Math.min(min, range.getStartTime());
			max = Math.max(max, range.getEndTime());
		}
		LOGGER.debug("END: GetPlanningTimeRange");
		// With no names the seeds stay untouched, and min > max would fail anyway. Either case
		// yields TimeRange.EMPTY rather than a reversed range.
		if (collectionNames.length == 0 || !isRangeValid(min, max)) {
			return TimeRange.EMPTY;
		}
		return new TimeRange(min, max);
	}

	private boolean isRangeValid(long min, long max) {
		return min <= max;
	}

	@Override
	public QueryResult query(Query query) {
		validateRunning();
		LOGGER.info("START: Query - Query = {}", query);
		long startTime = System.currentTimeMillis();
		QueryResult result = engine.query(query);
		long elapsedTime = System.currentTimeMillis() - startTime;
		LOGGER.info("END: Query - time = {} ms, Query = {}", elapsedTime, query);
		// Rounds the elapsed time to two decimal places in the default locale, then parses it back
		// with the same locale so the decimal separator matches. For example, 1234 ms gives "1.23"
		// and then 1.23.
		NumberFormat numFormat = NumberFormat.getInstance(Locale.getDefault());
		numFormat.setGroupingUsed(false);
		numFormat.setMaximumFractionDigits(2);
		String formattedSeconds = numFormat.format(elapsedTime / 1000.0);
		double elapsedSecs;
		try {
			elapsedSecs = DecimalFormat.getNumberInstance(Locale.getDefault()).parse(formattedSeconds).doubleValue();
		} catch (ParseException e) {
			// Wraps the checked parse failure so that query keeps an unchecked signature.
			throw new RuntimeException(e);
		}
		// The KPI value is cast to int, which truncates it, so 1.23 s is reported as 1.
		AlertUtils.alertIfNecessary(AlertUtils.KeyPerformanceIndicator.VBD_QUERY_TIME,
				AlertMessage.queryTimeAlertMessage(query, elapsedSecs), (int) elapsedSecs);
		return result;
	}

	@Override
	public boolean isAvailable(String collectionName) {
		validateRunning();
		LOGGER.debug("START: isAvailable");
		// Uses an exact, case-sensitive match on the configured name and scans linearly over every
		// available collection.
		for (CollectionConfiguration info : engine.getAvailableCollections()) {
			if (info.getCollectionName().equals(collectionName)) {
				LOGGER.debug("END: IsAvailable");
				return true;
			}
		}
		LOGGER.debug("END: isAvailable");
		return false;
	}

	@Override
	public String getVersion() {
		validateRunning();
		// A fixed string; the engine is not consulted, although the running check still applies.
		return "8.2.0.7923";
	}
	
	@Override
	public void ping() {
		validateRunning();
		// The engine does the real check, so a running service with an unreachable engine fails
		// here.
		engine.ping();
	}

	@Override
	public void insertFactRecords(VBDRecord... facts) {
		// Timing and per-record cost are computed only when debug logging is on. Both branches
		// check the running flag before they insert. With zero records the double division logs
		// NaN instead of throwing.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("START: insertFactRecords");
			long startTime = System.currentTimeMillis(); // Perf stuff
			validateRunning();
			if (LOGGER.isTraceEnabled()) {
				logRecords(facts);
			}
			engine.insert(facts);
			long delta = System.currentTimeMillis() - startTime; // perf stuff
			LOGGER.debug("END: insertFactRecords - time = {}, # records = {}, time/rec = {}", delta, facts.length,
					delta * 1.0 / facts.length);
		} else {
			validateRunning();
			engine.insert(facts);
		}

	}

	@Override
	public InsertResults insert(VBDRecord... facts) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("START: insertFactRecords");
			long startTime = System.currentTimeMillis(); // Perf stuff
			validateRunning();
			if (LOGGER.isTraceEnabled()) {
				logRecords(facts);
			}
			InsertResults results = engine.insertWithResults(facts);
			long delta = System.currentTimeMillis() - startTime; // perf stuff
			LOGGER.debug("END: insertFactRecords - time = {}, # records = {}, time/rec = {}", delta, facts.length,
					delta * 1.0 / facts.length);
			return results;
		} else {
			validateRunning();
			return engine.insertWithResults(facts);
		}

	}

	/**
	 * Called only at trace level, because it logs one line per record.
	 */
	private void logRecords(VBDRecord... facts) {
		for (VBDRecord fact : facts) {
			LOGGER.trace("id={}, ts={} cn={}: values=[{}]", fact.getId(), fact.getTimeStamp(), fact.toString());
		}
	}

	@Override
	public void deleteCollections(String... collectionNames) {
		LOGGER.debug("START: deleteCollections");
		validateRunning();
		engine.deleteCollections(collectionNames);
		LOGGER.debug("END: deleteCollections");
	}

	@Override
	public void clearCollections(String... collectionNames) {
		LOGGER.debug("START: clearCollections");
		validateRunning();
		engine.clearCollections(collectionNames);
		LOGGER.debug("END: clearCollections");
	}
	
	@Override
	public void aggregateCollections(String... collectionNames) {
		LOGGER.debug("START: aggregateCollections");
		validateRunning();
		engine.aggregateCollections(collectionNames);
		LOGGER.debug("END: aggregateCollections");
	}
	
	@Override
	public void loadCollections(String... collectionNames) {
		LOGGER.debug("START: loadCollections");
		validateRunning();
		engine.loadCollections(collectionNames);
		LOGGER.debug("END: loadCollections");
	}

	@Override
	public Collection<CollectionConfiguration> getAvailableDataSources() {
		LOGGER.debug("START: getAvailableDataSources");
		validateRunning();
		Collection<CollectionConfiguration> result = engine.getAvailableCollections();
		LOGGER.debug("END: getAvailableDataSources");
		return result;
	}

	@Override
	public List<Event> getEventsSince(long timestamp) {
		LOGGER.debug("START: getEventsSince");
		validateRunning();
		List<Event> result = engine.getEventsSince(timestamp);
		LOGGER.debug("END: getEventsSince");
		return result;
	}

	@Override
	public ServerStatistics getServerStatistics() {
		LOGGER.debug("START: getServerStatistics");
		validateRunning();
		ServerStatistics result = engine.getServerStatistics();
		LOGGER.debug("END: getServerStatistics");
		return result;
	}

	@Override
	public void updateCollectionConfiguration(CollectionConfiguration configuration) {
		LOGGER.debug("START: updateCollectionConfiguration");
		validateRunning();
		engine.updateCollectionConfiguration(configuration);
		LOGGER.debug("END: updateCollectionConfiguration");
	}

	@Override
	public PossibleValues getPossibleValues(GroupByLevels... levels) {
		LOGGER.debug("START: getPossibleValues");
		validateRunning();
		PossibleValues possibleValues = engine.getPossibleValues(levels);
		LOGGER.debug("END: getPossibleValues");
		return possibleValues;
	}

	@Override
	public PossibleValues getPossibleValues(String[] collectionNames, GroupByLevels... levels) {
		LOGGER.debug("START: getPossibleValues");
		validateRunning();
		PossibleValues possibleValues = engine.getPossibleValues(collectionNames, levels);
		LOGGER.debug("END: getPossibleValues");
		return possibleValues;
	}

	/**
	 * A cleared flag makes every guarded method throw before it touches the engine.
	 */
	private void validateRunning() throws VBDException {
		if (!isRunning()) {
			throw new VBDServiceNotActiveException("Service not accessible. Please try again.");
		}
	}

	private boolean isRunning() {
		return this.running.get();
	}

	/**
	 * Not part of the service interface. Once the flag is set to false, calls keep failing until
	 * it is set back to true.
	 */
	public void setRunning(boolean running) {
		this.running.set(running);
	}

	@Override
	public void synchronizeCollection(String collectionName) {
		LOGGER.debug("START: synchronizeCollection");
		validateRunning();
		engine.synchronizeCollection(collectionName);
		LOGGER.debug("END: synchronizeCollection");
	}

	@Override
	public SynchronizationProgress getSynchronizationProgress(String collectionName) {
		LOGGER.debug("START: getSynchronizationProgress");
		validateRunning();
		SynchronizationProgress progress = engine.getSynchronizationProgress(collectionName);
		LOGGER.debug("END: getSynchronizationProgress");
		return progress;

	}

	@Override
	public void stopSynchronization(String collectionName) {
		LOGGER.debug("START: stopSynchronization");
		validateRunning();
		engine.stopSynchronization(collectionName);
		LOGGER.debug("END: stopSynchronization");

	}

	@Override
	public DimensionDefinitions getVBDDimensions(String[] collectionNames) {
		LOGGER.info("START: getVBDDimensions: size=" + collectionNames.length);
		validateRunning();
		
		// Get the page and DB handle for the thread
		PRThread thread = ThreadContainer.get();
		// With no PRThread on the current thread, tools is null and is passed on as null.
		PublicAPI tools  = thread == null ? null : thread.getPublicAPI();
		
		DimensionDefinitions definitions = new DimensionDefinitions();
		// Looks up each collection separately and merges its result into one DimensionDefinitions.
		for (int i=0; i<collectionNames.length; i++) {
			DimensionDefinitions defs = getVBDDimensionFromDataSetRule(tools, collectionNames[i]);
			definitions.addDefinitions(defs);
		}
		
		LOGGER.info("END: getVBDDimensions");
		return definitions;

	}
	
	/**
	 * Finds the data set rules whose type and category match the value given below and whose
	 * purpose equals the collection name. It takes the most recently updated rule and turns its
	 * configured dimensions into definitions. It returns null when the search fails, nothing
	 * matches, a timestamp will not parse, or the rule has no dimensions.
	 */
	private DimensionDefinitions getVBDDimensionFromDataSetRule (PublicAPI tools, String collectionName)
	{
		// Create a page to search for DataSet-VBD having the purpose of ds
		ClipboardPage newBrowsePage = tools.createPage("Code-Pega-List", "");
		// Each condition below is added as its own page on pyCondition, and all of them must match
		// by equality.
		newBrowsePage.putString("pyObjClass", "Rule-Decision-DataSet");
		newBrowsePage.putString("pyMaxRecords", "0");
		ClipboardPage newConditions = newBrowsePage.getProperty("pyCondition").getPageValue(-1);
		newConditions.putString("pyConditionOperation", "=");
		newConditions.putString("pyConditionFieldName", "pyType");
		newConditions.putString("pyConditionValue1", "Data-Admin-DataSet-VBD");
		// Add the param for matching the category
		newConditions = newBrowsePage.getProperty("pyCondition").getPageValue(-1);
		newConditions.putString("pyConditionOperation", "=");
		newConditions.putString("pyConditionFieldName", "pyCategory");
		newConditions.putString("pyConditionValue1", "Data-Admin-DataSet-VBD");
		// Add the param for matching the purpose
		newConditions = newBrowsePage.getProperty("pyCondition").getPageValue(-1);
		newConditions.putString("pyConditionOperation", "=");
		newConditions.putString("pyConditionFieldName", "pyPurpose");
		newConditions.putString("pyConditionValue1", collectionName);

		// Search for the data sets
		try {
			// The listed rules come back on the browse page under pxResults.
			tools.getDatabase().list (newBrowsePage, false);
		} catch (Exception e) {
			// The failure is logged with the collection name and the database class, and null is
			// returned instead of the exception being thrown on.
			LOGGER.error("getVBDDimensionFromDataSetRule - failed to search database for VBD dataset rule for " + collectionName + ", exception=" + e.getClass().getSimpleName() + ", db=" + (tools.getDatabase() == null ? "null" : tools.getDatabase().getClass().getName()) + ", e=" + e.getMessage());
			return null;
		}							

		// Get the results
		com.lanritec.belvarex.pub.clipboard.ClipboardProperty results = newBrowsePage.getProperty("pxResults");
		// When nothing is listed, the method falls through to return null.
		if (results.size() > 0) {
			com.lanritec.belvarex.pub.util.DateTimeUtils dtu = tools.getThread().getDateTimeUtils();
			com.lanritec.belvarex.pub.clipboard.ClipboardPage result = null;
			java.util.Date rDate = null;
			
			// Loop through the results and take the latest
			for (java.util.Iterator<com.lanritec.belvarex.pub.clipboard.ClipboardProperty> iterator = results.iterator(); iterator.hasNext();) {
				com.lanritec.belvarex.pub.clipboard.ClipboardPage temp = iterator.next().getPageValue();
				if (result == null) {
					result = temp;

					try {
						rDate = dtu.parseDateTimeString(result.getProperty("pxUpdateDateTime").getStringValue());
					} catch(Exception e) {
							// If the first rule's timestamp will not parse, the whole collection
							// yields null, not just that rule.
							return null;
					}
					continue;
				}

				java.util.Date tDate = null;
				try {
					tDate = dtu.parseDateTimeString(temp.getProperty("pxUpdateDateTime").getStringValue());
					if (rDate != null && tDate != null && tDate.compareTo(rDate)>0) {
						result = temp;
						rDate = tDate;
					}
				} catch(Exception e) {
					// A bad timestamp on any later rule also abandons the whole collection.
					return null;
				}
			}

			// Get the dimenion definitions
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpConfig = result.getProperty("pyConfiguration");
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpDims = cpConfig.getProperty("pyVBDDimensions");
			DimensionDefinitions definitions = null;

			// We have the dimensions
			if (cpDims != null && cpDims.size() > 0) {
				definitions = new DimensionDefinitions();
				Iterator it = cpDims.iterator();
				while (it.hasNext()) {
					ClipboardProperty cpDim = (ClipboardProperty)it.next();

					String dimensionClass = cpDim.getStringValue("pxObjClass");
					String name = cpDim.getStringValue("pyDimensionName");

					List<String> levels = new ArrayList<String>();
					List<String> levelLabels = new ArrayList<String>();
					ClipboardProperty cpLevels= cpDim.getProperty("pzLevels");
					// A dimension is added only if it has at least one level. That is why
					// levels.get(0) always finds an entry, and the first level property becomes
					// the default level.
					if (cpLevels != null && cpLevels.size() > 0) {
						Iterator itLevels = cpLevels.iterator();
						while (itLevels.hasNext()) {
							com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpLevel = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)itLevels.next();
							String levelProperty = cpLevel.getStringValue("pyLevelProperty");
							String levelLabel = cpLevel.getStringValue("pyLevelLabel");

							levels.add(levelProperty);
							levelLabels.add(levelLabel);
						}
						// The dimension name is passed twice, once as the name and once as the
						// label.
						DimensionDefinition def = new DimensionDefinition(dimensionClass, name, name,
																		  levels, levelLabels, levels.get(0));
						definitions.addDefinition(def);
					}
				}
			}

			return definitions;
		}

		return null;
	}

	@Override
	public BrowseResult browseCollection(BrowseToken token, String collectionName) {
		LOGGER.debug("START: browseCollection");
		validateRunning();
		// Delegates paging entirely to the engine; the token carries the browse position between
		// calls.
		BrowseResult result = engine.browseCollection(token, collectionName);
		LOGGER.debug("END: browseCollection");
		return result;
	}

	@Override
	public void clearCollections(String[] collectionNames, TimeRange timeRange) {
		LOGGER.debug("START: clearCollections");
		validateRunning();
		// Unlike the single-argument overload, this limits clearing to the given time range.
		engine.clearCollections(collectionNames, timeRange);
		LOGGER.debug("END: clearCollections");
	}

}
