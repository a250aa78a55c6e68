/*
 * Runs one crawl in three phases: it walks the subcases level by level with one query per subcase
 * type and level, walks the dependency trees the same way over all cases, then writes the results
 * through DataBroker in a chain where each step runs only if the one before returned true. Every
 * row it builds has the same four fields, so the inserts treat subcases and dependents alike. In
 * the end a crawl summary with its timing is recorded, and a failed batch first has its top-level
 * keys marked Archive-Failed.
 */
package com.lanritec.platform.datastoreexecutor.crawler.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.archivebroker.internal.SearchHelper;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CaseDependency;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CaseHierarchy;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CrawlerBatch;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Crawls a batch of top-level cases that the crawler manager has put into the archival metadata:
 * it finds what belongs to them and records it in the metadata too, so that the copier and the
 * purger handle a case with everything that depends on it.
 *
 * What belongs to a case: its subcases, down the case type hierarchy (a subcase's pxCoverInsKey
 * holds its parent's key), and for every case the instances of its dependencies (pulse messages
 * and their replies, attachment links and their attachments), each with the key of its top-level
 * case and of the instance it hangs on. Each case also gets the row of its history class. The
 * classes written are recorded as dependencies of the case type. A batch whose metadata cannot be
 * written completely is marked Archive-Failed.
 */
public class CaseCrawler implements Crawler {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	public static final LogHelper oLog = new LogHelper("datastoreexecutor.crawler.CaseCrawler");

	/**
	 * The four fields of each metadata row that row() builds: the instance, its class, its
	 * top-level case and the instance it hangs on directly.
	 */
	private static final String INS_KEY = "insKey";
	private static final String INS_CLASS = "insClass";
	private static final String PARENT_INS_KEY = "parentInsKey";
	private static final String IMMEDIATE_PARENT_INS_KEY = "immediateParentInsKey";
	private static final String REFERENCE_KEY = "pyReferenceKey";
	private static final String LINK_ATTACHMENT = "Link-Attachment";

	private final PRDataProviderForModules dataProvider;
	private final SearchHelper searchHelper;
	private final DataBroker dataBroker;
	private final ArchiverSettings archiverSettings;
	private final CaseAssociationsProvider caseAssociationsProvider;

	public CaseCrawler(PRDataProviderForModules dataProvider, SearchHelper searchHelper, DataBroker dataBroker,
			ArchiverSettings archiverSettings) {
		this.dataProvider = dataProvider;
		this.searchHelper = searchHelper;
		this.dataBroker = dataBroker;
		this.archiverSettings = archiverSettings;
		this.caseAssociationsProvider = new CaseAssociationsProvider(dataProvider);
	}

	@Override
	public void crawl(String className, CrawlerBatch crawlerBatch) {
		long startTime = System.currentTimeMillis();
		String[] parentKeys = crawlerBatch.getKeys();
		boolean success;
		String message;
		try {
			CaseHierarchy hierarchy = caseAssociationsProvider.getCaseHierarchy(className);

			// The top-level cases are in the metadata already; they take part as parents and in
			// the history rows.
			List<StringMap> parentCases = new ArrayList<>();
			for (String key : parentKeys) {
				// A top-level case is its own top-level case and its own direct parent, so its
				// children read both keys from it.
				parentCases.add(row(key, className, key, key));
			}
			List<StringMap> subcases = new ArrayList<>();
			collectSubcases(hierarchy, parentCases, subcases);

			// Dependencies are searched for top-level cases and subcases alike, so the attachments
			// of a subcase are found as well.
			List<StringMap> allCases = new ArrayList<>(parentCases);
			allCases.addAll(subcases);
			List<StringMap> dependents = new ArrayList<>();
			collectDependents(caseAssociationsProvider.getCaseDependencies(className).getDependencies(), allCases,
					dependents);

			// Only rows that are new go to insertToMetaData; allCases, which includes the
			// top-level cases, goes only to the history-class insert.
			List<StringMap> instances = new ArrayList<>(subcases);
			instances.addAll(dependents);
			// The hierarchy classes come first, and a class met again is not added twice; the
			// search index map is built from this set.
			Set<String> classes = new LinkedHashSet<>(hierarchy.getClassesInHierarchy());
			for (StringMap instance : instances) {
				classes.add(instance.getString(INS_CLASS));
			}

			int insertBatchSize = archiverSettings.getInsertBatchSize();
			Set<String> objClassDependencies = new LinkedHashSet<>();
			// The && short-circuits: a false from the first insert skips the history-class insert,
			// and the same holds for the three updates below, so no later step runs after a
			// failure.
			success = dataBroker.insertToMetaData(instances, searchHelper.getClassToSearchIndexMap(classes),
					insertBatchSize, objClassDependencies)
					&& dataBroker.insertMetadataWithHistoryClass(allCases, hierarchy.getClassesInHierarchy(),
							insertBatchSize, objClassDependencies);
			if (success) {
				// Matched by exact class name, so only rows whose class is Link-Attachment itself
				// are counted.
				List<String> linkAttachments = keysOfClass(dependents, LINK_ATTACHMENT);
				success = dataBroker.updateStatusForSharedAttachments(linkAttachments)
						&& dataBroker.updateStatusForExternalAttachments(linkAttachments)
						&& dataBroker.insertToClassDependency(new ArrayList<>(objClassDependencies), className,
								insertBatchSize);
			}
			message = "crawled " + parentKeys.length + " cases with " + subcases.size() + " subcases and "
					+ dependents.size() + " dependent instances";
		} catch (DatabaseException | RuntimeException e) {
			// A RuntimeException is caught too, so a bad batch is marked failed and recorded
			// instead of propagating out of crawl.
			oLog.error("Crawling a batch of " + className + " failed", e);
			success = false;
			message = "failed with exception " + e.getMessage();
		}
		if (!success) {
			markFailed(className, parentKeys);
			message = message + "; batch marked Archive-Failed";
		}
		long endTime = System.currentTimeMillis();
		// Elapsed seconds come from integer division, so 2,500 ms reads as 2 seconds.
		dataBroker.recordCrawlResults(className, message + " and took " + (endTime - startTime) / 1000L + " seconds",
				startTime, endTime);
	}

