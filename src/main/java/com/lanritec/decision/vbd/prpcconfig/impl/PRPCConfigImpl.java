/*
 * Answers data set and interaction history configuration questions for the VBD capability by
 * listing rule records through the current thread's PublicAPI. The data set methods share
 * executeQuery, which pages through VBD Rule-Decision-DataSet records in the requestor's rule sets
 * and hands each page to a ResultListener closure; "Actuals" is accepted or added without any
 * query. The attribute mapping and measurement methods first load the base interaction history
 * configuration. For each top-level pyInteractionHistoryConfiguration transform whose rule set the
 * requestor lacks, they alter the rule set list, load that configuration and merge it in.
 * getAppAttributeMapping caches the merged mapping per access group for 60 seconds.
 */
package com.lanritec.decision.vbd.prpcconfig.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;
import com.lanritec.decision.dsm.ih.IHConfig;
import com.lanritec.decision.vbd.prpcconfig.AppAttributeMapping;
import com.lanritec.decision.vbd.prpcconfig.PRPCConfig;
import com.lanritec.decision.vbd.prpcconfig.PRPCConfigException;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class provides access to all PRPC configuration needed by the Value Based Decisioning (VBD) Capability
 * </p>
 */
public class PRPCConfigImpl implements PRPCConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger(PRPCConfigImpl.class);

	/**
	 * Maps an access group name to its merged attribute mapping. Entries expire 60 seconds after
	 * they are written, so a configuration change reaches a group's callers on the first load
	 * after its entry expires.
	 */
	private final Cache<String, AppAttributeMapping> appAttributeCache = CacheBuilder.<String, AppAttributeMapping> newBuilder()
	        .expireAfterWrite(60, TimeUnit.SECONDS).build();

	/**
	 * Returns true for "Actuals" without touching the database. For any other name, it runs
	 * executeQuery filtered on pyPurpose equal to collectionName and returns whatever flag the
	 * closure leaves in valid. That flag starts false, so if no record passes the rule set filter
	 * the result is false. Database failures are rethrown as PRPCConfigException.
	 */
	@Override
	public boolean isValidDataSet(String collectionName) throws PRPCConfigException {

		// Hard coded to Actuals which is in the Action Framework
		if ("Actuals".equals(collectionName)) {
			return true;
		}

		final MutableBoolean valid = new MutableBoolean();
		try {
			executeQuery(collectionName, new PRPCConfigImplClosure(this, valid));
		} catch (DatabaseException e) {
			throw new PRPCConfigException(e);
		}
		return valid.booleanValue();
	}

	/**
	 * "Actuals" is added before the unfiltered query runs, so it always comes first. ImmutableSet
	 * drops later duplicates, so a database entry also named Actuals cannot move it or appear
	 * twice.
	 */
	@Override
	public ImmutableSet<String> getValidDataSets() throws PRPCConfigException {
		try {
			// ImmutableSet.Builder keeps the order from the db
			final ImmutableSet.Builder<String> dataSetNamesBuilder = ImmutableSet.builder();

			// Hard coded to Actuals which is in the Action Framework
			final String actuals = "Actuals";
			dataSetNamesBuilder.add(actuals);
			executeQuery(null, new PRPCConfigImplClosure2(this, dataSetNamesBuilder));
			return dataSetNamesBuilder.build();
		} catch (DatabaseException e) {
			throw new PRPCConfigException(e);
		}
	}

	/**
	 * Keys the cache by the requestor's current access group, so requestors in one group share a
	 * mapping. On a miss, Cache.get runs the loader on this thread. A checked exception from the
	 * loader, such as PRPCConfigException, arrives wrapped in ExecutionException and is wrapped
	 * once more here.
	 */
	@Override
	public AppAttributeMapping getAppAttributeMapping() throws PRPCConfigException {
		try {
			PublicAPI tools = ThreadContainer.get().getPublicAPI();
			IPRRequestor requestor = (IPRRequestor) tools.getRequestor();
			String accessGroup = requestor.getAuthorization().getCurrentAccessGroup();
			return appAttributeCache.get(accessGroup, new CachedAppAttributeMapping(tools));
		} catch (ExecutionException e) {
			throw new PRPCConfigException(e);
		}
	}

	/**
	 * "Actuals" is included only when it was asked for. The other names come from an unfiltered
	 * query that the closure handles with collectionNamesSet. copyOf collapses duplicate arguments
	 * and throws NullPointerException on a null element.
	 */
	@Override
	public ImmutableSet<String> getValidDataSets(String... collectionNames) throws PRPCConfigException {

		final ImmutableSet<String> collectionNamesSet = ImmutableSet.copyOf(collectionNames);
		final ImmutableSet.Builder<String> resultBuilder = ImmutableSet.builder();

		// Hard coded to Actuals which is in the Action Framework
		if (collectionNamesSet.contains("Actuals")) {
			resultBuilder.add("Actuals");
		}

		try {
			executeQuery(null, new PRPCConfigImplClosure3(this, collectionNamesSet, resultBuilder));
		} catch (DatabaseException e) {
			throw new PRPCConfigException(e);
		}
		return resultBuilder.build();
	}

	/**
	 * Nothing is returned; results reach the caller only through the listener, wrapped in a
	 * closure, as executeQuery finds them.
	 */
	@Override
	public void getDataSetProperties(final DataSetPropertyListener listener) throws PRPCConfigException {
		try {

			executeQuery(null, new PRPCConfigImplClosure4(this, listener));

		} catch (DatabaseException e) {
			throw new PRPCConfigException(e);
		}
	}

	/**
	 * Builds a list page for Rule-Decision-DataSet records whose pyType and pyCategory equal
	 * Data-Admin-DataSet-VBD, plus pyPurpose equal to collectionName when that is not null. It
	 * then lists page by page and passes on each result whose pyRuleSet is in the requestor's rule
	 * sets, ignoring version. A null PublicAPI raises the unchecked PRRuntimeException rather than
	 * DatabaseException.
	 */
	private void executeQuery(String collectionName, ResultListener resultListener) throws DatabaseException {

		PublicAPI tools = ThreadContainer.get().getPublicAPI();

		if (tools == null) {
			throw new PRRuntimeException("Could not get PublicAPI from the context");
		}

		IAuthorization auth = (IAuthorization) tools.getAuthorizationHandle();
		RulesetList ruleSets = auth.getRuleSets();

		final ClipboardPage newBrowsePage = tools.createPage("Code-Pega-List", "");
		newBrowsePage.putString("pyObjClass", "Rule-Decision-DataSet");

		// We are a browse so we want all records
		newBrowsePage.putString("pyMaxRecords", "0");

		// Filters
		// Condition to filter on type == Data-Admin-DataSet-VBD
		ClipboardPage newConditions = newBrowsePage.getProperty("pyCondition").getPageValue(-1);
		newConditions.putString("pyConditionFieldName", "pyType");
		newConditions.putString("pyConditionOperation", ListCondition.Operator.EQUALS.toString());
		newConditions.putString("pyConditionValue1", "Data-Admin-DataSet-VBD");

		newConditions = newBrowsePage.getProperty("pyCondition").getPageValue(-1);
		newConditions.putString("pyConditionOperation", "=");
		newConditions.putString("pyConditionValue1", "Data-Admin-DataSet-VBD");
		newConditions.putString("pyConditionFieldName", "pyCategory");

		// With a null collectionName only the two type conditions apply, so every VBD data set
		// record is listed.
		if (collectionName != null) {
			// Filter on a single collectionName
			newConditions = newBrowsePage.getProperty("pyCondition").getPageValue(-1);
			newConditions.putString("pyConditionOperation", "=");
			newConditions.putString("pyConditionValue1", collectionName);
			newConditions.putString("pyConditionFieldName", "pyPurpose");
		}

		// Call the list page by page while pxMore is set
		do {
			// ruleSets is read once before this loop, so every page of results is filtered against
			// the same rule set list.
			tools.getDatabase().list(newBrowsePage, false);
			ClipboardProperty results = newBrowsePage.getProperty("pxResults");

			for (ClipboardProperty cp : results) {
				ClipboardPage dataSetCp = cp.getPageValue();
				// Only include DataSets that are in the current rulesets
				if (ruleSets.containsIgnoreVersion(dataSetCp.getString("pyRuleSet"))) {
					resultListener.addClipboardPage(dataSetCp);
				}
			}
		} while (newBrowsePage.getBoolean("pxMore"));
	}

	/**
	 * Always throws UnsupportedOperationException; in this class, interaction history
	 * configuration is reached only through the mapping and measurement methods.
	 */
	@Override
	public IHConfig getIHConfig() throws PRPCConfigException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Merges property-to-column mappings and measurements from the base configuration and from
	 * each customized configuration the requestor lacks. Later configurations overwrite earlier
	 * entries for the same property, so a customization's column wins over the base one. The final
	 * ImmutableBiMap build throws IllegalArgumentException if two properties end on the same
	 * column, because a BiMap needs unique values.
	 */
	@Override
	public AppAttributeMapping getSystemAppAttributeMapping() throws PRPCConfigException {
		try {
			ImmutableBiMap.Builder<String, String> attributeMapBuilder = ImmutableBiMap.builder();

			PRThread thread = ThreadContainer.get();
			PublicAPI tools = thread.getPublicAPI();
			// Called before any rule set change, so this configuration is loaded with the
			// requestor's current rule set list.
			IHConfig baseConfig = (IHConfig) LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_decisionengine_interactionhistory", //$NON-NLS-1$
			        "pzGetIHConfigurationObject--(PublicAPI,ClipboardPage)", //$NON-NLS-1$
			        new Object[] { tools, null });

			Map<String, String> attributeMapping = new LinkedHashMap<>();
			Set<String> measurements = new HashSet<>();
			for (String measurement : baseConfig.getMeasurements()) {
				measurements.add(measurement);
			}

			getAppAttributeMapping(tools, baseConfig, attributeMapping);

			RulesetList originalRuleSets = ((IAuthorization) tools.getAuthorizationHandle()).getRuleSets();
			Set<IHTransform> ihTransforms = this.getTransformsWithCustomizations(tools);
			for (IHTransform ihTransform : ihTransforms) {
				// Transforms whose own rule set is already present, ignoring version, are not
				// loaded separately.
				if (!originalRuleSets.containsIgnoreVersion(ihTransform.getRuleSetName())) {
					// Collects each missing, non-null dependency rule set once, then the branch
					// origin if it is also missing. Example: dependencies {A, B, null} with only A
					// present and branch origin B give the list [B].
					List<String> tempRuleSetsToAuthorize = new ArrayList<>();
					Set<String> ruleSetDependencies = ihTransform.getAllRuleSetNames();
					for (String ruleSetDependency : ruleSetDependencies) {
						if (ruleSetDependency != null && !originalRuleSets.containsIgnoreVersion(ruleSetDependency)
						        && !tempRuleSetsToAuthorize.contains(ruleSetDependency)) {
							tempRuleSetsToAuthorize.add(ruleSetDependency);
						}
					}
					if (ihTransform.getBranchOrigin() != null
					        && !originalRuleSets.containsIgnoreVersion(ihTransform.getBranchOrigin())
					        && !tempRuleSetsToAuthorize.contains(ihTransform.getBranchOrigin())) {
						tempRuleSetsToAuthorize.add(ihTransform.getBranchOrigin());
					}
					((IAuthorization) thread.getAuthorization()).alterRuleSetList((short) 1, tempRuleSetsToAuthorize);
					// The alterRuleSetList call with code 1 just before this try is always paired
					// with the finally call using code 2 and the same list, whether or not loading
					// succeeds. Any Throwable, errors included, is logged and that transform is
					// skipped so the others still load. Mapping entries added before a failure
					// stay in attributeMapping.
					try {
						IHConfig customConfig = (IHConfig) LibrarySupport.resolveAndInvokeFunctionViaReflection(
						        "pega_decisionengine_interactionhistory", //$NON-NLS-1$
						        "pzGetIHConfigurationObject--(PublicAPI,ClipboardPage)", //$NON-NLS-1$
						        new Object[] { tools, null });

						getAppAttributeMapping(tools, customConfig, attributeMapping);
						for (String measurement : customConfig.getMeasurements()) {
							measurements.add(measurement);
						}

					} catch (Throwable e) {
						LOGGER.warn("Unable to load app attributes from IH config [{}]", ihTransform.toString(), e); //$NON-NLS-1$
					} finally {
						((IAuthorization) thread.getAuthorization()).alterRuleSetList((short) 2, tempRuleSetsToAuthorize);
					}
				}
			}
			// Keys keep the position of their first insertion, because overwriting a LinkedHashMap
			// key does not move it.
			for (Map.Entry<String, String> entry : attributeMapping.entrySet()) {
				attributeMapBuilder.put(entry.getKey(), entry.getValue());
			}
			// measurements is a HashSet, so the array order is unspecified.
			return new AppAttributeMappingImpl(attributeMapBuilder.build(), measurements.toArray(new String[0]));

		} catch (DatabaseException e) {
			throw new PRPCConfigException(e);
		}
	}

	/**
	 * Adds entries for the config's dimension and fact properties to the caller's
	 * attributeMapping, overwriting keys that are already present. Each dimension key is resolved
	 * to its class through getDimensionClasses. Properties with no database column are logged and
	 * left out, so a config with no mapped columns adds nothing.
	 */
	private void getAppAttributeMapping(PublicAPI tools, IHConfig config, Map<String, String> attributeMapping)
	        throws DatabaseException {
		for (Map.Entry<String, Set<String>> dimension : config.getDimensionProperties().entrySet()) {

			String dimensionClass = config.getDimensionClasses().get(dimension.getKey());

			for (String property : dimension.getValue()) {

				String columnName = tools.getDatabase().getColumnForProperty(dimensionClass, property);

				if (null != columnName) {
					attributeMapping.put(property, columnName);
				} else {
					LOGGER.warn("Column not configured for IH dimension class [{}], property [{}] - Ignoring property", //$NON-NLS-1$
					        dimensionClass, property);
				}
			}
		}

		String factClass = config.getFactClass();

		for (String property : config.getFactProperties()) {

			String columnName = tools.getDatabase().getColumnForProperty(factClass, property);

			if (null != columnName) {
				attributeMapping.put(property, columnName);
			} else {
				LOGGER.warn("Column not configured for IH fact class [{}], property [{}] - Ignoring property", factClass, //$NON-NLS-1$
				        property);
			}
		}
	}

	/**
	 * Walks the configurations like getSystemAppAttributeMapping but keeps only measurements. The
	 * LinkedHashSet lists base measurements first, then each new name from the customizations
	 * once, in transform iteration order. That order comes from a HashSet and is unspecified.
	 * Listing failures surface as PRPCConfigException from getTransformsWithCustomizations.
	 */
	@Override
	public ImmutableSet<String> getSystemMeasurements() throws PRPCConfigException {

		PRThread thread = ThreadContainer.get();
		PublicAPI tools = thread.getPublicAPI();
		IHConfig baseConfig = (IHConfig) LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_decisionengine_interactionhistory", //$NON-NLS-1$
		        "pzGetIHConfigurationObject--(PublicAPI,ClipboardPage)", //$NON-NLS-1$
		        new Object[] { tools, null });

		RulesetList originalRuleSets = ((IAuthorization) tools.getAuthorizationHandle()).getRuleSets();
		Set<String> measurements = new LinkedHashSet<>();
		for (String measurement : baseConfig.getMeasurements()) {
			measurements.add(measurement);
		}
		Set<IHTransform> ihTransforms = this.getTransformsWithCustomizations(tools);
		for (IHTransform ihTransform : ihTransforms) {
			if (!originalRuleSets.containsIgnoreVersion(ihTransform.getRuleSetName())) {
				List<String> tempRuleSetsToAuthorize = new ArrayList<>();
				Set<String> ruleSetDependencies = ihTransform.getAllRuleSetNames();
				for (String ruleSetDependency : ruleSetDependencies) {
					if (ruleSetDependency != null && !originalRuleSets.containsIgnoreVersion(ruleSetDependency)
					        && !tempRuleSetsToAuthorize.contains(ruleSetDependency)) {
						tempRuleSetsToAuthorize.add(ruleSetDependency);
					}
				}
				if (ihTransform.getBranchOrigin() != null
				        && !originalRuleSets.containsIgnoreVersion(ihTransform.getBranchOrigin())
				        && !tempRuleSetsToAuthorize.contains(ihTransform.getBranchOrigin())) {
					tempRuleSetsToAuthorize.add(ihTransform.getBranchOrigin());
				}
				((IAuthorization) thread.getAuthorization()).alterRuleSetList((short) 1, tempRuleSetsToAuthorize);
				// Same pairing as in the mapping method: the finally call with code 2 follows the
				// code 1 call whatever the outcome.
				try {
					IHConfig customConfig = (IHConfig) LibrarySupport.resolveAndInvokeFunctionViaReflection(
					        "pega_decisionengine_interactionhistory", //$NON-NLS-1$
					        "pzGetIHConfigurationObject--(PublicAPI,ClipboardPage)", //$NON-NLS-1$
					        new Object[] { tools, null });

					for (String measurement : customConfig.getMeasurements()) {
						measurements.add(measurement);
					}
				} catch (Throwable e) {
					LOGGER.warn("Unable to load measurements from IH config [{}]", ihTransform.toString(), e); //$NON-NLS-1$
				} finally {
					((IAuthorization) thread.getAuthorization()).alterRuleSetList((short) 2, tempRuleSetsToAuthorize);
				}
			}
		}
		return ImmutableSet.copyOf(measurements);
	}

	/**
	 * Lists every Rule-Obj-Model record of class Data-Decision-IH-Configuration, with no rule set
	 * filter, and sets branch origins on them. It returns only those named
	 * pyInteractionHistoryConfiguration, ignoring case, with their dependencies wired. Listing
	 * failures become PRPCConfigException.
	 */
	private Set<IHTransform> getTransformsWithCustomizations(PublicAPI tools) throws PRPCConfigException {
		final ClipboardPage newBrowsePage = tools.createPage("Code-Pega-List", "");
		newBrowsePage.putString("pyObjClass", "Rule-Obj-Model");

		// We are a browse so we want all records
		newBrowsePage.putString("pyMaxRecords", "0");
		ClipboardPage newConditions = newBrowsePage.getProperty("pyCondition").getPageValue(-1);
		newConditions.putString("pyConditionFieldName", "pyClassName");
		newConditions.putString("pyConditionOperation", ListCondition.Operator.EQUALS.toString());
		newConditions.putString("pyConditionValue1", "Data-Decision-IH-Configuration");
		Set<IHTransform> allIhTransforms = new HashSet<>();
		do {
			try {
				tools.getDatabase().list(newBrowsePage, false);
			} catch (DatabaseException e) {
				throw new PRPCConfigException(e);
			}
			ClipboardProperty results = newBrowsePage.getProperty("pxResults");

			for (ClipboardProperty cp : results) {
				ClipboardPage dataSetCp = cp.getPageValue();
				String transformName = dataSetCp.getString("pyRuleName");
				String ruleSetName = dataSetCp.getString("pyRuleSet");
				Date updateTime = dataSetCp.getDate("pxUpdateDateTime");
				String ruleSetVersion = dataSetCp.getString("pyRuleSetVersion");
				IHTransform transform = new IHTransform(this, transformName, ruleSetName, ruleSetVersion, updateTime,
				        dataSetCp);
				// HashSet.add keeps the existing element when an equal one is present, so removing
				// and re-adding lets the later record replace it. With equal records R1 then R2,
				// the set ends holding R2.
				if (!allIhTransforms.add(transform)) {
					allIhTransforms.remove(transform);
					allIhTransforms.add(transform);
				}
			}
		} while (newBrowsePage.getBoolean("pxMore"));

		// Origins are set on the full set before filtering, so dependency objects taken from it
		// carry their origins as well.
		checkForBranches(tools, allIhTransforms);

		StringBuilder traceLog = new StringBuilder("Found pyInteractionHistoryConfiguration in rulesets:"); //$NON-NLS-1$

		Set<IHTransform> topLevelTransforms = new HashSet<>();
		for (IHTransform ihTransform : allIhTransforms) {
			if (ihTransform.getTransformName().equalsIgnoreCase("pyInteractionHistoryConfiguration")) { //$NON-NLS-1$
				traceLog.append(String.format(" [%s %s]", ihTransform.getRuleSetName(), ihTransform.getRuleSetVersion())); //$NON-NLS-1$
				// Dependencies are added to the transform objects in place, so the returned
				// top-level transforms carry their whole dependency graph.
				addTransformDependencies(ihTransform, allIhTransforms, 0);
				topLevelTransforms.add(ihTransform);
			}
		}

		LOGGER.trace(traceLog.toString());
		return topLevelTransforms;
	}

	/**
	 * Adds to ihTransform's dependencies every transform whose name equals a referenced
	 * Rule-Obj-Model rule name, matched case-sensitively, so a name defined in several rule sets
	 * adds each copy. It then recurses into all dependencies. Starting from level 0, levels up to
	 * 19 recurse and level 20 only collects its own references, which bounds the walk when
	 * references form a cycle.
	 */
	private void addTransformDependencies(IHTransform ihTransform, Set<IHTransform> allIhTransforms, int level) {
		ClipboardProperty ruleReferences = ihTransform.getClipboardPage().getProperty("pxRuleReferences");
		for (ClipboardProperty depProp : ruleReferences) {
			ClipboardPage ruleReference = depProp.getPageValue();
			String objClass = ruleReference.getString("pxRuleObjClass");
			if (objClass == null || !objClass.equalsIgnoreCase("Rule-Obj-Model")) {
				continue;
			}
			String pyRuleName = ruleReference.getString("pyRuleName");
			for (IHTransform referencedTransform : allIhTransforms) {
				if (referencedTransform.getTransformName().equals(pyRuleName)) {
					ihTransform.getDependencies().add(referencedTransform);
				}
			}
		}
		if (level < 20) {
			for (IHTransform depdendency : ihTransform.getDependencies()) {
				addTransformDependencies(depdendency, allIhTransforms, level + 1);
			}
		}
	}

	/**
	 * Lists every rule set of type BRANCH. For each, it gives pyBranchOrigin to the first
	 * transform, in set iteration order, whose rule set name equals the branch's pyRuleName
	 * exactly. Transforms that match no branch keep whatever origin they already had.
	 */
	private void checkForBranches(PublicAPI tools, Set<IHTransform> ihTransforms) throws PRPCConfigException {
		final ClipboardPage newBrowsePage = tools.createPage("Code-Pega-List", "");
		newBrowsePage.putString("pyObjClass", "Rule-RuleSet-Name");

		// We are a browse so we want all records
		newBrowsePage.putString("pyMaxRecords", "0");
		ClipboardPage newConditions = newBrowsePage.getProperty("pyCondition").getPageValue(-1);
		newConditions.putString("pyConditionFieldName", "pyRuleSetType");
		newConditions.putString("pyConditionOperation", ListCondition.Operator.EQUALS.toString());
		newConditions.putString("pyConditionValue1", "BRANCH");
		do {
			try {
				tools.getDatabase().list(newBrowsePage, false);
			} catch (DatabaseException e) {
				throw new PRPCConfigException(e);
			}
			ClipboardProperty results = newBrowsePage.getProperty("pxResults");

			for (ClipboardProperty cp : results) {
				ClipboardPage dataSetCp = cp.getPageValue();
				String name = dataSetCp.getString("pyRuleName");
				for (IHTransform ihTransform : ihTransforms) {
					if (ihTransform.getRuleSetName().equals(name)) {
						ihTransform.setBranchOrigin(dataSetCp.getString("pyBranchOrigin"));
						break;
					}
				}
			}
		} while (newBrowsePage.getBoolean("pxMore"));

	}

	/**
	 * Gives code in this package read access to the class logger.
	 */
	static Logger access$000() {
		return LOGGER;
	}

	/**
	 * Loads the attribute mapping of an access group for the cache: the mapping of the interaction
	 * history configuration the requestor of the given tools sees, on the requestor's thread.
	 */
	private class CachedAppAttributeMapping implements Callable<AppAttributeMapping> {

		private final PublicAPI tools;

		CachedAppAttributeMapping(PublicAPI tools) {
			this.tools = tools;
		}

		/**
		 * tools is used only for the debug line. The mapping itself comes from
		 * getSystemAppAttributeMapping, which reads ThreadContainer on the thread running the
		 * load, and Cache.get runs the load on the calling thread.
		 */
		@Override
		public AppAttributeMapping call() throws PRPCConfigException {
			LOGGER.debug("Loading the VBD attribute mapping of requestor [{}]", tools.getRequestor() == null ? null : tools.getRequestor().getId()); //$NON-NLS-1$
			return getSystemAppAttributeMapping();
		}
	}

	/**
	 * The ResultListener interface defines a single method to handle the ClipboardPages that contain the DataSet
	 * Metadata.
	 */
	interface ResultListener {
		/**
		 * Called for each DataSet ClipboardPage found by the query
		 *
		 * @param dataSetCp
		 *            ClipboardPage with DataSet values
		 */
		void addClipboardPage(ClipboardPage dataSetCp);
	}
}
