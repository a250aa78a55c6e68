/*
 * Answers whether an ABAC property-read policy (Rule-Access-Policy) secures a property, and what
 * masking options apply to it, by caching query results per tenant, class and action. A per-tenant
 * preload records which classes have PropRead policies. Each lookup then climbs the class ancestry
 * to the class that owns the policy and loads that class's resolved policies from the database on
 * a cache miss. A separate, unresolved map of property names per class and action is filled in
 * bulk for isPropertySecuredInSystem. Rule change notifications drop or reload entries for the
 * changed class and its descendants before the inherited handler runs, and clearCache empties the
 * local maps and then the inherited ones.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IPropertyReadPolicyCache;
import com.lanritec.belvarex.session.external.authorization.SecurityAccessPolicyInfo;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class PropertyReadPolicyCacheImpl extends SecurityPolicyCacheBase implements IPropertyReadPolicyCache {

	private static final String VERSION = ModuleVersion.register("$Id: PropertyReadPolicyCacheImpl.java $");

	private static final LogHelper oLog = new LogHelper(PropertyReadPolicyCacheImpl.class);

	/**
	 * Maps a ruleset-qualified class/action key to one merged map from property name to that
	 * property's secured-property page, built by addClassActionPolicyToCache under the same key
	 * that classActionPolicyCache uses.
	 */
	private ConcurrentHashMap               classActionPropertyCache   = new ConcurrentHashMap();

	/**
	 * Maps an upper-cased "tenant:class:action" key to the set of property names that policies on
	 * exactly that class secure, without rule resolution; values are replaced, never changed in
	 * place.
	 */
	private ConcurrentHashMap               securedPropertyInfoCacheNonResolved     = new ConcurrentHashMap();

	/**
	 * Tenants whose loadSecuredPropertiesInSystem query succeeded; isPropertySecuredInSystem
	 * reloads for any tenant missing here, and clearCache empties it.
	 */
	protected Set<String> securedPropertyInfoPreloadedTenants = new HashSet<String>();

	/**
	 * Runs one query for the distinct class names that have a PropRead Rule-Access-Policy and
	 * records a "tenant:class:action" key for each in mClassesWithPoliciesSet, which
	 * getNearestAncestorClassWithPolicy consults when walking ancestors. The lookup methods call
	 * it lazily the first time a tenant is seen.
	 */
	@Override
	public void preLoad(PRThread prThread) {

		try {
			ClipboardPage tempPage = prThread.createPage("Code-Pega-List", "TempPage");
			tempPage.putString("pyMaxRecords", "0");

			// The policy class and action reach the SQL as prepared values 1 and 2, set on the
			// temp page below, rather than being concatenated into the statement.
			StringBuilder sqlBuf = new StringBuilder();

			sqlBuf.append("select distinct ");

			sqlBuf.append("pyClassName as \"pyClassName\",");
			sqlBuf.append("pyActionName as \"pyActionName\"");

			sqlBuf.append(" from ");
			sqlBuf.append("{CLASS:Rule-Access-Policy}");

			sqlBuf.append(" where pxobjclass =");
			sqlBuf.append("{TempPage.pyPreparedValues(1)}");

			sqlBuf.append(" AND ");
			sqlBuf.append(" pyActionName = ");
			sqlBuf.append("{TempPage.pyPreparedValues(2)}");

			tempPage.putString(".pyPreparedValues(1)", "Rule-Access-Policy");
			tempPage.putString(".pyPreparedValues(2)", "PropRead");

			ClipboardPage mappingPage;

			mappingPage = prThread.createPage("Embed-ReportMapping", "");
			mappingPage.putString(".pyClassName", "Rule-Access-Policy");
			mappingPage.putString(".pyPropertyName", "pyClassName");
			tempPage.getProperty(".pyMapping").add(mappingPage);

			mappingPage.putString(".pyPropertyName", "pyActionName");
			tempPage.getProperty(".pyMapping").add(mappingPage);

			prThread.getDatabase().executeRDB(sqlBuf.toString(), tempPage);

			Iterator iter = tempPage.getProperty("pxResults").iterator();

			ClipboardPage policyPage = null;
			// Every key from this pass is scoped to the calling thread's tenant, so each tenant
			// needs its own preload.
			String tenantId                         = SecurityCacheUtils.getTenantIdFromThread((IPRThread)prThread);

			while (iter.hasNext()) {
				policyPage = ((ClipboardProperty) iter.next()).getPageValue();
				String className = policyPage.getString(".pyClassName");
				String action    = policyPage.getString(".pyActionName");
				// Example: tenant "t1", class "Data-Emp", action "PropRead" gives
				// "T1:DATA-EMP:PROPREAD"; the upper-casing makes later contains checks
				// case-insensitive on all three parts.
				String key       = (tenantId + ":" +  className + ":" + action).toUpperCase();

                synchronized(mClassesWithPoliciesSet) {
                    mClassesWithPoliciesSet.add(key);
                }
			}

			// The tenant is marked only after every row is recorded; if the query throws, the
			// tenant stays unmarked and the next lookup calls preLoad again.
			synchronized(mPreloadedTenants) {
				mPreloadedTenants.add(tenantId);
			}
		} catch (DatabaseException dbException) {
			// A database failure clears the local maps and, through clearCache, the inherited
			// caches, so no partial state survives.
			oLog.error("Caught db exception while loading ABAC (Rule-Access-Policy) policies during preload, message : " + dbException.getMessage());
			oLog.error("Exception occured while looking for policies , So clearing cache");
			clearCache((IPRThread)prThread);
		} catch (Exception ex) {
			// Any other failure is only logged; the tenant stays unmarked, so the preload is
			// retried on the next call.
			oLog.error("Caught exception while loading ABAC (Rule-Access-Policy) policies during preload, message : " + ex.getMessage());
		}
	}

	/**
	 * Returns the resolved policy list for the class that owns the policy (the class itself or an
	 * ancestor), or null when no class qualifies, when the key is recorded as having no policies,
	 * or when the database load fails.
	 */
	@Override
	public List<SecurityAccessPolicyInfo> getClassActionPolicies(String aClassName , String aAction, PublicAPI aTools) {

		String tenantId = SecurityCacheUtils.getTenantIdFromThread((IPRThread)aTools.getThread());

		// The preload must come first because getNearestAncestorClassWithPolicy reads the class
		// keys it records.
		if (!mPreloadedTenants.contains(tenantId)) {
			preLoad(aTools.getThread());
		}

		String className = aClassName;

		// Step 1: Check if the given class has any ABAC policies
		className = getNearestAncestorClassWithPolicy(className, aAction, aTools);
		if (className == null) {
			return null;
		}

		List<SecurityAccessPolicyInfo> policyListWithSecuredProperties = null;

		PRThread prThread = aTools.getThread();
			
		// The key is built from the resolved owning class, not from aClassName, so descendants
		// that resolve to the same class share one cache entry.
		String ruleSetContextQualifiedKey = SecurityCacheUtils.getClassActionPolicyKeyWithRulesSetListHashAsSuffix(className,
																															aAction, prThread);

		// Step 2:Validate if cache has top most ancestor class has policy information
		if (classActionPolicyCache.containsKey(ruleSetContextQualifiedKey)) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Policies found for the class "+ className + " " + aAction);
			}
			policyListWithSecuredProperties  = (List<SecurityAccessPolicyInfo>) classActionPolicyCache.get(ruleSetContextQualifiedKey);
		} else if (!this.mClassesWithNoPoliciesSet.contains(ruleSetContextQualifiedKey)) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Policies not found for the class " + className + " " + aAction +". So retreiving from Database");
			}

			policyListWithSecuredProperties = getClassActionPoliciesFromDB(className, aAction, aTools);
			
			// A failed load is not cached, so the next call queries again.
			if (policyListWithSecuredProperties == null) {
				return null;
			}

			addClassActionPolicyToCache(ruleSetContextQualifiedKey, policyListWithSecuredProperties);
		}
		return policyListWithSecuredProperties;
	}

	/**
	 * Returns true only when the property name appears among the merged secured properties of the
	 * owning class for this action; null arguments, a class with no qualifying owner, or a failed
	 * load all give false.
	 */
	@Override
	public boolean isPropertySecured(
		String aClassName,
		String aPropertyName,
		String aAction,
		PublicAPI aTools) {
		if (aClassName == null || aPropertyName == null ||aAction == null) {
			return false;
		}

		boolean result = false;
		String propertyName = aPropertyName;
		String tenantId     = SecurityCacheUtils.getTenantIdFromThread((IPRThread)aTools.getThread());
		// Example: "Salary" becomes ".Salary" while ".Salary" is kept, so both forms look up the
		// same map key.
		propertyName = propertyName.startsWith(".") ? propertyName : "."+propertyName;

		if (!mPreloadedTenants.contains(tenantId)) {
			preLoad(aTools.getThread());
		}
		String className = aClassName;

		// Step 1: Check if the given class has any ABAC policies
		className = getNearestAncestorClassWithPolicy(className, aAction, aTools);
		if (className == null) {
			return false;
		}

		String ruleSetContextQualifiedKey = SecurityCacheUtils.getClassActionPolicyKeyWithRulesSetListHashAsSuffix(className, aAction, aTools.getThread());

		// Step 2: Validate if cache has top most ancestor class has policy information
		if (classActionPropertyCache.containsKey(ruleSetContextQualifiedKey)) {
			Map<String, ClipboardPage> mapSecuredPropsForClass   = (Map<String,ClipboardPage>)classActionPropertyCache.get(ruleSetContextQualifiedKey);
				
			if (mapSecuredPropsForClass != null && mapSecuredPropsForClass.keySet() != null) {
				result = mapSecuredPropsForClass.keySet().contains(propertyName);
				if (oLog.isDebugEnabled()) {
					oLog.debug("isPropertySecured returned  " + result + " for " + className + " " + aAction + " " + propertyName );
				}
			}
		} else if (!this.mClassesWithNoPoliciesSet.contains(ruleSetContextQualifiedKey)) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Policy information not found in cache for the property " + className + " " + aAction + " " + propertyName + ". So retreiving from Database");
			}
			
			// On a miss the class's policies are loaded, cached, then read back from the property
			// cache so the answer comes from the same merged map later calls will use.
			List<SecurityAccessPolicyInfo> policyListWithSecuredProperties = getClassActionPoliciesFromDB(className, aAction, aTools);
			if (policyListWithSecuredProperties != null) {
				// Step 4: Add the retrieved data to cache
				addClassActionPolicyToCache(ruleSetContextQualifiedKey, policyListWithSecuredProperties);
	
				// Step 5: Check if the secured properties cache has info relating to the property
				Map<String, ClipboardPage> mapSecuredPropsForClass              = (Map<String, ClipboardPage>)classActionPropertyCache.get(ruleSetContextQualifiedKey);
				if (mapSecuredPropsForClass != null && mapSecuredPropsForClass.keySet() != null) {
					result = mapSecuredPropsForClass.keySet().contains(propertyName);
					if (oLog.isDebugEnabled()) {
						oLog.debug("isPropertySecured returned  " + result + " for " + className + " " + aAction + " " + propertyName );
					}
				}
			} else {
				// Nothing is cached after a failed query, so a later call retries the load.
			}				
		}
			
		return result;
	}

	/**
	 * Merges the secured-property maps of all policies in the list into one map and stores it,
	 * together with the list itself, under the same key.
	 */
	private void addClassActionPolicyToCache(String key, List<SecurityAccessPolicyInfo> policyListWithSecuredProperties) {
		Map<String, ClipboardPage> mapSecuredProperties = new HashMap<String, ClipboardPage>();

		for (SecurityAccessPolicyInfo policy : policyListWithSecuredProperties) {
			Map<String, ClipboardPage> mapCurrSecuredProperties = policy.getSecuredProperties();
			if (mapCurrSecuredProperties != null) {
				// putAll lets a later policy's page replace an earlier one for the same property
				// name, so for a name secured by two policies the masking options come from the
				// last one in list order.
				mapSecuredProperties.putAll(mapCurrSecuredProperties);
			}
		}
		// Add to cache
		classActionPropertyCache.put(key, mapSecuredProperties);
		classActionPolicyCache.put(key, policyListWithSecuredProperties);

	}

	/**
	 * Queries every Rule-Access-Policy row for the action, resolved against className, and turns
	 * each into a SecurityAccessPolicyInfo carrying its class, condition, purpose and a map from
	 * property name to secured-property page.
	 */
	private List<SecurityAccessPolicyInfo> getClassActionPoliciesFromDB(String className , String aAction, PublicAPI aTools) {

		PRThread prThread = aTools.getThread();

		// The page is named "PoliciesList" because the SQL placeholders below refer to it by that
		// name; it is removed in the finally block whatever the outcome.
		ClipboardPage pgContentPage = aTools.createPage("Code-Pega-List", "PoliciesList");

		// These flags ask the list query to resolve rules against className with production
		// rulesets, so the result can include policies defined on ancestors of the class.
		pgContentPage.putString(".pyUseProductionRuleSets", "True");
		pgContentPage.putString(".pyRuleResolveResults", "True");
		pgContentPage.putString(".pyResolveOnClass", className);
		pgContentPage.putString(".pyMaxRecords", "0");
		pgContentPage.putString(".pyObjClass", "Rule-Access-Policy");

		StringBuilder sqlBuf = new StringBuilder();

		sqlBuf.append("select * ");

		sqlBuf.append(" from ");
		sqlBuf.append("{CLASS:Rule-Access-Policy}");
		sqlBuf.append(" where pyActionName = ");
		sqlBuf.append("{PoliciesList.pyPreparedValues(1)}");

		// Exclude rulesets whose name contains '@'
		sqlBuf.append(" AND ");
		sqlBuf.append("pyRuleSet NOT LIKE ");
		sqlBuf.append("{PoliciesList.pyPreparedValues(2)}");

		pgContentPage.putString(".pyPreparedValues(1)", aAction);
		pgContentPage.putString(".pyPreparedValues(2)", "%@%");
		List<SecurityAccessPolicyInfo> policyListWithSecuredProperties = null;

		try {
			prThread.getDatabase().executeRDB(sqlBuf.toString(), pgContentPage);

			Iterator iter = pgContentPage.getProperty("pxResults").iterator();

			// The list is created only after executeRDB returns, so a failure inside the query
			// leaves it null and callers read null as "load failed".
			policyListWithSecuredProperties = new ArrayList<SecurityAccessPolicyInfo>();

			while (iter.hasNext()) {
				ClipboardPage policyPage = ((ClipboardProperty) iter.next()).getPageValue();

				String pyClassName       = policyPage.getString(".pyClassName");
				String policyConditionName = policyPage.getString(".pyPolicyCondition");
				String policyName       = policyPage.getString(".pyPurpose");

				SecurityAccessPolicyInfo newPolicyInfo = new SecurityAccessPolicyInfo();
				newPolicyInfo.setClassName(pyClassName);
				newPolicyInfo.setPolicyConditionName(policyConditionName);
				newPolicyInfo.setPolicyName(policyName);

				ClipboardProperty pySecuredProperties      = policyPage.getProperty(".pySecuredProperties");
				Iterator          propItr                  = pySecuredProperties.iterator();
				ClipboardPage     cpSecuredProperty        = null;

				// Each entry of the page list pySecuredProperties becomes one map entry keyed by
				// its pyPropertyName; a repeated name keeps the last page.
				while (propItr.hasNext()) {
					cpSecuredProperty = ((ClipboardProperty) propItr.next()).getPageValue();
					String name       = cpSecuredProperty.getString(".pyPropertyName");
					newPolicyInfo.addSecuredProperty(name, cpSecuredProperty);
				}
				policyListWithSecuredProperties.add(newPolicyInfo);
			}
		} catch(DatabaseException ex) {
			oLog.error("exception occured while fetching security policies", ex);
			return policyListWithSecuredProperties;
		} finally {
			// Removing the temporary page keeps it from lingering on the thread's clipboard after
			// each call.
			pgContentPage.removeFromClipboard();
		}
		return policyListWithSecuredProperties;
	}

	/**
	 * Strips from ancestor policies any property already secured nearer to aClassName. The class's
	 * own policies are seen first, then ancestors in the order getAncestorIter yields them.
	 * Example: if aClassName secures .X and an ancestor secures .X and .Y, the ancestor keeps only
	 * .Y.
	 */
	private void removeDuplicatesFromAncestors(String aClassName, List<SecurityAccessPolicyInfo> policyListWithSecuredProperties, PublicAPI aTools) {
		Set<String> propertiesVisited = new HashSet<String>();

		for (SecurityAccessPolicyInfo policyCondition : policyListWithSecuredProperties) {
			if (policyCondition.getClassName().equalsIgnoreCase(aClassName)) {
				Set<String> propertiesList = policyCondition.getSecuredProperties().keySet();
				if (propertiesList != null) {
					propertiesVisited.addAll(propertiesList);
				}
			}
		}

		// A missing class definition is reported as a runtime exception instead of returning
		// quietly.
		ClassDefinition classDef = aTools.getDatabase().getClassDef(aClassName);
		if (classDef == null) {
			throw new PRRuntimeException("Class definition not found for class name :" + aClassName);
		}

		Iterator classIterator = classDef.getAncestorIter();
		while (classIterator.hasNext()) {
			String ancestorClassName = classIterator.next().toString();
			for (SecurityAccessPolicyInfo policyCondition : policyListWithSecuredProperties) {
				if (policyCondition.getClassName().equalsIgnoreCase(ancestorClassName)) {
					Map<String, ClipboardPage> ancestorSecuredProperties = policyCondition.getSecuredProperties();
					Set<String> securedPropertiesList = ancestorSecuredProperties.keySet();

					if (securedPropertiesList != null) {
						for (String propName : securedPropertiesList) {
							// Removal goes through the key set view, so it edits the policy's own
							// secured-property map in place.
							if (propertiesVisited.contains(propName)) {
								ancestorSecuredProperties.remove(propName);
                            } else {
								propertiesVisited.add(propName);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Picks the class whose cached policies apply to className. It returns null when ABAC is off
	 * for the class, unless the class name starts with "Index-". It returns className when the
	 * class has policies itself. Otherwise it walks the ancestors until one has a PropRead-style
	 * key in mClassesWithPoliciesSet, and returns null when none does.
	 */
	@Override
	public String getNearestAncestorClassWithPolicy(String className, String aAction, PublicAPI aTools) {

		if (!aTools.getAuthorizationHandle().getABACSecurityPolicyEngine().isABACEnabledForClass(aTools, className)
			&& !className.startsWith("Index-")) {
			return null;
		}

		// A class with its own policies is its own owner, so no ancestry walk or class definition
		// lookup is needed.
		if (doesClassHavePolicies(className, aAction, aTools)) {
		  return className;
		}

		// The class definition is needed for the ancestor walk, so a missing one fails loudly.
		ClassDefinition classDef = aTools.getDatabase().getClassDef(className);
		if (classDef == null) {
			throw new PRRuntimeException("Class definition not found for class name :" + className);
		}

		Iterator classIterator = classDef.getAncestorIter();
		while (classIterator.hasNext()) {

			String ancestorClassName = classIterator.next().toString();

			// Always skip @baseclass
			if ("@baseclass".equalsIgnoreCase(ancestorClassName)) {
				continue;
			}

			// If we find any policy for any ancestor class we should compare the single inheritance ancestry list
			boolean doesMClassesWithPoliciesSethavePolicies =  mClassesWithPoliciesSet.contains(
																SecurityCacheUtils.getClassActionPolicyKey(ancestorClassName, aAction, aTools));

            // Once an ancestor with policies is found, the walk stops on this branch whichever
            // class is returned.
            if (doesMClassesWithPoliciesSethavePolicies) {

				ClassDefinition policyClass = aTools.getDatabase().getClassDef(ancestorClassName);
				Iterator policyAncestorClassIter = policyClass.getAncestorIter();
				// Takes the first entry of the policy class's own ancestry and, below, the entry
				// that follows it in className's ancestry; equal entries mean both share the same
				// single-inheritance chain at that point.
				String policyClassNextParent =  ((ClassDefinition) policyAncestorClassIter.next()).getName();

				ClassDefinition className1 = (ClassDefinition) classIterator.next();
				String classNextParent = className1.getName();

                // Example: class C with ancestry B, A, where B has policies; B's first ancestor is
                // A and C's next entry is A, so B is returned; if they differ, C is returned and
                // later loads resolve on C itself.
                if (policyClassNextParent.equals(classNextParent)) {
                    return ancestorClassName;
                } else {
                    return className;
                }
			}
		}

		return null;
	}

	/**
	 * Entries for the exact class and action go first, then entries of every descendant class,
	 * then the unresolved set is reloaded, and only then does the inherited handler run.
	 */
	@Override
	protected void handleNoteOrPulseChanges(String className, String action, boolean wasDelete, String key, IPRThread prThread) {
		removeMatchingClassActionPropertyCacheEntries(className, action, prThread.getPublicAPI());
		removeDependentClassActionPropertyCacheEntries(className, action, prThread.getPublicAPI());
		refreshSecuredPropertyInfoNonResolvedForClass(className, action, key, prThread.getPublicAPI());
		super.handleNoteOrPulseChanges(className, action, wasDelete, key, prThread);
	}

	/**
	 * Drops the unresolved property set for key and rebuilds it from the policies defined on
	 * exactly this class and action; if the query fails the key stays absent until
	 * loadSecuredPropertiesInSystem or addSecuredPropertyInfo adds it again.
	 */
	private void refreshSecuredPropertyInfoNonResolvedForClass(String aClassName, String aActionName, String key, PublicAPI aTools) {
		securedPropertyInfoCacheNonResolved.remove(key);

		ClipboardPage pgContentPage = aTools.createPage("Code-Pega-List", "PoliciesList");

		// Unlike getClassActionPoliciesFromDB, no pyResolveOnClass is set, so only rows whose
		// pyClassName equals aClassName are read.
		pgContentPage.putString(".pyUseProductionRuleSets", "True");	
		pgContentPage.putString(".pyMaxRecords", "0");
		pgContentPage.putString(".pyObjClass", "Rule-Access-Policy");

		StringBuilder sqlBuf = new StringBuilder();

		sqlBuf.append("select * ");

		sqlBuf.append(" from ");
		sqlBuf.append("{CLASS:Rule-Access-Policy}");
		sqlBuf.append(" where pyClassName = ");
		sqlBuf.append("{PoliciesList.pyPreparedValues(1)}");
		sqlBuf.append(" AND ");
		sqlBuf.append(" pyActionName = ");
		sqlBuf.append("{PoliciesList.pyPreparedValues(2)}");

		// Exclude rulesets whose name contains '@'
		sqlBuf.append(" AND ");
		sqlBuf.append("pyRuleSet NOT LIKE ");
		sqlBuf.append("{PoliciesList.pyPreparedValues(3)}");

		pgContentPage.putString(".pyPreparedValues(1)", aClassName);
		pgContentPage.putString(".pyPreparedValues(2)", aActionName);
		pgContentPage.putString(".pyPreparedValues(3)", "%@%");

		try {
			aTools.getDatabase().executeRDB(sqlBuf.toString(), pgContentPage);
			Iterator iter = pgContentPage.getProperty("pxResults").iterator();
			Set<String> securedProperties = new HashSet<String>();

			while (iter.hasNext()) {
				ClipboardPage policyPage = ((ClipboardProperty) iter.next()).getPageValue();

				ClipboardProperty pySecuredProperties = policyPage.getProperty(".pySecuredProperties");
				Iterator propItr = pySecuredProperties.iterator();
				ClipboardPage cpSecuredProperty = null;

				while (propItr.hasNext()) {
					cpSecuredProperty = ((ClipboardProperty) propItr.next()).getPageValue();
					String propertyName = cpSecuredProperty.getString(".pyPropertyName");
					securedProperties.add(propertyName);
				}
			}
			// The set is stored only after all rows are read, replacing any entry with a complete
			// set in one put.
			securedPropertyInfoCacheNonResolved.put(key, securedProperties);
		} catch (DatabaseException ex) {
			oLog.error("Exception while reloading secured properties", ex);
		} finally {
			pgContentPage.removeFromClipboard();
		}
	}

	/**
	 * Removes every property-cache entry whose key starts with "TENANT:CLASS:ACTION" for each
	 * preloaded tenant, including keys that extend that prefix after a ":".
	 */
	private void removeMatchingClassActionPropertyCacheEntries(String aClassName, String action, PublicAPI aTools) {
		// A sorted copy of the keys is taken so range queries work and removals from the
		// concurrent map do not disturb the walk.
		TreeSet<String> keySet = new TreeSet<String>(classActionPropertyCache.keySet());

		if (oLog.isDebugEnabled()) {
			oLog.debug("Removing cache entries for class with property policies className" + aClassName + " action  " + action);
		}

		if (keySet == null || keySet.isEmpty()) {
			return;
		}

		// The class and action are upper-cased here, and the tenant below, so the prefix has the
		// same case as the upper-cased keys.
		String classActionKey = (aClassName + ":" +  action).toUpperCase();
		char delimitterChar = ":".charAt(0);
		String key = null;
		String endKey = null;
		Set<String> matchingKeySubSet = null;
		// Entries exist only for tenants whose preload finished, so only those tenants' keys are
		// purged. A copy taken under the lock is walked, as a preload may add a tenant meanwhile.
		Set<String> tenants;
		synchronized(mPreloadedTenants) {
			tenants = new HashSet<String>(mPreloadedTenants);
		}
		for (String tenantId : tenants) {
			key = tenantId.toUpperCase() + ":" + classActionKey;
			// Example: prefix "T1:DATA-EMP:PROPREAD" gives end key "T1:DATA-EMP:PROPREAD;". Since
			// ';' follows ':' in character order, "T1:DATA-EMP:PROPREAD:abc" sorts inside the
			// inclusive range and is removed.
			endKey = key + (char) (delimitterChar + 1);
			matchingKeySubSet = keySet.subSet(key, true, endKey, true);

			for (String subSetKey : matchingKeySubSet) {
			  classActionPropertyCache.remove(subSetKey);
			}
		}
	}

	/**
	 * Applies the prefix removal to every descendant of the changed class, so lookups that
	 * resolved to a descendant are rebuilt from the database on their next use; a missing class
	 * definition throws.
	 */
	private void removeDependentClassActionPropertyCacheEntries(String parentClassName, String action, PublicAPI aTools) {
		ClassDefinition classDef = aTools.getDatabase().getClassDef(parentClassName);
		if (classDef == null) {
			throw new PRRuntimeException("Class definition not found for class name :" + parentClassName);
		}

		String className = null;
		// A null iterator is treated as having no descendants.
		Iterator descIterator = classDef.getDescendantIter();
		while (descIterator != null && descIterator.hasNext()) {
			ClassDefinition descClassDef = (ClassDefinition)descIterator.next();
			className = descClassDef.getName();

			if (oLog.isDebugEnabled()) {
				oLog.debug("Removing property polices for dependent class " + className + " action " + action);
			}
			removeMatchingClassActionPropertyCacheEntries(className, action, aTools);
		}
	}

	/**
	 * Clears the local maps and the secured-property tenant marks before the inherited caches, so
	 * every tenant reloads lazily on its next lookup.
	 */
	@Override
	public void clearCache(IPRThread prThread) {
		classActionPropertyCache.clear();
		securedPropertyInfoCacheNonResolved.clear();
		securedPropertyInfoPreloadedTenants.clear();
		super.clearCache(prThread);
	}

	/**
	 * Works like isPropertySecured but returns the secured-property page (the masking options)
	 * stored for the property, or null for blank arguments, no owning class, no entry, or a failed
	 * load.
	 */
	@Override
	public ClipboardPage getMaskingOptionsForProperty(
			String aClassName,
			String aPropertyName,
			String aAction,
			PublicAPI aTools) {
		if (StringUtils.isBlank(aClassName) || StringUtils.isBlank(aPropertyName) || StringUtils.isBlank(aAction)) {
			return null;
		}
		ClipboardPage maskingOptions = null;
		String propertyName = aPropertyName;
		String tenantId     = SecurityCacheUtils.getTenantIdFromThread((IPRThread)aTools.getThread());
		// Example: "Salary" becomes ".Salary" so it matches the same map key isPropertySecured
		// tests.
		propertyName = propertyName.startsWith(".") ? propertyName : "."+propertyName;

		if (!mPreloadedTenants.contains(tenantId)) {
			preLoad(aTools.getThread());
		}
		String className = aClassName;

		// Step 1: Check if the given class has any ABAC policies
		className = getNearestAncestorClassWithPolicy(className, aAction, aTools);
		if (className == null) {
			return null;
		}

		String ruleSetContextQualifiedKey = SecurityCacheUtils.getClassActionPolicyKeyWithRulesSetListHashAsSuffix(className, aAction, aTools.getThread());

		// Step 2: Validate if cache has top most ancestor class has policy information
		if (classActionPropertyCache.containsKey(ruleSetContextQualifiedKey)) {
			Map<String, ClipboardPage> mapSecuredPropsForClass   = (Map<String,ClipboardPage>)classActionPropertyCache.get(ruleSetContextQualifiedKey);

			if (mapSecuredPropsForClass != null) {
				maskingOptions = mapSecuredPropsForClass.get(propertyName);
				if (oLog.isDebugEnabled()) {
					oLog.debug("getMaskingOptionsForProperty returned  maskingOptions for: " + className + " " + aAction + " " + propertyName );
				}
			}
		} else if (!this.mClassesWithNoPoliciesSet.contains(ruleSetContextQualifiedKey)) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Policy information not found in cache for the property " + className + " " + aAction + " " + propertyName + ". So retreiving from Database");
			}

			// The same load-and-cache path as isPropertySecured, so either method can warm the
			// cache for the other.
			List<SecurityAccessPolicyInfo> policyListWithSecuredProperties = getClassActionPoliciesFromDB(className, aAction, aTools);
			if (policyListWithSecuredProperties != null) {
				// Step 4: Add the retrieved data to cache
				addClassActionPolicyToCache(ruleSetContextQualifiedKey, policyListWithSecuredProperties);

				// Step 5: Check if the secured properties cache has info relating to the property
				Map<String, ClipboardPage> mapSecuredPropsForClass = (Map<String, ClipboardPage>)classActionPropertyCache.get(ruleSetContextQualifiedKey);
				if (mapSecuredPropsForClass != null) {
					maskingOptions = mapSecuredPropsForClass.get(propertyName);
					if (oLog.isDebugEnabled()) {
						oLog.debug("getMaskingOptionsForProperty returned maskingOptions for: " + className + " " + aAction + " " + propertyName );
					}
				}
			} else
			{
				// Nothing is cached after a failed query, so a later call retries the load.
			}
		}
		return maskingOptions;
	}



	/**
	 * Merges property names into the unresolved set for key, ignoring a blank key and a null or
	 * empty set.
	 */
	@Override
	public void addSecuredPropertyInfo(String key, Set<String> propertiesList) {

		if (StringUtils.isBlank(key) || propertiesList == null || propertiesList.isEmpty()) {
			return;
		}

		// Updates are serialised and a new set is stored each time, so readers never see a set
		// that is being changed. The passed set is copied and not stored.
		synchronized(securedPropertyInfoCacheNonResolved) {
			Set<String> existingPropertiesList = (Set<String>)securedPropertyInfoCacheNonResolved.get(key);

			if (existingPropertiesList == null) {
				securedPropertyInfoCacheNonResolved.put(key, new HashSet<String>(propertiesList));
			} else {
				Set<String> mergedPropertiesList = new HashSet<String>(existingPropertiesList);
				mergedPropertiesList.addAll(propertiesList);
				securedPropertyInfoCacheNonResolved.put(key, mergedPropertiesList);
			}
		}
	}

	/**
	 * Update the list of secured property policy in system cache
	 */
	@Override
	public void loadSecuredPropertiesInSystem(IPRThread prThread) {

		// Loads the unresolved secured-property sets of every property action for the calling
		// tenant in one query. Rows sharing a class and action merge into one set.
		ClipboardPage pgContentPage = prThread.createPage("Code-Pega-List", "SecuredPropertyPoliciesList");

		pgContentPage.putString(".pyMaxRecords", "0");
		pgContentPage.putString(".pyObjClass","Rule-Access-Policy");

		StringBuilder sqlBuf = new StringBuilder();

		sqlBuf.append("select * ");

		sqlBuf.append(" from ");
		sqlBuf.append("{CLASS:Rule-Access-Policy}");
		sqlBuf.append(" where pyActionName LIKE ");
		sqlBuf.append("{SecuredPropertyPoliciesList.pyPreparedValues(1)}");

		// Exclude rulesets whose name contains '@'
		sqlBuf.append(" AND ");
		sqlBuf.append("pyRuleSet NOT LIKE ");
		sqlBuf.append("{SecuredPropertyPoliciesList.pyPreparedValues(2)}");

		// "Prop%" matches every action whose name begins with "Prop", such as PropRead, not only a
		// single action.
		pgContentPage.putString(".pyPreparedValues(1)", "Prop%");
		pgContentPage.putString(".pyPreparedValues(2)", "%@%");

		try {
			prThread.getDatabase().executeRDB(sqlBuf.toString(), pgContentPage);
			Iterator iter = pgContentPage.getProperty("pxResults").iterator();

			String key = null;
			while (iter.hasNext()) {
				ClipboardPage policyPage = ((ClipboardProperty) iter.next()).getPageValue();

				String pyClassName       = policyPage.getString(".pyClassName");
				String pyActionName      = policyPage.getString(".pyActionName");
				String tenantId                         = SecurityCacheUtils.getTenantIdFromThread(prThread);

				// Same upper-cased "tenant:class:action" form preLoad uses, so "t1", "Data-Emp",
				// "PropRead" gives "T1:DATA-EMP:PROPREAD".
				key = (tenantId + ":" +  pyClassName + ":" + pyActionName).toUpperCase();

				Set<String> securedPropertyList = new HashSet();

				ClipboardProperty pySecuredProperties      = policyPage.getProperty(".pySecuredProperties");
				Iterator          propItr                  = pySecuredProperties.iterator();
				ClipboardPage     cpSecuredProperty        = null;

				while (propItr.hasNext()) {
					cpSecuredProperty = ((ClipboardProperty) propItr.next()).getPageValue();
					String name       = cpSecuredProperty.getString(".pyPropertyName");
					securedPropertyList.add(name);
				}
				// Going through addSecuredPropertyInfo unions the names of several policies on the
				// same class and action instead of letting the last row overwrite the earlier
				// ones.
				addSecuredPropertyInfo(key, securedPropertyList);
			}
		} catch (DatabaseException ex) {
			oLog.error("Exception while loading secured properties", ex);
			return;
		}
		// The tenant is marked as loaded only when the query succeeds. After a failure the next
		// isPropertySecuredInSystem call retries the load.
		addToPreloadedTenantsForSecuredProperties(SecurityCacheUtils.getTenantIdFromThread(prThread));
	}

	/**
	 * Answers from the unresolved per-class sets: true when the owning class, or any of its
	 * ancestors, has a policy listing the property for this action. It uses isBlank checks and
	 * compares aPropertyName as given, without the leading-dot step of isPropertySecured.
	 */
	@Override
	public boolean isPropertySecuredInSystem(
		String aClassName,
		String aPropertyName,
		String aActionName,
		PublicAPI aTools) {

		if (StringUtils.isBlank(aClassName) || StringUtils.isBlank(aPropertyName) || StringUtils.isBlank(aActionName)) {
			return false;
		}

		// Resolution runs before the tenant load, so a class with no owning class returns false
		// without loading anything.
		String className = getNearestAncestorClassWithPolicy(aClassName, aActionName, aTools);

		if (StringUtils.isBlank(className)) {
			return false;
		}

		boolean result = false;
		String tenantId = SecurityCacheUtils.getTenantIdFromThread((IPRThread)aTools.getThread());

		// The bulk load runs once per tenant; it repeats after clearCache or after a failed query,
		// because only success marks the tenant.
		if (!securedPropertyInfoPreloadedTenants.contains(tenantId)) {
			loadSecuredPropertiesInSystem((IPRThread) aTools.getThread());
		}

		// Check to see if property is secured for class
		String key = SecurityCacheUtils.getClassActionPolicyKey(className, aActionName, aTools);;

		// The owning class is checked first; its ancestors are checked only if it does not list
		// the property.
		Set<String> securedProperties = (Set<String>)securedPropertyInfoCacheNonResolved.get(key);

		if (securedProperties != null && securedProperties.contains(aPropertyName)) {
			return true;
		}

		// If above fails we should go through the ancestor hierarchy
		// to test for a secured property policy
		ClassDefinition classDef = aTools.getDatabase().getClassDef(className);
		if (classDef == null) {
			throw new PRRuntimeException("Class definition not found for class name :" + className);
		}

		// A missing class definition throws before the walk; the first ancestor whose set lists
		// the property ends the search with true.
		Iterator classIterator = classDef.getAncestorIter();
		while (classIterator.hasNext()) {
			String ancestorClassName = classIterator.next().toString();
			key = SecurityCacheUtils.getClassActionPolicyKey(ancestorClassName, aActionName, aTools);;

		    securedProperties = (Set<String>)securedPropertyInfoCacheNonResolved.get(key);

		    if (securedProperties != null && securedProperties.contains(aPropertyName)) {
		    	return true;
		    }
		}
		return result;
	}

	/**
	 * The add is synchronized on the set itself, matching the lock other writers would take on
	 * this plain HashSet.
	 */
	@Override
	public void addToPreloadedTenantsForSecuredProperties(String tenantId) {
		synchronized(securedPropertyInfoPreloadedTenants) {
			securedPropertyInfoPreloadedTenants.add(tenantId);
		}
	}
}