	/**
	 * Walks the case type hierarchy: the cases of each subcase type whose cover is one of the
	 * cases found on the level above.
	 */
	private void collectSubcases(CaseHierarchy hierarchy, List<StringMap> cases, List<StringMap> subcases) {
		// Ends the recursion: a level with no cases can have no subcases, so no query is run for
		// it.
		if (cases.isEmpty()) {
			return;
		}
		for (CaseHierarchy child : hierarchy.getSubCasesList()) {
			// One query per subcase type finds all of its cases covered by any case on this level.
			// Example: top-level P, subcase S with pxCoverInsKey P, and S's own subcase T give the
			// rows S (parent P, immediate P) and T (parent P, immediate S).
			List<StringMap> found = findReferencing(child.getClassName(), "pxCoverInsKey", cases);
			subcases.addAll(found);
			collectSubcases(child, found, subcases);
		}
	}

	/**
	 * Each dependency's instances refer to one of the given instances by its key property; their
	 * own dependencies refer to them in turn.
	 */
	private void collectDependents(List<CaseDependency> dependencies, List<StringMap> referenced,
			List<StringMap> dependents) {
		if (referenced.isEmpty()) {
			return;
		}
		for (CaseDependency dependency : dependencies) {
			// Walked depth-first: a pulse message M on subcase S becomes the row M (parent P,
			// immediate S), and M's own dependencies are then searched with M as the referenced
			// instance.
			List<StringMap> found = findReferencing(dependency.getClassName(), dependency.getKeyProperty(), referenced);
			dependents.addAll(found);
			collectDependents(dependency.getDependencies(), found, dependents);
		}
	}

	/**
	 * The instances of the class (itself: other classes may share its table) whose key property holds the key of one of the referenced
	 * instances, as metadata rows under the referenced instance's top-level case.
	 */
	private List<StringMap> findReferencing(String className, String keyProperty, List<StringMap> referenced) {
		// Keyed by insKey, so duplicate keys collapse to one entry and the IN list carries each
		// key once; the map also finds the referenced row for each result.
		Map<String, StringMap> byKey = new HashMap<>();
		for (StringMap instance : referenced) {
			byKey.put(instance.getString(INS_KEY), instance);
		}
		INativeSQLBuilder query = dataProvider.getNativeSQLBuilder()
				.select(NativeSQL.field("I", "pzInsKey", "pzInsKey"),
						NativeSQL.field("I", "pxObjClass", "pxObjClass"),
						NativeSQL.field("I", keyProperty, REFERENCE_KEY))
				.from(className, "I")
				.where(NativeSQL.filter("A", "I." + keyProperty, OperatorType.IN,
						byKey.keySet().toArray(new String[byKey.size()])),
						NativeSQL.filter("B", "I.pxObjClass", OperatorType.EQ, className, Boolean.TRUE))
				.filterLogic("A AND B")
				.setMaxRecords(0L);
		List<StringMap> result = dataProvider.executeNativeSQL(query);
		List<StringMap> rows = new ArrayList<>();
		if (result == null) {
			return rows;
		}
		for (StringMap found : result) {
			// A result whose reference key matches none of the given keys is skipped.
			StringMap parent = byKey.get(found.getString(REFERENCE_KEY));
			if (parent == null) {
				continue;
			}
			// The top-level key is copied from the referenced row, so it stays the same at any
			// depth.
			rows.add(row(found.getString("pzInsKey"), found.getString("pxObjClass"),
					parent.getString(PARENT_INS_KEY), parent.getString(INS_KEY)));
		}
		return rows;
	}

	private static StringMap row(String insKey, String insClass, String parentInsKey, String immediateParentInsKey) {
		StringMap row = new HashStringMap();
		row.putString(INS_KEY, insKey);
		row.putString(INS_CLASS, insClass);
		row.putString(PARENT_INS_KEY, parentInsKey);
		row.putString(IMMEDIATE_PARENT_INS_KEY, immediateParentInsKey);
		return row;
	}

	private static List<String> keysOfClass(List<StringMap> rows, String className) {
		List<String> keys = new ArrayList<>();
		for (StringMap row : rows) {
			if (className.equals(row.getString(INS_CLASS))) {
				keys.add(row.getString(INS_KEY));
			}
		}
		return keys;
	}

	private void markFailed(String className, String[] parentKeys) {
		try {
			// Marks only the top-level keys; a DatabaseException here is logged and not rethrown,
			// so the crawl result is still recorded.
			dataBroker.updateStatusToArchiveFailed(parentKeys);
		} catch (DatabaseException e) {
			oLog.error("Unable to mark the batch of " + className + " as Archive-Failed: " + Arrays.toString(parentKeys), e);
		}
	}
}
