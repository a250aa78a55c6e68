/*
 * Caches the field value definitions stored under one uppercase short-instance key and answers
 * lookups of a localized or raw field value by tenant, class, field name and ruleset list.
 * getFieldValueConclusion asks the shared conclusion cache for an instance under the registered
 * type ID. preLoad builds a fresh instance and runs the private initialize with database loading
 * on, while initialize_preload takes rows that were already fetched. Each row becomes a
 * FieldValueDatum through addDatum, and the first row also sets the single dependency key. Lookups
 * go through the superclass findMatch, and writeObject and readObject must keep the same field
 * order.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.conclusions.AbstractClassResolvableConclusion;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.exec.internal.basic.conclusions.FieldValueDatum;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FieldValueConclusion extends AbstractClassResolvableConclusion<FieldValueDatum> implements Conclusion {
	private static final String VERSION = ModuleVersion.register("$Id: FieldValueConclusion.java 178479 2016-02-26 05:17:56Z devuser $");

	private static final LogHelper oLog = new LogHelper(FieldValueConclusion.class);
	private static final long serialVersionUID = 3571155072537766553L;


	/**
	 * getVersion and getFieldValueConclusion repeat this literal instead of reading the field, so
	 * a change here has to be made in all three places.
	 */
	static final String sVersion = "28";

	public static final String sType = "FieldValue";

	static final int sTypeID;

	static {
		// Runs when the class loads and registers a throwaway instance. The returned ID is what
		// getTypeID reports and what getFieldValueConclusion passes to getOrCreate.
		sTypeID = PREngineProvider.getExec().getConclusionCache().registerConclusionType(new FieldValueConclusion());
	}

	public String mName;
	/**
	 * One slot, filled from the first loaded row. It stays null when no rows are loaded.
	 */
	private String[] mDependencyKeyList;
	/**
	 * -1 until one of the initialize paths stamps the current time.
	 */
	private long mCreationTime;
        private String mTenantName;
	/**
	 * Set only by the private initialize when it ends with zero entries. initialize_preload never
	 * sets it.
	 */
	private boolean isNullObject;
	/**
	 * Read once at class load and used by initialize_preload. The private initialize reads the
	 * same setting again on each call.
	 */
	private static boolean isMTEnv = PREngineProvider.getData().isMultiTenantEnvironment();

	public FieldValueConclusion() {
		mDependencyKeyList = new String[1];
		mCreationTime = -1L;
                this.mTenantName = null;
		this.isNullObject = false;
	}

	public Conclusion newInstance() {
		return new FieldValueConclusion();
	}

	public String getName() {
		return mName;
	}

	public String getTypeName() {
		return "FieldValue";
	}

	public int getTypeID() {
		return sTypeID;
	}

	public String getVersion() {
		return "28";
	}

	/**
	 * Long.MAX_VALUE as the prune age and Integer.MAX_VALUE for both size bounds, the largest
	 * values those types allow.
	 */
	public long getPruneAtAge() {
		return 9223372036854775807L;
	}

	public int getAbsoluteMinSize() {
		return 2147483647;
	}

	public int getAbsoluteMaxSize() {
		return 2147483647;
	}

	public String[] getDependencies() {
		return mDependencyKeyList;
	}

	/**
	 * Counts datum entries. initialize uses this count to decide whether the conclusion is a null
	 * object.
	 */
	protected int getSize() {
		return getNumberOfEntries();
	}

	public long getCreationTime() {
		return mCreationTime;
	}

	/**
	 * Reads in exactly the order writeObject writes: name, dependency list, creation time, entry
	 * count, then that many field lists, then the tenant name. Each list is rebuilt into a datum
	 * and added through addDatum.
	 */
	private void readObject(ObjectInputStream aSource) throws ClassNotFoundException, IOException {
		aSource.defaultReadObject();
		mName = (String) aSource.readObject();
		mDependencyKeyList = (String[]) (String[]) aSource.readObject();
		mCreationTime = (Long) aSource.readObject();
		int nContentSize = (Integer) aSource.readObject();
		for (int i = 0; i < nContentSize; i++) {
			List<Object> lstContent = (List) aSource.readObject();
			addDatum(FieldValueDatum.createFromSerializedContent(lstContent));
		}

                this.mTenantName = (String) aSource.readObject();
	}

	private void writeObject(ObjectOutputStream aTarget) throws IOException {
		aTarget.defaultWriteObject();
		aTarget.writeObject(mName);
		aTarget.writeObject(mDependencyKeyList);
		// Boxed Long and Integer are written because readObject casts the values it reads back to
		// those types.
		aTarget.writeObject(new Long(mCreationTime));
		List<FieldValueDatum> lstFieldValues = getContentsForSerialization();
		aTarget.writeObject(new Integer(lstFieldValues.size()));
		for (FieldValueDatum fvdEntry : lstFieldValues) {
			// Each datum travels as its plain field list.
			// FieldValueDatum.createFromSerializedContent turns it back into a datum on read.
			aTarget.writeObject(fvdEntry.getFieldsForSerialization());
		}

                aTarget.writeObject(this.mTenantName);
	}

	/**
	 * Fills the conclusion from rows fetched elsewhere. The first row supplies the name, tenant
	 * and dependency key, and every row, the first included, becomes a datum. An empty list leaves
	 * the name and dependency slot null and does not set the null-object flag.
	 */
	public void initialize_preload(List<HashStringMap> lstResults, Map aInitParams, Database aDatabase) {
		setShouldBeReflectedInDatabase(false);
		mCreationTime = System.currentTimeMillis();
		if (lstResults.size() > 0) {
			Iterator iter = lstResults.iterator();
			boolean firstTime = true;
			while (iter.hasNext()) {
				HashStringMap propDef = (HashStringMap) iter.next();
				if (firstTime) {
					mName = propDef.getString("pzUCShortInsId");
                                        String tenantID = propDef.getString("pzTenantId");
                                        String tenantName = null;
                                        // The tenant hash is resolved to a name only in a
                                        // multi-tenant environment. A non-multi-tenant run, an
                                        // unknown hash or a blank name all fall back to the
                                        // default shared tenant name.
                                        if(isMTEnv){
                                            ITenantInformation tenantInformation = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(tenantID);
                                            if (tenantInformation != null) {
                                                tenantName = tenantInformation.getTenantName();
                                            }
                                        }
                                        mTenantName = !StringUtils.isBlank(tenantName) ? tenantName : TenantIdentifier.oDefaultShared.getTenantName();
					// Derived from the first row only. Later rows add data but do not change the
					// key.
					mDependencyKeyList[0] = PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyForFieldValue(propDef);

					firstTime = false;
				}

				addDatum(FieldValueDatum.createFromDefinition(propDef, aDatabase));
			}

		}

	}




	/**
	 * Both public overloads pass loadNewFV as false, so no query runs. resultCount stays 0, no
	 * datum is added, and the conclusion ends flagged as a null object.
	 */
	public void initialize(String aFieldValue, TenantIdentifier tenant) {
		initialize(aFieldValue, null, tenant);
	}

	@Override
	public void initialize(String aFieldValue, Map aInitParams, TenantIdentifier tenant) {
		initialize(aFieldValue, aInitParams, false, tenant);
	}

	/**
	 * Needs an active thread in ThreadContainer. When loadNewFV is true it queries available field
	 * value rows for the key and builds one datum per row.
	 */
	private void initialize(String aFieldValue, Map aInitParams, boolean loadNewFV, TenantIdentifier aTenant) {
		IPRThread thread = (IPRThread) ThreadContainer.get();
		if (thread == null) {
			throw new PRRuntimeException("no active thread during FieldValueConclusion construction");
		}

		setShouldBeReflectedInDatabase(false);

		mName = aFieldValue;
		boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
                // A null tenant falls back to the default shared tenant name.
                if(null != aTenant) {
                    this.mTenantName = aTenant.getTenantName();
                } else {
                    this.mTenantName = TenantIdentifier.oDefaultShared.getTenantName();
                }

		mCreationTime = System.currentTimeMillis();

		List<HashStringMap> lstResults = new ArrayList();
		int resultCount = 0;
		if (loadNewFV) {
			ClipboardPage fvc = null;
			try {
				// This page is the bind source for the {fieldValuePage.…} placeholders in the
				// WHERE clause, so its name must match them. The finally block removes it.
				fvc = thread.createPage("Code-Pega-List", "fieldValuePage");
				// Used with != in the query, so rows whose availability is "No" are left out.
				fvc.putString("pyRuleAvailable", "No");

				// Uppercased to compare against the uppercase short-instance column.
				// getFieldValueConclusion already uppercases its key before reaching here.
				fvc.putString("pzUCShortInsId", aFieldValue.toUpperCase());
				fvc.putString("pxObjClass", "Rule-Obj-FieldValue");

				// Describes the result columns. Each mapping appends an entry and then sets the
				// class on that last entry, so every append must come before its matching last.
				ClipboardPage resultListPage = thread.createPage("Code-Pega-List", "");
				resultListPage.putString("pyMaxRecords", "0");

				resultListPage.putString(".pyObjClass", "Rule-Obj-FieldValue");

				resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyFieldName");
				resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");

				resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyFieldValue");
				resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");

				resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyLocalizedValue");
				resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");

				resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyRuleSet");
				resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");

				resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyRuleSetVersion");
				resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");

				resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyClassName");
				resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");

				resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyRuleAvailable");
				resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");

				resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzInsKey");
				resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");

				resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pxUpdateDateTime");
				resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");

                                // The tenant column is mapped and selected only in a multi-tenant
                                // environment, matching the extra SELECT item and WHERE condition
                                // below.
                                if(isMT) {
                                    resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzTenantId");
                                    resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
                                }

				StringBuilder query = new StringBuilder();
				// Quoted aliases keep the mixed-case names, so result properties line up with the
				// mapped property names.
				query.append("SELECT pyFieldName AS \"pyFieldName\", pyFieldValue AS \"pyFieldValue\", pyLocalizedValue AS \"pyLocalizedValue\", ");
				query.append("pyRuleSet AS \"pyRuleSet\", pyRuleSetVersion AS \"pyRuleSetVersion\", pyClassName AS \"pyClassName\", ");
				query.append("pyRuleAvailable AS \"pyRuleAvailable\", pzInsKey AS \"pzInsKey\", pxUpdateDateTime AS \"pxUpdateDateTime\" ");

                                if(isMT) {
                                    query.append(", pzTenantId AS \"pzTenantId\" ");
                                }
				query.append("FROM {Class: Rule-Obj-FieldValue} ");
				query.append("WHERE pyRuleAvailable != {fieldValuePage.pyRuleAvailable} ");
				query.append("AND pzUCShortInsId = {fieldValuePage.pzUCShortInsId} ");
                                if(isMT){
                                    // Requires a non-null tenant in a multi-tenant environment,
                                    // because the tenant hash is read from it here.
                                    query.append("AND pzTenantId = '" + aTenant.getTenantHash() + "'");
                                }                                

				if (oLog.isDebugEnabled()) {
					oLog.debug("query = " + query + " bind data " + fvc.toString());
				}

				((EngineDatabase) thread.getDatabase()).executeRDB(query.toString(), resultListPage, false, true);

				// Each result page is copied into a map shaped like a stored definition, with
				// pxObjClass added. The rows then go through the same createFromDefinition path as
				// initialize_preload.
				Iterator<ClipboardProperty> iter = resultListPage.getProperty("pxResults").iterator();
				if (iter != null) {
					while (iter.hasNext()) {
						ClipboardPage virtualResultListPage = ((ClipboardProperty) iter.next()).getPageValue();

						StringMap fvcMap = new HashStringMap();
						fvcMap.putString("pxObjClass", "Rule-Obj-FieldValue");

						fvcMap.putString("pyFieldName", virtualResultListPage.getString("pyFieldName", true));
						fvcMap.putString("pyFieldValue", virtualResultListPage.getString("pyFieldValue", true));
						fvcMap.putString("pyLocalizedValue", virtualResultListPage.getString("pyLocalizedValue", true));
						fvcMap.putString("pyRuleSet", virtualResultListPage.getString("pyRuleSet", true));
						fvcMap.putString("pyRuleSetVersion", virtualResultListPage.getString("pyRuleSetVersion", true));
						fvcMap.putString("pyClassName", virtualResultListPage.getString("pyClassName", true));
						fvcMap.putString("pyRuleAvailable", virtualResultListPage.getString("pyRuleAvailable", true));

						fvcMap.putString("pzInsKey", virtualResultListPage.getString("pzInsKey", true));

						fvcMap.putString("pxUpdateDateTime", virtualResultListPage.getString("pxUpdateDateTime", true));
                                                fvcMap.putString("pzTenantId", virtualResultListPage.getString("pzTenantId", true));

						lstResults.add((HashStringMap) fvcMap);
					}
				}

				// Set only after a successful query. An absorbed database error leaves the count
				// at 0.
				resultCount = lstResults.size();
			} catch (DatabaseException ex) {
				boolean absorbed = false;
				// Walks the whole cause chain, so an SQLException wrapped at any depth is checked.
				for (Throwable t = ex; t != null; t = t.getCause()) {
					if ((t instanceof SQLException)) {
						SQLException sqle = (SQLException) t;
						String sqlState = sqle.getSQLState();
						// Only SQL states 22001 and 72000 are absorbed: the step status is backed
						// out and a warning is logged, leaving this conclusion empty. Any other
						// DatabaseException is logged and rethrown, so no empty conclusion is
						// built for it.
						if (("22001".equals(sqlState)) || ("72000".equals(sqlState))) {
							absorbed = true;
							ProcessingStatus stepStatus = thread.getStepStatus();
							if (stepStatus != null) {
								stepStatus.backoutWorst();
							}
							oLog.warn("Ignoring SQLException with SQL state 22001", ex);
						}
					}
				}
				// Any other database failure is logged and turned into a runtime exception that
				// carries only the key in its message.
				if (!absorbed) {
					oLog.error("Failed to load field value conclusions for " + aFieldValue, ex);
					throw new PRRuntimeException("Failed to load field value conclusions for " + aFieldValue);
				}
			} finally {
				// Runs on success and on failure, so the bind page never stays on the thread's
				// clipboard.
				if (fvc != null) {
					thread.removePage(fvc);
				}

			}

		}

		// Only rows from the query reach this loop. The tenant was already taken from the
		// argument, so only the dependency key comes from the first row.
		if (resultCount > 0) {
			Iterator iter = lstResults.iterator();
			boolean firstTime = true;
			while (iter.hasNext()) {
				HashStringMap propDef = (HashStringMap) iter.next();
				if (firstTime) {
					mDependencyKeyList[0] = PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyForFieldValue(propDef);

					firstTime = false;
				}

				addDatum(FieldValueDatum.createFromDefinition(propDef, thread.getDatabase()));
			}

		}

		// With no matching rows, or an absorbed database error, the conclusion has no entries and
		// is flagged as a null object rather than discarded.
		if (getSize() == 0) {
			this.isNullObject = true;
		}

		setShouldBeReflectedInDatabase(false);

		// The elapsed time is measured from mCreationTime, which was stamped before the query.
		oLog.info("new loaded " + resultCount + " field value conclusions for " + aFieldValue + " in " + (System.currentTimeMillis() - mCreationTime) + " milliseconds");

		if (oLog.isTraceEnabled()) {
			// The new Throwable records the call stack that triggered the load.
			oLog.trace("New field value conclusions loaded (count:" + resultCount + ") for " + aFieldValue + " in " + (System.currentTimeMillis() - mCreationTime) + " milliseconds", new Throwable());
		}
	}

	/**
	 * Maps a dependency's keys to the field value name, but only for keys of the field value rule
	 * class. Any other class gives null.
	 */
	public String getNameFromDependency(StringMap aKeys) {
		if ("Rule-Obj-FieldValue".equals(aKeys.getString("pxObjClass")))
			return aKeys.getString("pyFieldValue");
		return null;
	}

	/**
	 * The requested class, name and field are written into the dependency info before the lookup,
	 * so they are recorded even when nothing matches. Details of the matched rule are added only
	 * on a hit.
	 */
	public String getLocalizedValue(TenantIdentifier aForTenant, String aClassName, String aFieldName, RulesetList aRuleSetList, RuleDependencyInformation aDepInfo) {
		if (aDepInfo != null) {
			aDepInfo.setRequestedClassName(aClassName);
			aDepInfo.setRequestedFieldValue(mName);
			aDepInfo.setRequestedObjClass("Rule-Obj-FieldValue");
			aDepInfo.setRequestedProperty(aFieldName);
		}

		FieldValueDatum fvdResult = findMatch(aForTenant, aClassName, aRuleSetList, aFieldName);
		if (fvdResult == null)
			return null;
		if (aDepInfo != null) {
			aDepInfo.setInsKey(fvdResult.getHandle());
			aDepInfo.setRuleSet(fvdResult.getRuleset().getName());
			aDepInfo.setRulesetVersion(fvdResult.getRuleset().getVersionString());
			aDepInfo.setFamilyName(fvdResult.getFamilyName());
			aDepInfo.setUpdateDateTime(fvdResult.getUpdateDateTime());
		}

            // Only reached on a match. It records the hit for offline packaging when that mode is
            // active.
            recordFieldValuesForOffline(fvdResult, aClassName);

		return fvdResult.getLocalizedValue();
        }

        /**
         * Adds the matched rule to a clipboard list only when packaging is possible and templating
         * status is 'Y'. A missing package context counts as disabled, and a missing auto-stream
         * or UI runtime counts as 'N'.
         */
        private void recordFieldValuesForOffline(FieldValueDatum fvdResult, String referredFromClass) {

            PublicAPI tools = ThreadContainer.get().getPublicAPI();
            IPRThread thread = (IPRThread) ThreadContainer.get();
            IAutoStreamRuntime auto = thread.getAutoStreamRuntimeContext();
            boolean packagingEnabled = thread.getPackageRuntimeContext() != null ? thread.getPackageRuntimeContext().canPackage() : false;
            if (packagingEnabled) {
                char templatingStatus = auto != null && auto.getUIComponentRuntime() != null ? auto.getUIComponentRuntime().getTemplatingUIStatus() : (char) 'N';
                if (templatingStatus == 'Y') {
                    // We are in templating runtime
                    ClipboardPage FieldValuesPg = tools.findPage("RecordFieldValuesList");
                    if (FieldValuesPg == null) {
                        FieldValuesPg = tools.createPage("Code-Pega-List", "RecordFieldValuesList");
                    }
                    ClipboardProperty FieldValueListPl = FieldValuesPg.getProperty("pxResults");
                    ClipboardPage tempPg = tools.createPage("RULE-OBJ-FIELDVALUE", "");
                    // Strips the rule-class prefix from the handle and keeps the first
                    // space-separated token. For example, a handle "RULE-OBJ-FIELDVALUE MyClass F
                    // V" gives "MyClass", and the instance name becomes "MyClass!<field
                    // name>!<field value>".
                    String className = fvdResult.getHandle().replaceFirst("RULE-OBJ-FIELDVALUE ", "").split(" ")[0];
                    String insName = className + "!" + fvdResult.getFieldName() + "!" + fvdResult.getFieldValue();
                    tempPg.putString("pxInsName", insName);

                    tempPg.putString("pxReferredFromClass", referredFromClass);

                    FieldValueListPl.add(tempPg);
                }
            }
        }

	/**
	 * Uses the same findMatch as getLocalizedValue but returns the stored field value. It fills no
	 * dependency info and records nothing for offline use.
	 */
	public String getFieldValue(TenantIdentifier aForTenant, String aClassName, String aFieldName, RulesetList aRuleSetList) {
		FieldValueDatum fvdResult = findMatch(aForTenant, aClassName, aRuleSetList, aFieldName);
		if (fvdResult == null)
			return null;
		return fvdResult.getFieldValue();
	}

	/**
	 * Keys longer than 4000 characters return null without touching the cache. Other keys are
	 * uppercased, so "abc" and "ABC" share one cached conclusion.
	 */
	public static FieldValueConclusion getFieldValueConclusion(String aFieldValue) {
		if (aFieldValue.length() > 4000)
			return null;
		aFieldValue = StringUtils.toUpperCase(null, aFieldValue);

		return (FieldValueConclusion) PREngineProvider.getExec().getConclusionCache().getOrCreate(sTypeID, aFieldValue, "28");
	}

	public boolean validate(PRThread aThread, PrintWriter aWriter) {
		return ConclusionCommon.validate(aThread, aWriter, mName, getNumberOfEntries(), this);
	}

	public void getAdditionalDumpReportHeaders(StringBuilder aTarget) {
		aTarget.append(", Field Name, Field Value, Localized Value");
	}

	public boolean dropEntry() {
		return false;
	}

	public boolean canResolveKeyFromDependentRule() {
		return true;
	}

	public boolean isPreLoad() {
		return true;
	}

	/**
	 * Always returns a new instance. When the property-info check is required and the thread has
	 * lookup disabled, the instance is returned uninitialized, with a null name and creation time
	 * -1. Otherwise auto-chaining and inference are switched off for the load and restored in
	 * finally blocks, even if initialize throws.
	 */
	public Conclusion preLoad(PRThread aThread, String aKey, TenantIdentifier aTenant, Map aInitParams) {
		FieldValueConclusion conclusion = new FieldValueConclusion();

		if ((!conclusion.mustCheckPropertyInfoLookupEnabled()) || (((IPRThread) aThread).getPropertyInfoLookupEnabled())) {
			boolean acDisabled = false;
			boolean ieEnabled = false;
			if (aThread != null) {
				acDisabled = ((IPRThread) aThread).getDisableAutoChaining();
				ieEnabled = ((IPRThread) aThread).getInferenceEngineEnabled();
				((IPRThread) aThread).setDisableAutoChaining(true);
				((IPRThread) aThread).setInferenceEngineEnabled(false);
			}
			try {
				// Saved before it may be switched off, so the inner finally can restore the
				// caller's setting.
				boolean originalPropertyInfoLookupEnabled = ((IPRThread) aThread).getPropertyInfoLookupEnabled();
				if (conclusion.mustCheckPropertyInfoLookupEnabled()) {
					((IPRThread) aThread).setPropertyInfoLookupEnabled(false);
				}
				try {
					conclusion.initialize(aKey, aInitParams, true, aTenant);
				} finally {
					((IPRThread) aThread).setPropertyInfoLookupEnabled(originalPropertyInfoLookupEnabled);
				}
			} finally {
				((IPRThread) aThread).setDisableAutoChaining(acDisabled);
				((IPRThread) aThread).setInferenceEngineEnabled(ieEnabled);
			}
		}
		return conclusion;
	}

	/**
	 * The comparison is exact and case-sensitive.
	 */
	public boolean checkIfDependentRule(String aClassName) {
		return aClassName.equals("Rule-Obj-FieldValue");
	}

    public String getTenantName(){
        return this.mTenantName;
    }

	public boolean isNullObject() {
		return this.isNullObject;
	}

	public boolean isCacheDataStoreRequired() {
		return false;
	}
}
