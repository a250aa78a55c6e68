package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link ConclusionsLoader} implementation for field value conclusions
 * 
 */
public class FieldValueConclusionsLoader implements ConclusionsLoader {

	/**
	 * "Subversion" version control string
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
	static final LogHelper oLog = new LogHelper(FieldValueConclusionsLoader.class);

	Supplier<EngineDatabase> databaseSupplier;

	/**
	 * Constructor for field value conclusions loader.
	 * 
	 * @param databaseSupplier
	 *            supplies the database used when no requestor thread is given
	 */
	public FieldValueConclusionsLoader(Supplier<EngineDatabase> databaseSupplier) {
		this.databaseSupplier = databaseSupplier;
	}

	/**
	 * Load all Conclusions of a particular type ID from the DB and return the resultant list of conclusions.
	 * 
	 * @param thread
	 *            (optional) the current requestor thread, If present, it will be used for executing SQL queries
	 * @return the List of Conclusion objects
	 */
	@Override
	public List<Conclusion> loadConclusions(@Nullable IPRThread thread) {

		// Measured from here so the logged duration covers list setup, the query and building
		// every conclusion.
		long startTime = System.currentTimeMillis();

		// Stays null when loading fails, so callers get null rather than an empty list after a
		// database or other error.
		List<Conclusion> conclusions = null;

		try {

			// multi tenancy column will be loaded here as well
			boolean isMt = PREngineProvider.getData().isMultiTenantEnvironment();

			ClipboardPage resultListPage = createListSpecWithPyMappings(isMt);

			String query = buildQuery(isMt);

			// A given requestor thread's database is used so the query runs in that thread's
			// context; the supplier is consulted only when no thread is passed.
			EngineDatabase engineDatabase = thread != null ? (EngineDatabase) thread.getDatabase() : databaseSupplier
					.get();
			if (oLog.isDebugEnabled()) {
				oLog.debug("Received database to execute query");
			}
			// Fills pxResults on resultListPage using the pyMapping entries set up by
			// createListSpecWithPyMappings.
			engineDatabase.executeRDB(query, resultListPage, false, true);
			conclusions = createConclusions(thread, engineDatabase, isMt, resultListPage);
			oLog.info(" created " + conclusions.size() + " field value conclusions in " + ( System.currentTimeMillis() - startTime ) + " milliseconds");
		} catch (DatabaseException ex) {
			// Database errors are filtered by SQL state; every other exception is only logged, and
			// in both cases null is returned.
			handleExceptions(thread, ex);
		} catch (Exception ex) {
			oLog.error(" FATAL :fail to retrieve all FVC data ", ex);
		}
		return conclusions;
	}

	/**
	 * Get a list of keys of Conclusions for a supported type that need to be removed from cache. This watches for
	 * updates to the instance in a clustered system.
	 * 
	 * @return Returns a List of Strings representing keys of conclusions that should be removed from the cache. The
	 *         FieldValueConclusionLoader does not support this, so this method always returns an empty list.
	 */
	@Override
	public List<String> getConclusionsToRemove() {
		return Collections.emptyList();
	}

	/**
	 * Get the type ID for the field value conclusions loader.
	 * 
	 * @return typeID the field value conclusion loader Type ID
	 */
	@Override
	public int getTypeID() {
		return FieldValueConclusion.sTypeID;
	}


	/**
	 * Determines whether field value conclusion loader is allowed to load Conclusions.
	 *
	 * @return always <code>True</code>.
	 */
	@Override
	public boolean isAllowedToLoadConclusions() {

		return true;
	}

	/**
	 * Walks the whole cause chain, so a matching SQLException nested at any depth is handled;
	 * if no matching state is found, the exception is logged as an error.
	 */
	private void handleExceptions(@Nullable IPRThread aThread, DatabaseException ex) {
		boolean handled = false;
		Throwable t = ex;
		while (t != null) {
			if (t instanceof SQLException) {
				SQLException sqle = (SQLException) t;
				String sqlState = sqle.getSQLState();
				// Both states 22001 and 72000 are handled the same way, although the message names
				// only 22001.
				if ("22001".equals(sqlState) || "72000".equals(sqlState)) {
					// Without a thread there is no step status to back out, so only the warning is
					// logged.
					ProcessingStatus stepStatus = aThread != null ? aThread.getStepStatus() : null;
					if (stepStatus != null) {
						stepStatus.backoutWorst();
					}
					oLog.warn("Ignoring SQLException with SQL state 22001", ex);
					handled = true;
				}
			}
			t = t.getCause();
		}
		if (!handled) {
			oLog.error(" FATAL :fail to retrieve all FVC data ", ex);
		}
	}

