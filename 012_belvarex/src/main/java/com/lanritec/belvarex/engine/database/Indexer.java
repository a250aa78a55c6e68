package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.infengine.ChainingEngine;
import com.lanritec.belvarex.engine.infengine.IndexDefinition;
import com.lanritec.belvarex.engine.infengine.IndexEntry;
import com.lanritec.belvarex.engine.infengine.IndexVariableDescription;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.infengine.VariableChange;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class Indexer {

	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

	public static final String VERSION = ModuleVersion.register("$Id: Indexer.java,v 1.46 2006/05/23 17:29:29 jdoe Exp $");

	protected static final LogHelper oLog = new LogHelper(Indexer.indexerClass == null ? (Indexer.indexerClass = loadClass("com.lanritec.belvarex.engine.database.Indexer")) : Indexer.indexerClass);

	static Class indexerClass;

	static void updateIndexes(ClipboardPage aInstancePage, DeferredOperations aOps, DatabaseImpl aDB) throws DatabaseException {
		// Instances of this class never get indexes, so both the update and the delete paths
		// return before touching the page.
		if (aInstancePage.getString("pxObjClass").equals("Rule-System-Generated-Access")) {
			return;
		}
		boolean forceReindex = false;
		ClipboardProperty forceReindexProperty = aInstancePage.getIfPresent("pzReindex");
		// Only the exact string "true" forces a full rewrite. Any other value, or no pzReindex
		// property, falls through to the incremental path.
		if (forceReindexProperty != null && forceReindexProperty.getStringValue().equals("true")) {
			forceReindex = true;
		}
		if (forceReindex) {
			writeAllIndexesForInstance(aInstancePage, aOps, aDB);
			// The flag is removed after the rewrite so that the next save of the same page goes
			// back to incremental updates.
			aInstancePage.remove("pzReindex");
		} else {
			calulateIndexesIncrementallyForInstance(aInstancePage, aOps, aDB);
		}
	}

	private static void calulateIndexesIncrementallyForInstance(ClipboardPage aInstancePage, DeferredOperations aOps, DatabaseImpl aDB) throws DatabaseException {
		Updates updates = new Updates(aInstancePage, aDB);
		// This is the same change list that clearCommitScopeChanges empties, so it holds only the
		// properties changed since that list was last cleared.
		Map changeList = ((ClipboardPageAPI) aInstancePage).getChangeLists().get(2);
		if (!changeList.isEmpty()) {
			// work on a copy of the change list
			changeList = (Map) ((HashMap) changeList).clone();
			Iterator updateIter = changeList.values().iterator();
			while (updateIter.hasNext()) {
				VariableChange change = (VariableChange) updateIter.next();
				calculateIndexUpdatesForChangedProperty(change, aInstancePage, updates);
			}
		}
		// now do the actual work
		updates.write(aOps);
	}

	private static void calculateIndexUpdatesForChangedProperty(VariableChange aChange, ClipboardPage aTopLevelPage, Updates aUpdates) {
		Iterator indexDefIter = aChange.getIndexDefMap().values().iterator();
		while (indexDefIter.hasNext()) {
			IndexDefinition indexDef = (IndexDefinition) indexDefIter.next();
			calculateIndexUpdatesForChangedPropertyAndSinglePurpose(aChange, indexDef, aTopLevelPage, aUpdates);
		}
	}

	private static boolean isChangeADelete(VariableChange aChange) {
		// changes are deletes if the parent page of the changed property is
		// gone
		ClipboardProperty changedProperty = aChange.getProperty();
		ClipboardPage parentPage = changedProperty.getParentPage();
		return parentPage == null;
	}

	/**
	 * A change counts as inside the context page when the property holding it is at least as deep
	 * as the page context path. An empty path has depth 0, so every change qualifies for an index
	 * defined on the top-level page.
	 */
	private static boolean isChangeInContextPage(IndexDefinition aIndexDef, ClipboardPage aTopLevelPage, VariableChange aChange) {
		String pageContext = aIndexDef.getPageContextPath();
		int pageContextRefSize;
		if (pageContext.length() > 0) {
			PropertyReference pageContextReference = PropertyReferencePool.get(pageContext, true);
			pageContextRefSize = pageContextReference.size();
		} else {
			pageContextRefSize = 0;
		}
		// A deleted property has no parent page of its own, so the depth is taken from the
		// property that held the removed page.
		if (isChangeADelete(aChange)) {
			// for a delete, compare the depth of the removed page's parent
			// property with the depth of the page context
			ClipboardProperty parentOfChangedProperty = aChange.getParentPage().getParentProperty();
			// A null parent property means the change is directly on the top-level page, which has
			// depth 0.
			int parentPropertyRefSize = parentOfChangedProperty == null ? 0 : ((ClipboardPropertyAPI) parentOfChangedProperty).getReferenceObject(aTopLevelPage).size();
			return parentPropertyRefSize >= pageContextRefSize;
		} else {
			// same comparison for non-deletes
			ClipboardProperty changedProp = aChange.getProperty();
			ClipboardProperty parentOfChangedProperty = changedProp.getParentProperty();
			int parentPropertyRefSize = parentOfChangedProperty == null ? 0 : ((ClipboardPropertyAPI) parentOfChangedProperty).getReferenceObject(aTopLevelPage).size();
			return parentPropertyRefSize >= pageContextRefSize;
		}
	}

	private static ClipboardPage getContextPageForChange(IndexDefinition aIndexDef, VariableChange aChange) {
		String pageContext = aIndexDef.getPageContextPath();
		return aChange.getLeafPage(pageContext);
	}

	/**
	 * A change inside the context page only refreshes that one page's index. A delete above the
	 * context level can drop whole context pages, so the only consistent result is a full rewrite
	 * of the purpose.
	 */
	private static void calculateIndexUpdatesForChangedPropertyAndSinglePurpose(VariableChange aChange, IndexDefinition aIndexDef, ClipboardPage aTopLevelPage, Updates aUpdates) {
		if (isChangeInContextPage(aIndexDef, aTopLevelPage, aChange)) {
			ClipboardPage contextPage = getContextPageForChange(aIndexDef, aChange);
			aUpdates.updateContextPage(contextPage, aIndexDef);
		} else {
			// non-delete changes that are not in the context page need no
			// update
			if (isChangeADelete(aChange)) {
				aUpdates.updateEntirePurpose(aIndexDef);
			}
		}
	}

	/**
	 * @param aInstancePage
	 *            The page for whom we want to nuke all indexes
	 */
	static void deleteIndexes(ClipboardPage aInstancePage, DeferredOperations aOps, DatabaseImpl aDB) throws DatabaseException {
		// nuke the indexes on the top level page context
		if (aInstancePage.getString("pxObjClass").equals("Rule-System-Generated-Access")) {
			return;
		}
		// pzIndexCount is cleared so that a later save starts numbering indexes from 0 again.
		aInstancePage.remove("pzIndexCount");
		String instanceClass = aInstancePage.getString("pxObjClass");
		Set purposesSeen = new HashSet();
		IndexEntry indexRefs = InferenceEngine.getIndexReferencesForClass(instanceClass, aDB.getThread());
		if (indexRefs != null && indexRefs.size() > 0) {
			Iterator varIter = indexRefs.values().iterator();
			while (varIter.hasNext()) {
				IndexVariableDescription indexVar = (IndexVariableDescription) varIter.next();
				Object[] defs = ObjectArrayFactory.acquire(indexVar.purposeMapSize());
				try {
					indexVar.purposeMapToValueArray(defs);
					for (int i = 0; i < defs.length; i++) {
						IndexDefinition indexDef = (IndexDefinition) defs[i];
						// One purpose can be reachable through several index variables. Tracking
						// purposes seen makes each purpose's indexes get deleted only once.
						if (indexDef != null && !purposesSeen.contains(indexDef.getPurpose())) {
							purposesSeen.add(indexDef.getPurpose());
							// find the context page for this index
							Object contextPages;
							if (indexDef.getPageContextPath().trim().length() == 0) {
								contextPages = Collections.singleton(aInstancePage);
							} else {
								PropertyReference ref = PropertyReferencePool.get(indexDef.getPageContextPath(), true);
								contextPages = ref.filter(aInstancePage);
							}
							if (contextPages != null) {
								Iterator contextPageIter = ((Collection) contextPages).iterator();
								while (contextPageIter.hasNext()) {
									ClipboardPage contextPage;
									Object next = contextPageIter.next();
									if (next instanceof ClipboardPage) {
										contextPage = (ClipboardPage) next;
									} else {
										contextPage = ((ClipboardProperty) next).getPageValue();
									}
									// Each context page records its index number per purpose in
									// pzIndexes. The entry is removed even when it cannot be
									// parsed.
									ClipboardProperty indexCounts = contextPage.getProperty("pzIndexes");
									String idxSpec = indexCounts.getStringValue(indexDef.getPurpose());
									indexCounts.remove(indexDef.getPurpose());
									try {
										// A missing or non-numeric entry means no index was
										// written for this page, so no delete is queued.
										int idx = Integer.parseInt(idxSpec);
										deleteIndexInstance(aInstancePage, indexDef, idx, aOps);
									} catch (NumberFormatException ex) {
										// ignore, no index number recorded
									}
								}
							}
						}
					}
				} finally {
					// The array comes from a shared factory, so it is returned even when
					// processing throws.
					ObjectArrayFactory.release(defs);
				}
			}
		}
	}

	/**
	 * @param aInstancePage
	 *            The page for whom we want to rewrite all indexes
	 */
	private static void writeAllIndexesForInstance(ClipboardPage aInstancePage, DeferredOperations aOps, DatabaseImpl aDB) throws DatabaseException {
		String instanceClass = aInstancePage.getString("pxObjClass");
		IndexEntry indexRefs = InferenceEngine.getIndexReferencesForClass(instanceClass, aDB.getThread());
		if (indexRefs != null && indexRefs.size() > 0) {
			Set purposesHandled = new HashSet();
			Iterator varIter = indexRefs.values().iterator();
			while (varIter.hasNext()) {
				IndexVariableDescription indexVar = (IndexVariableDescription) varIter.next();
				Object[] defs = ObjectArrayFactory.acquire(indexVar.purposeMapSize());
				try {
					indexVar.purposeMapToValueArray(defs);
					for (int i = 0; i < defs.length; i++) {
						IndexDefinition indexDef = (IndexDefinition) defs[i];
						if (indexDef != null && !purposesHandled.contains(indexDef.getPurpose())) {
							// The purpose is marked handled only after writeIndexesForDef returns,
							// so a purpose whose write throws is not marked.
							writeIndexesForDef(indexDef, aInstancePage, aOps, aDB);
							purposesHandled.add(indexDef.getPurpose());
						}
					}
				} finally {
					ObjectArrayFactory.release(defs);
				}
			}
		}
	}

	/**
	 * If the When condition name is known, evaluate the when condition. Return
	 * the result of the when condition. If there is no API or no when
	 * condition, return true.
	 */
	protected static boolean evaluateWhen(PublicAPI aTools, IndexDefinition aIndexDef, ClipboardPage aInstancePage) {
		if (aTools != null) {
			StringMap whenKeys = aIndexDef.getWhenRuleKeys();
			if (whenKeys != null) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("writeIndexesForDef(): Evaluating when rule.");
				}
				boolean result = ChainingEngine.evaluateWhen(aTools, whenKeys, aInstancePage, 3);
				if (!result) {
					if (oLog.isDebugEnabled()) {
						oLog.debug("When for index " + aIndexDef.getIndexClass() + "." + aIndexDef.getPurpose() + " evaluated to false");
					}
					return false;
				} else {
					if (oLog.isDebugEnabled()) {
						oLog.debug("When for index " + aIndexDef.getIndexClass() + "." + aIndexDef.getPurpose() + " evaluated to true");
					}
				}
			}
		} else {
			if (oLog.isDebugEnabled()) {
				oLog.debug("writeIndexesForDef(): Cannot get handle to current PublicAPI.");
			}
		}
		return true;
	}

	/**
	 * Get an API for the current thread.
	 * 
	 * @param aDB
	 *            The storage cabinet/database.
	 */
	protected static PublicAPI getPublicAPI(DatabaseImpl aDB) {
		PRThread thread = aDB.getThread();
		if (thread == null) {
			thread = ThreadContainer.get();
		}
		if (thread != null) {
			return thread.getPublicAPI();
		} else {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Cannot get handle to current Thread when evaluating indexes");
			}
		}
		return null;
	}

	protected static void writeIndexesForDef(IndexDefinition aIndexDef, ClipboardPage aInstancePage, DeferredOperations aOps, DatabaseImpl aDB) throws DatabaseException {
		// first of all, clean up the current index for the instance and
		// purpose, if any
		aOps.add(aOps.new DeletePurposeForInstance(aInstancePage.getString("pzInsKey"), aIndexDef.getIndexClass(), aIndexDef.getPurpose()));
		PublicAPI tools = getPublicAPI(aDB);
		if (evaluateWhen(tools, aIndexDef, aInstancePage)) {
			// find the pages for which we must update indexes
			Object contextPages;
			if (aIndexDef.getPageContextPath().trim().length() == 0) {
				contextPages = Collections.singleton(aInstancePage);
			} else {
				PropertyReference ref = PropertyReferencePool.get(aIndexDef.getPageContextPath(), true);
				contextPages = ref.filter(aInstancePage);
			}
			if (contextPages != null) {
				Iterator contextPageIter = ((Collection) contextPages).iterator();
				// An empty collection of context pages returns early. At that point only the
				// queued delete remains, so the instance ends up with no index for this purpose.
				if (!contextPageIter.hasNext()) {
					return;
				}
				// walk all of the instances
				while (contextPageIter.hasNext()) {
					ClipboardPage contextPage;
					Object next = contextPageIter.next();
					// A page context path can yield pages or properties holding pages, so both
					// forms are handled.
					if (next instanceof ClipboardPage) {
						contextPage = (ClipboardPage) next;
					} else {
						contextPage = ((ClipboardProperty) next).getPageValue();
					}
					ClipboardProperty indexCountsForPageProperty = contextPage.getIfPresent("pzIndexes");
					if (indexCountsForPageProperty == null) {
						indexCountsForPageProperty = ((ClipboardPageAPI) contextPage).getProperty("pzIndexes");
					}

					String indexCountProperty = indexCountsForPageProperty.getStringValue(aIndexDef.getPurpose());
					int indexCount;
					try {
						indexCount = Integer.parseInt(indexCountProperty);
					} catch (NumberFormatException ex) {
						// A page with no recorded number gets the next value of the top-level
						// counter. The number is stored on the page so that later incremental
						// updates reuse it.
						indexCount = getNextIndexCount(aInstancePage);
						indexCountsForPageProperty.add(aIndexDef.getPurpose(), String.valueOf(indexCount));
					}
					// alright, now we know what page is the context page and
					// what the
					// index count number is, so we're ready to do some work
					ClipboardPage indexPage = createIndexInstanceForContextPageAndPurpose(getPublicAPI(aDB), contextPage, indexCount, aIndexDef, aInstancePage);
					// The index number has already been recorded on the page even when no index
					// page results.
					if (indexPage != null) {
						// it can be null if blank properties are not indexed
						// and we found an empty entry
						writeIndex(indexPage, false, aOps, aDB);
						if (tools != null) {
							PegaAPI pega = (PegaAPI) tools;
							String ruleSet = aIndexDef.getRuleSet();
							if (pega.isTraceEnabled("Declare Index", ruleSet)) {
								pega.logTraceEvent("Declare Index", "Write Index", null, ruleSet, aIndexDef.getRuleKey(), null, false, aInstancePage, null, indexPage);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Create the index page for this context page and purpose.
	 * 
	 * This calls forwardChain.
	 * 
	 * @return - null, when blank entries are not allowed and we found a missing
	 *         or empty property in an index key.
	 */
	protected static ClipboardPage createIndexInstanceForContextPageAndPurpose(PublicAPI aTools, ClipboardPage aContextPage, int indexCount, IndexDefinition aIndexDef, ClipboardPage aInstancePage) {
		// create the index instance
		ClipboardPage indexPage = ClipboardPageFactory.acquire();
		indexPage.putString("pxObjClass", aIndexDef.getIndexClass());
		indexPage.putString("pxIndexCount", String.valueOf(indexCount));
		indexPage.putString("pxIndexPurpose", aIndexDef.getPurpose());
		indexPage.putString("pxInsIndexedKey", aInstancePage.getString("pzInsKey"));
		indexPage.putString("pxInsIndexedClass", aInstancePage.getString("pxObjClass"));

		// now copy the property values
		Iterator indexPropertyIter = aIndexDef.getPropertyMappings().iterator();
		while (indexPropertyIter.hasNext()) {
			IndexDefinition.PropertyMapping mapping = (IndexDefinition.PropertyMapping) indexPropertyIter.next();
			String from = mapping.getFromProperty();
			// is it a constant string?
			if (from.charAt(0) == '"' && from.charAt(from.length() - 1) == '"') {
				// it is
				indexPage.putString(mapping.getToProperty(), from.substring(1, from.length() - 1));
			} else {
				// no it's not, so copy the property value
				ClipboardProperty fromProperty = aContextPage.getIfPresent(from);
				// A missing property and an empty value are treated alike. Unless the definition
				// allows blank properties, the whole index page is abandoned and null is returned.
				if (fromProperty != null && fromProperty.getStringValue().length() != 0) {
					indexPage.putString(mapping.getToProperty(), fromProperty.getStringValue());
				} else {
					if (!aIndexDef.indexWithBlankProperties()) {
						return null;
					}
					indexPage.putString(mapping.getToProperty(), "");
				}
			}
		}
		// now compute forward chained properties
		if (aTools != null) {
			// Forward chaining runs only when an API is available; without one, derived properties
			// on the index page are not computed.
			aTools.getInfEngUtils().forwardChain(aTools);
		}
		return indexPage;
	}

	/**
	 * Write an arbitrary index instance. This method assumes a lot about the
	 * passed-in page, mainly that it is a valid index page.
	 * 
	 * @param aPreviousVersionExists
	 *            Whether the index already exists and should be updated
	 *            rather than inserted.
	 * @param aDB
	 *            The database/storage cabinet to write into, as represented by
	 *            the handlecode.
	 */
	protected static void writeIndex(ClipboardPage aIndexPage, boolean aPreviousVersionExists, DeferredOperations aOps, DatabaseImpl aDB) throws DatabaseException {
		try {
			// first calculate the handle - we must first get the
			// class definition object for
			// the current class name, and this is stored as one of the
			// properties of the index page
			String indexClassName = aIndexPage.getString("pxObjClass");
			ClassDefinitionImpl indexClass = ClassMap.getClassMap().getDef(indexClassName);
			// The handle is computed from the page before pzInsKey is set, and then becomes the
			// page's pzInsKey.
			String handle = aDB.getHandle(aIndexPage);
			aIndexPage.putString("pxInsName", InstanceName.getInstanceName(aIndexPage, indexClass));
			aIndexPage.putString("pzInsKey", handle);
			DeferredOperations.Operation saveOp;
			if (aPreviousVersionExists) {
				saveOp = aOps.new UpdateIndex(aIndexPage);
			} else {
				saveOp = aOps.new InsertIndex(aIndexPage);
			}
			aOps.add(saveOp);
		} catch (BadClassDefinitionException ex) {
			// The failure is recorded on the step status when there is one, otherwise logged. It
			// is rethrown in both cases.
			ProcessingStatus stepStatus = aDB.getThread().getStepStatus();
			// without a ProcessingStatus object, log the original exception
			if (stepStatus != null) {
				stepStatus.add(30, "Database-BadClassDef", ex.getBadClassName());
			} else {
				oLog.error("Problem creating indexes for instance " + aIndexPage.getString("pxInsIndexedKey"), ex);
			}
			throw ex;
		}
	}

	/**
	 * Get the next index count, parsing the string in the index revision count
	 * of the parent instance. The index count is then updated and stored in the
	 * property on the parent instance clipboard page.
	 */
	protected static int getNextIndexCount(ClipboardPage aInstancePage) {
		// The method returns the current count and stores count + 1. For example, "4" returns 4
		// and stores 5. A missing or non-numeric value is treated as 0, which returns 0 and stores
		// 1.
		ClipboardProperty indexCountProperty = aInstancePage.getProperty("pzIndexCount");
		String currentIndexCountStr = indexCountProperty.getStringValue();
		int indexCount;
		try {
			indexCount = Integer.parseInt(currentIndexCountStr);
		} catch (NumberFormatException ex) {
			indexCount = 0;
		}
		// set the value
		indexCountProperty.setValue(indexCount + 1);
		return indexCount;
	}

	public static void clearCommitScopeChanges(ClipboardPage aTopLevelPage) {
		Map changeList = ((ClipboardPageAPI) aTopLevelPage).getChangeLists().get(2);
		if (!changeList.isEmpty()) {
			// getForUpdate gives the modifiable list, so entries can be removed through the
			// iterator. Each property's tracked flag for this list is cleared before its entry is
			// dropped.
			Iterator entryIter = ((ClipboardPageAPI) aTopLevelPage).getChangeLists().getForUpdate(2).entrySet().iterator();
			while (entryIter.hasNext()) {
				Map.Entry entry = (Map.Entry) entryIter.next();
				ClipboardProperty prop = (ClipboardProperty) entry.getKey();
				((ClipboardPropertyAPI) prop).clearTracked(2);
				entryIter.remove();
			}
		}
	}

	/**
	 * Clears out all indexes for this instance and purpose from the database
	 */
	static void clearIndexesForPurpose(String aInstanceHandle, String aPurpose, DatabaseTableImpl aIndexTable, DatabaseImpl aDB) throws DatabaseException {
		String deleteSQL = null;
		try {
			// and create the SQL statement
			DatabaseConnection connection = aDB.getConnectionStore().getConnection(aIndexTable.getDBName());
			// This removes every index row for the instance and purpose at once, whatever its
			// number.
			deleteSQL = StringUtils.concat(0, "delete from ", aIndexTable.getTableName(), " where pxIndexPurpose = ? and pxInsIndexedKey = ?");
			DatabasePreparedStatement stmt = connection.prepareStatement(deleteSQL, "delete", aIndexTable.getTableName());
			try {
				// map the parameters
				stmt.setString(1, aPurpose);
				stmt.setString(2, aInstanceHandle);
				// make the execution request
				stmt.executeUpdate();
			} finally {
				// The statement is closed even if the update throws.
				stmt.close();
			}
		} catch (SQLException ex) {
			throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem clearing out old indexes for instance " + aInstanceHandle + ", purpose " + aPurpose, aIndexTable.getDBName(), deleteSQL, null);
		}
	}

	/**
	 * Only the delete is queued here; it is carried out later with the other deferred operations.
	 */
	protected static void deleteIndexInstance(ClipboardPage aTopLevelPage, IndexDefinition aIndexDef, int aIndexCount, DeferredOperations aOps) throws DatabaseException {
		aOps.add(aOps.new DeleteIndex(aIndexDef.getIndexClass(), aTopLevelPage.getString("pzInsKey"), aIndexDef.getPurpose(), aIndexCount));
	}

	/**
	 * Execute a SQL statement to delete the index with the given handle.
	 */
	static void deleteIndex(String aIndexHandle, String aPurpose, int aIndexID, DatabaseTableImpl aDBTable, Database aDB) throws DatabaseException {
		// and create the SQL statement
		String sql = StringUtils.concat(0, "delete from ", aDBTable.getFullyQualifiedTableName(), " where pzInsKey = ?");
		DatabaseConnection connection = ((DatabaseImpl) aDB).getConnectionStore().getConnection(aDBTable.getDBName());
		DatabasePreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(sql, "delete", aDBTable.getFullyQualifiedTableName());
			try {
				// map the parameters
				stmt.setString(1, aIndexHandle);
				// make the execution request
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
		} catch (SQLException ex) {
			// stmt is still null if preparing the statement failed, so no bound values are
			// reported.
			throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem deleting index on instance " + aIndexHandle + " with purpose " + aPurpose + " and number " + aIndexID, aDBTable.getDBName(), sql, stmt == null ? null : stmt
			        .getInserts());
		}
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static class Updates {
		private final ClipboardPage mTopLevelPage;

		private final Map mEntirePurposesToWrite = new HashMap();

		private final Map mContextPagesToWrite = new HashMap();

		private final DatabaseImpl mDB;

		private Updates(ClipboardPage aTopLevelPage, DatabaseImpl aDB) {
			mTopLevelPage = aTopLevelPage;
			mDB = aDB;
		}

		protected void updateEntirePurpose(IndexDefinition aIndexDef) {
			// A full rewrite of a purpose covers every context page, so any per-page work already
			// collected for it is dropped.
			mContextPagesToWrite.remove(aIndexDef);
			mEntirePurposesToWrite.put(aIndexDef.getPurpose(), aIndexDef);
		}

		protected void updateContextPage(ClipboardPage aContextPage, IndexDefinition aIndexDef) {
			String purpose = aIndexDef.getPurpose();
			// we don't want to store the page context for an index that will
			// have to be updated clear-the-table-style
			if (!mEntirePurposesToWrite.containsKey(purpose)) {
				Collection indexDefBucket = (Collection) mContextPagesToWrite.get(aIndexDef);
				if (indexDefBucket == null) {
					// A set keeps the same context page from being written twice when several of
					// its properties changed.
					indexDefBucket = new HashSet();
					mContextPagesToWrite.put(aIndexDef, indexDefBucket);
				}
				indexDefBucket.add(aContextPage);
			}
		}

		protected void write(DeferredOperations aOps) throws DatabaseException {
			// Full rewrites are queued before per-page updates. Each full rewrite starts with a
			// delete of all rows for that purpose.
			Iterator purposeIterator = mEntirePurposesToWrite.values().iterator();
			while (purposeIterator.hasNext()) {
				IndexDefinition indexDef = (IndexDefinition) purposeIterator.next();
				if (oLog.isDebugEnabled()) {
					oLog.debug("Clearing out all indexes for purpose " + indexDef.getPurpose() + " for instance " + mTopLevelPage.getString("pzInsKey"));
				}
				writeIndexesForDef(indexDef, mTopLevelPage, aOps, mDB);
			}
			PublicAPI tools = getPublicAPI(mDB);
			Iterator indexDefIter = mContextPagesToWrite.entrySet().iterator();
			while (indexDefIter.hasNext()) {
				Map.Entry indexDefAndPages = (Map.Entry) indexDefIter.next();
				IndexDefinition indexDef = (IndexDefinition) indexDefAndPages.getKey();
				String purpose = indexDef.getPurpose();
				if (oLog.isDebugEnabled()) {
					oLog.debug("Updating indexes for changed context pages for purpose " + indexDef.getObjectClass() + "." + purpose + " for instance " + mTopLevelPage.getString("pzInsKey"));
				}
				// The when condition is evaluated once per definition against the top-level page,
				// not once per context page.
				boolean whenResult = evaluateWhen(tools, indexDef, mTopLevelPage);
				Collection contextPages = (Collection) indexDefAndPages.getValue();
				Iterator contextPageIter = contextPages.iterator();
				// walk all of the context pages for the indexDef
				while (contextPageIter.hasNext()) {
					ClipboardPage contextPage = (ClipboardPage) contextPageIter.next();
					boolean indexAlreadyExists = false;
					// -1 marks that no existing number was found for this page.
					int indexCount = -1;
					// see if we have an existing index
					ClipboardProperty indexCountsForPageProperty = contextPage.getIfPresent("pzIndexes");
					if (indexCountsForPageProperty != null) {
						String indexCountProperty = indexCountsForPageProperty.getStringValue(purpose);
						try {
							indexCount = Integer.parseInt(indexCountProperty);
							indexAlreadyExists = true;
							// delete it
							deleteIndexInstance(mTopLevelPage, indexDef, indexCount, aOps);
						} catch (NumberFormatException ex) {
							// doesn't exist
						}
						// The recorded number is removed even when the when condition is false, so
						// a page whose index was deleted keeps no stale number. It is re-added
						// below only after a new index is built.
						indexCountsForPageProperty.remove(purpose);
					}
					if (whenResult) {
						// An existing number is reused, so a rewritten index keeps its number and
						// is saved as an update rather than an insert.
						if (indexCount == -1) {
							// take the next index count number from the top
							// level page
							indexCount = getNextIndexCount(mTopLevelPage);
						}
						// alright, now we know what page is the context page
						// and what the
						// index count number is, so we're ready to do some work
						ClipboardPage indexInstance = createIndexInstanceForContextPageAndPurpose(getPublicAPI(mDB), contextPage, indexCount, indexDef, mTopLevelPage);
						if (indexInstance != null) {
							writeIndex(indexInstance, indexAlreadyExists, aOps, mDB);
							if (tools != null) {
								PegaAPI pega = (PegaAPI) tools;
								String ruleSet = indexDef.getRuleSet();
								if (pega.isTraceEnabled("Declare Index", ruleSet)) {
									pega.logTraceEvent("Declare Index", "Write Index", null, ruleSet, indexDef.getRuleKey(), null, false, mTopLevelPage, null, indexInstance);
								}
							}

							// pzIndexes is created only once an index is actually written for this
							// page.
							if (indexCountsForPageProperty == null) {
								indexCountsForPageProperty = ((ClipboardPageAPI) contextPage).getProperty("pzIndexes");
							}
							indexCountsForPageProperty.add(purpose, String.valueOf(indexCount));
						}
					}
				}

			}
		}
	}
}