	/**
	 * Groups consecutive rows by pzUCShortInsId, and within a group by tenant, then builds one set
	 * of conclusions per group; relies on the ORDER BY in buildQuery.
	 */
	@Nonnull
	private List<Conclusion> createConclusions(@Nullable IPRThread thread, EngineDatabase database, boolean isMt, ClipboardPage resultListPage) {
		String fieldValueName = null;
		String previousFieldValueName = null;
		Map<String, List<HashStringMap>> lstResults = new HashMap<>();
		ClipboardProperty pxResults = resultListPage.getProperty("pxResults");
		Iterator<ClipboardProperty> iter = pxResults.iterator();
		List<Conclusion> conclusions = new ArrayList<>();

		while (iter.hasNext()) {
			ClipboardPage virtualResultListPage = iter.next().getPageValue();
			HashStringMap fvcMap = new HashStringMap();
			fieldValueName = virtualResultListPage.getString("pzUCShortInsId", true);

			// Outside multi-tenancy every row falls under "shared", which is the key the per-group
			// builder treats as common to all tenants.
			String tenantId = isMt ? virtualResultListPage.getStringIfPresent("pzTenantId") : "shared";

			// Seeds the first row so it is not mistaken for the start of a new group.
			if (previousFieldValueName == null) {
				previousFieldValueName = fieldValueName;
			}


			// rows are ordered by pzUCShortInsId, so a new name closes the previous group
			if (fieldValueName != null && !fieldValueName.equalsIgnoreCase(previousFieldValueName)) {
				// Rows are compared case-insensitively, e.g. "ABC" then "abc" stay in one group.
				conclusions.addAll(createConclusions(thread, database, lstResults));
				oLog.info("processing  FV, pzUCShortInsId =  " + previousFieldValueName + " count = " + lstResults.size());
				lstResults.clear();
			}

			// Updated even when fieldValueName is null, so a later non-null name is compared with
			// null and always starts a new group.
			previousFieldValueName = fieldValueName;

			fvcMap.putString("pxObjClass", "Rule-Obj-FieldValue");
			fvcMap.putString("pzUCShortInsId", virtualResultListPage.getString("pzUCShortInsId", true));
			fvcMap.putString("pyFieldName", virtualResultListPage.getString("pyFieldName", true));
			fvcMap.putString("pyFieldValue", virtualResultListPage.getString("pyFieldValue", true));
			fvcMap.putString("pyLocalizedValue", virtualResultListPage.getString("pyLocalizedValue", true));
			fvcMap.putString("pyRuleSet", virtualResultListPage.getString("pyRuleSet", true));
			fvcMap.putString("pyRuleSetVersion", virtualResultListPage.getString("pyRuleSetVersion", true));
			fvcMap.putString("pyClassName", virtualResultListPage.getString("pyClassName", true));
			fvcMap.putString("pyRuleAvailable", virtualResultListPage.getString("pyRuleAvailable", true));
			fvcMap.putString("pzInsKey", virtualResultListPage.getString("pzInsKey", true));
			fvcMap.putString("pxUpdateDateTime", virtualResultListPage.getString("pxUpdateDateTime", true));
			if (isMt) {
				fvcMap.putString("pzTenantId", virtualResultListPage.getString("pzTenantId", true));
			}

			// Rows for the same tenant within one field value name accumulate in one list.
			List<HashStringMap> tenantList = lstResults.computeIfAbsent(tenantId, k -> new ArrayList<>());
			tenantList.add(fvcMap);
		} // while
		// Flushes the final group, which the loop never closes because no later name follows it;
		// with no rows nothing is added.
		if (fieldValueName != null && lstResults.size() > 0) {
			conclusions.addAll(createConclusions(thread, database, lstResults));
			oLog.info("processing last FV, pzUCShortInsId =  " + fieldValueName + " count = " + lstResults.size());
		}
		return conclusions;
	}

	/**
	 * Ordering by pzUCShortInsId is required by createConclusions, which closes a group whenever
	 * the name changes.
	 */
	private String buildQuery(boolean isMt) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT pzUCShortInsId AS \"pzUCShortInsId\", pyFieldName AS \"pyFieldName\", pyFieldValue AS \"pyFieldValue\", pyLocalizedValue AS \"pyLocalizedValue\", ");
		query.append("pyRuleSet AS \"pyRuleSet\", pyRuleSetVersion AS \"pyRuleSetVersion\", pyClassName AS \"pyClassName\", ");
		query.append("pyRuleAvailable AS \"pyRuleAvailable\", pzInsKey AS \"pzInsKey\", pxUpdateDateTime AS \"pxUpdateDateTime\" ");
		
		if (isMt) {
		    query.append(", pzTenantId AS \"pzTenantId\" ");
		}
		query.append("FROM {Class: Rule-Obj-FieldValue} ");
		
		// Rows with pyRuleAvailable of 'No' are excluded, so withdrawn values never reach the
		// cache.
		query.append("WHERE pyRuleAvailable != 'No' ");  
		query.append("ORDER BY pzUCShortInsId");
		
	    if(isMt) {
	    	query.append(", pzTenantId");
	    }
	    
	    if(oLog.isDebugEnabled()) {
	    	oLog.debug("query = " + query);
	    }

		return query.toString();
	}

	private ClipboardPage createListSpecWithPyMappings(boolean isMt) {
		ClipboardPage resultListPage = ClipboardPageFactory.acquire();
		resultListPage.putString("pxObjClass", "Code-Pega-List");
		// Zero is passed as the maximum record count for this list.
		resultListPage.putString("pyMaxRecords", "0");

		// Mapping order and names must match the column aliases in buildQuery, including
		// pzTenantId only when isMt is set.
		putPropertyNameAndClassName(resultListPage, "pzUCShortInsId");
		putPropertyNameAndClassName(resultListPage, "pyFieldName");
		putPropertyNameAndClassName(resultListPage, "pyFieldValue");
		putPropertyNameAndClassName(resultListPage, "pyLocalizedValue");
		putPropertyNameAndClassName(resultListPage, "pyRuleSet");
		putPropertyNameAndClassName(resultListPage, "pyRuleSetVersion");
		putPropertyNameAndClassName(resultListPage, "pyClassName");
		putPropertyNameAndClassName(resultListPage, "pyRuleAvailable");
		putPropertyNameAndClassName(resultListPage, "pzInsKey");
		putPropertyNameAndClassName(resultListPage, "pxUpdateDateTime");

		if (isMt) {
			putPropertyNameAndClassName(resultListPage, "pzTenantId");
		}

		return resultListPage;
	}

	private void putPropertyNameAndClassName(ClipboardPage resultListPage, String pyPropertyName) {
		// Appends a new mapping entry, then sets the class on that same entry through <last>; the
		// two calls must stay in this order.
		resultListPage.putString(".pyMapping(<append>).pyPropertyName", pyPropertyName);
		resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
	}

	/**
	 * Builds at most one shared conclusion and one per tenant; removing "shared" first keeps it
	 * out of the tenant loop.
	 */
	private List<FieldValueConclusion> createConclusions(@Nullable IPRThread aThread, EngineDatabase database, Map<String, List<HashStringMap>> lstResults) {

		List<HashStringMap> sharedList = lstResults.remove("shared");
		FieldValueConclusion sharedConclusion = null;
		List<FieldValueConclusion> fieldValueConclusions = new ArrayList<>();
		if (sharedList != null) {
			sharedConclusion = createAndInitializeFieldValueConclusion(aThread, database, sharedList);
			fieldValueConclusions.add(sharedConclusion);
		}

		// each tenant conclusion also receives the shared datums
		for (String tenant : lstResults.keySet()) {
			List<HashStringMap> tenantList = lstResults.get(tenant);
			FieldValueConclusion tenantConclusion = createAndInitializeFieldValueConclusion(aThread, database, tenantList);
			if (sharedConclusion != null) {
				// Tenant conclusions get the shared datums added after their own datums are
				// initialized.
				sharedConclusion.getDatums().forEach(tenantConclusion::addDatum);
			}
			fieldValueConclusions.add(tenantConclusion);
		}
		return fieldValueConclusions;
	}

	private FieldValueConclusion createAndInitializeFieldValueConclusion(@Nullable IPRThread thread, EngineDatabase database,
			List<HashStringMap> lstResults) {

		// Saved settings are restored in finally, so the thread's auto chaining and inference
		// state survive even if initialization throws.
		boolean acDisabled = false;
		boolean ieEnabled = false;
		if(thread != null) {
			acDisabled = thread.getDisableAutoChaining();
			ieEnabled = thread.getInferenceEngineEnabled();
			thread.setDisableAutoChaining(true);
			thread.setInferenceEngineEnabled(false);
		}


		Database db = thread != null? thread.getDatabase(): database;
		try {
			FieldValueConclusion conclusion = new FieldValueConclusion();
			conclusion.initialize_preload(lstResults, null);
			return conclusion;
		} finally {
			if(thread != null) {
				thread.setDisableAutoChaining(acDisabled);
				thread.setInferenceEngineEnabled(ieEnabled);
			}
		}

	}
}
