package com.lanritec.belvarex.session.internal.authorization.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.security.ABACSecurityPolicyEngine;
import com.lanritec.belvarex.pub.security.ISecuredPropertiesFiltersInfo;
import com.lanritec.belvarex.pub.security.ISecuredPropertiesInfo;
import com.lanritec.belvarex.pub.security.ISecuredPropertiesRAFInfo;
import com.lanritec.belvarex.pub.security.PropertySecurityInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.ISecurityPolicyCache;
import com.lanritec.belvarex.session.external.authorization.SecurityAccessPolicyBaseInfo;
import com.lanritec.belvarex.session.external.authorization.SecurityAccessPolicyInfo;
import com.lanritec.belvarex.session.internal.authorization.SecurityCacheProvider;
import com.lanritec.belvarex.session.internal.authorization.SecurityPolicyEngineUtils;
import com.lanritec.belvarex.session.internal.mgmt.Executable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the main policy engine to control the access permission/restrict them
 */

public class ABACSecurityPolicyEngineImpl implements ABACSecurityPolicyEngine {
	private static final LogHelper oLog = new LogHelper(ABACSecurityPolicyEngineImpl.class);

	private final String strEmpty = "";
	private final String VIRTUAL = "Virtual";

	private static ABACSecurityPolicyEngineImpl mABACSecurityPolicyEngineImpl = new ABACSecurityPolicyEngineImpl();

	private ISecurityPolicyCache secPolicyCache = PREngineProvider.getExec().getSecurityCacheProvider()
			.getRowLevelSecurityCache();

	public static ABACSecurityPolicyEngine getInstance() {
		return mABACSecurityPolicyEngineImpl;
	}

	@Override
	public boolean isABACEnabled() {
		return SecurityCacheProvider.isABACEnabled();

	}

	@Override
	public boolean isABACEnabledForClass(PublicAPI tools, String aClassName) {
		return isABACEnabledForClass(tools.getDatabase(), aClassName);
	}

	@Override
	public boolean isABACEnabledForClass(Database mDB, String aClassName) {
		return mDB.getClassDef("Work-").isAncestorOf(aClassName)
				|| (mDB.getClassDef("Data-").isAncestorOf(aClassName) && !mDB
						.getClassDef("Data-Rule-").isAncestorOf(aClassName))
				|| mDB.getClassDef("Assign-").isAncestorOf(aClassName);
	}

	@Override
	public boolean evaluateSecurityPolicy(String aClassName, String actionName, Object object, PublicAPI tools,
			ClipboardPage aPage) {

		// A null list means no applicable policies, in which case access stays granted.
		java.util.List<? extends SecurityAccessPolicyBaseInfo> policies = SecurityPolicyEngineUtils.getApplicablePolicies(
				(Executable) tools, aClassName, actionName);

		boolean bHasAccess = true;
		ParameterPage parameterpage = tools.getParameterPage();
		String uniqueID = parameterpage.getString("UID");

		// The frame is pushed with the page under test so the policy conditions evaluate against
		// it, and it is popped in the finally block even when evaluation throws.
		PRStackFrame frame = ((Executable) tools).pushStackFrame(null, aPage, false, true, PRStackFrame.Type.ACCESS_WHEN, null);
		StringMap policyCondition = new HashStringMap();
		try {

			if (policies != null) {
				// Access is denied by the first policy whose condition is not met
				for (Iterator iterator = policies.iterator(); iterator.hasNext();) {
					SecurityAccessPolicyBaseInfo scp = (SecurityAccessPolicyBaseInfo) iterator.next();
					// The same map is reused for every policy, so each key is overwritten per
					// iteration; all three keys must be set before evaluation so no value leaks
					// from the previous policy.
					policyCondition.put("pxObjClass", "Rule-Access-PolicyCondition");
					policyCondition.put("pyPurpose", scp.getPolicyConditionName());
					policyCondition.put("pyClassName", scp.getClassName());
					boolean policyConditionResult = false;

					policyConditionResult = tools.evaluateWhen(policyCondition);
					// One failing condition is enough to deny access; the failing condition and
					// policy names are left on the parameter page for the caller, and later
					// policies are not evaluated.
					if (!policyConditionResult) {
						bHasAccess = false;
						tools.getParameterPage().putString("accessControlPolicyCondition", scp.getPolicyConditionName());
						tools.getParameterPage().putString("accessControlPolicy", scp.getPolicyName());
						break;
					}
				}
			}
		} catch (IndeterminateConditionalException ex) {
			throw ex;
		} finally {
			((Executable) tools).popStackFrame(frame, false);
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug(uniqueID + " : Policy result : - " + bHasAccess);
		}
		return bHasAccess;

	}

	@Override
	public List getRowLevelSecurityFilters(PublicAPI tools, List<String> aClassNames, String actionName) {
		Executable exec = (Executable) tools;
		// Any action outside the six supported names is treated as Read.
		if (!(actionName.equals("Read") || actionName.equals("Update")
				|| actionName.equals("Discover")
				|| actionName.equals("Delete")
				|| actionName.equals("DiscoverOrRead") || actionName
					.equals("NotReadAndDiscover"))) {
			actionName = "Read";
		}

		boolean discoveryPoliciesApplied = false;
		// used for Read + Discover action
		// if no discover policies than Read action need to be applied
		boolean noDiscoverPolicies = true;

		// Backward chaining is turned off while the filters are built and the saved setting is
		// restored before every return, including the early null return.
		boolean backwardChaining = exec.isBackwardChaining();
		exec.setBackwardChaining(false);

		// Plain Discover is mapped to Read before the Discover check, so it does not trigger
		// discover policies; only DiscoverOrRead and NotReadAndDiscover reach
		// isDiscoverActionEnabledForOperator.
		if ("Discover".equals(actionName)) {
			actionName = "Read";
		}
		if (actionName.contains("Discover")) {
			if (tools.getParameterPage() == null) {
				exec.setParameterPage(new ParameterPage());
			}
			discoveryPoliciesApplied = isDiscoverActionEnabledForOperator(exec);
		}

		// flag to keep track of mixed action
		boolean aggregateAction = "DiscoverOrRead".equals(actionName)
				|| "NotReadAndDiscover".equals(actionName);

		List pyContentsList = new ArrayList();
		// The check comes after backward chaining is switched off, so the setting must be restored
		// here too.
		if (aClassNames == null) {
			exec.setBackwardChaining(backwardChaining);
			return null;
		}
		ParameterPage paramPage = tools.getParameterPage();
		if (paramPage == null) {
			paramPage = new ParameterPage();
			exec.setParameterPage(paramPage);
		}
		// Store the report page name and clear it while the filters are built
		String reportPageName = paramPage.getString("pyReportPageName");
		paramPage.putParamValue("pyReportPageName", "");

		Iterator<String> classIterator = aClassNames.iterator();
		String aClass = null;
		ABACPolicyContentGenerator aABACPolicyContentGenerator = ABACPolicyContentGenerator.getInstance();
		while (classIterator.hasNext()) {
			aClass = classIterator.next();
			ClipboardPage classContent = aABACPolicyContentGenerator.getRowLevelSecurityFiltersForClass(exec,
					aClass, actionName, discoveryPoliciesApplied, aggregateAction);
			// A null entry is still added, keeping the result list aligned one-to-one with
			// aClassNames.
			pyContentsList.add(classContent);
			if (classContent != null && discoveryPoliciesApplied && "NotReadAndDiscover".equals(actionName)) {
				// The flag stays true only if every class with content reports that no discover
				// policies applied; a single false clears it for good.
				noDiscoverPolicies &= Boolean.valueOf(classContent.getProperty(".pyDiscoveryPoliciesNotApplied")
						.getStringValue());
			}
			if (classContent == null) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("No row level filters for class:" + aClass);
				}
			}
		}

		exec.setBackwardChaining(backwardChaining);
		// NotReadAndDiscover with discovery enabled but no discover policy in any class is an
		// error rather than an empty filter set.
		if (discoveryPoliciesApplied && noDiscoverPolicies
				&& "NotReadAndDiscover".equals(actionName)) {
			throw new PRSecurityException(
					"An attempt to get filters for Discover mode is made and no Discover policies were applicable");
		}
		// Restore the stored report page name in the param page.
		paramPage.putParamValue("pyReportPageName", reportPageName);
		return pyContentsList;
	}

	/**
	 * Evaluates the pyIsDiscoveryEnabledForOperator when rule on Data-Admin-Operator-ID inside an
	 * access-when frame; an indeterminate result is logged and rethrown.
	 */
	public boolean isDiscoverActionEnabledForOperator(Executable tools) {
		StringMap OperatorWhenRule = new HashStringMap();
		ParameterPage parameterpage = tools.getParameterPage();
		String uniqueID = parameterpage.getString("UID");

		PRStackFrame frame = tools.pushStackFrame(null, false, true, PRStackFrame.Type.ACCESS_WHEN, null);
		boolean discoveryPoliciesApplied = false;
		try {
			OperatorWhenRule = new HashStringMap();
			OperatorWhenRule.put("pxObjClass", "Rule-Access-When");
			OperatorWhenRule.put("pyBlockName", "pyIsDiscoveryEnabledForOperator");
			OperatorWhenRule.put("pyClassName", "Data-Admin-Operator-ID");
			if (tools.evaluateWhen(OperatorWhenRule)) {
				discoveryPoliciesApplied = true;
			}
		} catch (IndeterminateConditionalException ex) {
			oLog.error(uniqueID + " : Failed to evaluate Access when : "
					+ OperatorWhenRule.getString("pyBlockName"));
			throw ex;
		} finally {
			tools.popStackFrame(frame, false);
		}
		return discoveryPoliciesApplied;
	}

	@Override
	public boolean isPropertySecurityEnabledForClass(PublicAPI tools, String aClassName) {
		// For this , either case classes or Index class is valid , rest all should be rejected.
		return isABACEnabledForClass(tools, aClassName)
				|| tools.getDatabase().getClassDef("Index-").isAncestorOf(aClassName);
	}

	@Override
	public boolean doesPolicyExistForClassAndAction(PublicAPI tools, String aAction, String aClassName) {
		return SecurityPolicyEngineUtils.doesPolicyExistForClassAndAction(tools, aAction, aClassName);
	}

	@Override
	public int countOfPoliciesForClassAndAction(PublicAPI tools, String aAction, String aClassName) {
		return SecurityPolicyEngineUtils.countPolicyForClassAndAction(tools, aAction, aClassName);
	}

	@Override
	public java.util.List<ISecuredPropertiesFiltersInfo> getSecuredPropertiesForSQL(PublicAPI tools, List classNames,
			boolean addNegationForFilterLogic) {
		// Return null when the feature is disabled

		if (!isABACEnabled()) {
			return null;
		}

		return getSecuredPropertiesFilterInfoForSQL((Executable) tools, classNames, addNegationForFilterLogic);

	}

	@Override
	public Set<String> getSecuredPropertiesForClass(PublicAPI tools, String aClassName) {
		// Returns an empty set, never null, when no PropRead policies apply; names from all
		// policies are merged without duplicates.
		Set<String> securedProperties = new HashSet<String>();
		List<SecurityAccessPolicyInfo> policies = null;
		policies = (List<SecurityAccessPolicyInfo>) SecurityPolicyEngineUtils.getApplicablePolicies((Executable) tools, aClassName,
						"PropRead");
		if (policies != null) {
			for (SecurityAccessPolicyInfo policy : policies) {
				Map<String, ClipboardPage> propertiesMap = policy.getSecuredProperties();
				Set<String> properties = propertiesMap.keySet();
				if (properties != null) {
					securedProperties.addAll(properties);
				}
			}
		}
		return securedProperties;
	}

	/**
	 * <p>
	 * Gets all applicable property read policies of each class, evaluates their policy conditions into filter pages and
	 * collects the RAF signatures of the secured properties.
	 * </p>
	 * 
	 * @param tools
	 * @param classNames
	 * @param addNegationForFilterLogic
	 *            whether the filter logic of each policy is negated
	 * @return one filters info per class, or null if there are no classes or the feature is disabled
	 */

	private java.util.List<ISecuredPropertiesFiltersInfo> getSecuredPropertiesFilterInfoForSQL(Executable tools,
			java.util.List<String> classNames, boolean addNegationForFilterLogic) {
		// Returns null for a null or empty class list, unlike a list whose classes have no
		// policies, which yields one empty info per class.
		if (classNames == null || classNames.size() == 0) {
			return null;
		}
		ABACSecurityPolicyEngine policyEngine = tools.getAuthorizationHandle().getABACSecurityPolicyEngine();
		if (!policyEngine.isABACEnabled()) {
			return null;
		}

		List<ISecuredPropertiesFiltersInfo> securedPropertiesFiltersInfoList = new ArrayList<ISecuredPropertiesFiltersInfo>();
		String aAction = "PropRead";
		// Declared once here and reused for every policy in the loop below
		HashStringMap policyConditionRule = new HashStringMap();

		for (String aClassName : classNames) {
			SecuredPropertiesFiltersInfo securedPropertiesFiltersInfo = new SecuredPropertiesFiltersInfo();
			Map<String, ISecuredPropertiesRAFInfo> securedPropertiesRAFMap = new HashMap<String, ISecuredPropertiesRAFInfo>();
			Map<String, ClipboardPage> securedPropertiesFiltersMap = new HashMap<String, ClipboardPage>();
			java.util.List<SecurityAccessPolicyInfo> policies = null;

			if (SecurityPolicyEngineUtils.isPropertySecurityEnabledForClass(tools, aClassName)) {
				policies = (java.util.List<SecurityAccessPolicyInfo>) SecurityPolicyEngineUtils.getApplicablePolicies(tools, aClassName, aAction);
			}

			// The personal ruleset, when present, is removed from the ruleset list only while each
			// policy condition is evaluated, so the filters come from non-personal rules.
			if (policies != null && policies.size() > 0) {
				RulesetList rsl = ((IAuthorization) tools.getAuthorizationHandle()).getRuleSets();
				RuleSetSpecification personalRuleSetSpecification = ((IAuthorization) tools
						.getAuthorizationHandle()).getRuleSets().getPersonalRuleset();
				String personalRSName = null;
				ArrayList alOriginalRSList = null;
				ArrayList alNonPersonalRSList = null;

				if (personalRuleSetSpecification != null) {
					personalRSName = personalRuleSetSpecification.toString();
					// Get the alter the RSList only if the User has Personal RuleSet
					alOriginalRSList = new ArrayList(rsl.toListOfStrings());
					if (personalRSName != null) {
						alNonPersonalRSList = (ArrayList) alOriginalRSList.clone();
						alNonPersonalRSList.remove(personalRSName);
					}
				}

				for (SecurityAccessPolicyInfo policy : policies) {
					String policyName = policy.getPolicyName();
					String className = policy.getClassName();
					String policyCondition = policy.getPolicyConditionName();

					// Add to map a key-value pair to indicate that this is a "Rule-Access-PolicyCondition"
					// via the reserved "pxObjClass" keyword
					policyConditionRule.put("pxObjClass", "Rule-Access-PolicyCondition");

					// Add to map the policy condition with PolicyCondition name and class name
					policyConditionRule.put("pyClassName", className);
					policyConditionRule.put("pyPurpose", policyCondition);

					// Evaluate the policy condition into the content page
					ClipboardPage contentPage = tools.createPage("Embed-ReportContent", "");
					try {
						// The finally block restores the original list even if evaluation throws,
						// so the requestor is never left without its personal ruleset.
						if (personalRSName != null) {
							// Evaluate the policy condition without the personal ruleset
							((IAuthorization) tools.getAuthorizationHandle()).alterRuleSetList(
									4, alNonPersonalRSList, false);
						}

						tools.doAction(policyConditionRule, contentPage, tools.getParameterPage());
					} finally {
						// Revert to original rulesetlist for personal ruleset
						if (personalRSName != null) {
							((IAuthorization) tools.getAuthorizationHandle()).alterRuleSetList(
									4, alOriginalRSList);
						}
					}
					contentPage.putString(".pyNearestAncestorWithPolicy", className);

					// The filter page is kept for every policy, including those with empty filter
					// logic; only RAF info depends on the logic being non-empty.
					securedPropertiesFiltersMap.put(policyName, contentPage);
					if (SecurityPolicyEngineUtils.isLogicAlwaysFalse(policyCondition, contentPage)) {
						contentPage.putString(".pyFiltersAreAlwaysFalse", "true");
					}

					ClipboardProperty cpFilterLogic = contentPage.getProperty(".pyFilters").getProperty(
							".pyFilterLogic");
					// The trimmed logic is captured before negation, so the emptiness check below
					// tests the original text; with negation on, empty logic still becomes "NOT
					// ()".
					String filterLogic = cpFilterLogic.toString().trim();

					// Negate the filter logic if requested.
					// RAF info is not added if the filter logic is empty
					if (addNegationForFilterLogic) {
						cpFilterLogic.setValue("NOT (" + filterLogic + ")");
					}

					if(!"".equals(filterLogic)){
						Map<String, ClipboardPage> securedProperties = policy.getSecuredProperties();
						if (securedProperties != null && securedProperties.size() > 0) {
							// Iterate through properties
							for (String property : securedProperties.keySet()) {
								ISecuredPropertiesRAFInfo securedPropertyRAFInfo = new SecuredPropertiesRAFInfo();
								securedPropertyRAFInfo.setPolicyName(policyName);
								// Encrypted properties use the encrypted variant of the function alias
								String aliasFunction = securedProperties.get(property).getString(".pyFunctionAlias");
								if (secPolicyCache.isPropertyEncrypted(tools, className, property)) {
									// Only the first "(" matters in practice: an alias such as
									// "Mask(.Name)" becomes "Mask_Encrypted(.Name)". Every "(" is
									// replaced, though.
									aliasFunction = aliasFunction.replace("(", "_Encrypted(");
								}
								securedPropertyRAFInfo.setRAFSignature(aliasFunction);
								// Keys are property names, so when several policies secure the
								// same property the last policy processed wins.
								securedPropertiesRAFMap.put(property, securedPropertyRAFInfo);
							}
						}
					}
				}
			}

			securedPropertiesFiltersInfo.setSecuredPropertiesRAFInfo(securedPropertiesRAFMap);
			securedPropertiesFiltersInfo.setSecuredPropertiesFiltersInfo(securedPropertiesFiltersMap);
			securedPropertiesFiltersInfoList.add(securedPropertiesFiltersInfo);
		}
		return securedPropertiesFiltersInfoList;
	}

	@Override
	public String getMaskedValue(ClipboardPage aPrimaryPage, ClipboardProperty aProperty, PublicAPI aTools) {
		String maskedValue = null;
		if (isABACEnabled()) {
			maskedValue = ABACPropertyMaskingAPI.getMaskedValue(aPrimaryPage, aProperty,
					"PropRead", aTools);
		}
		return maskedValue;
	}

	@Override
	public boolean isPropertySecured(String className, String propertyName, PublicAPI tools) {
		return (secPolicyCache.isPropertyEncrypted(tools, className, propertyName))
				|| isPropertyMaskable(className, propertyName, tools);
	}

	@Override
	public boolean isPropertyMaskable(String className, String propertyName, PublicAPI aTools) {
		return isPropertyMaskable(className, propertyName, "PropRead", aTools, true);
	}

	@Override
	public boolean isPropertyMaskable(String aClassName, String aPropertyName, String aAction, PublicAPI aTools, boolean includeInherited) {
		// Null or empty class or property names and a null action are never maskable.
		if (aClassName == null
				|| "".equals(aClassName)
				|| aPropertyName == null
				|| "".equals(aPropertyName)
				|| aAction == null) {
					return false;
		}
		if(!SecurityPolicyEngineUtils.isPropertySecurityEnabledForClass(aTools, aClassName)){
				return false;
		}

		// Property names are normalised to start with "."; for example "Name" becomes ".Name".
		String propertyName = aPropertyName.startsWith(".")?aPropertyName:"." + aPropertyName;

		if (propertyName.indexOf("(") != -1) {
			// List property should be handled differently from non-list properties again
			propertyName  = SecurityPolicyEngineUtils.removeIndexesFromPropertyName(propertyName);
		}

		Executable tools = (Executable)aTools;

		// With inheritance the property security cache is consulted; otherwise only the policies
		// applicable to aClassName are searched, and the unnormalised name is passed.
		if (includeInherited) {
			return PREngineProvider.getExec().getSecurityCacheProvider()
					.getPropertySecurityCache()
					.isPropertySecured(aClassName, propertyName, aAction, aTools);
		}

		 // if includeInherited is false, we need to get policies for requested class only ( no inheritance ) and check if that property is in them
		java.util.List<SecurityAccessPolicyInfo> propertySecurityPolicies = (java.util.List<SecurityAccessPolicyInfo>) SecurityPolicyEngineUtils
				.getApplicablePolicies(tools, aClassName,aAction);
		return SecurityPolicyEngineUtils.isPropertySecuredInGivenPolicies(aClassName, aPropertyName,
				propertySecurityPolicies);
	}

  @Override
	public boolean isPropertySecuredInSystem(final String aClassName, final String aPropertyName, final String aAction,
			PublicAPI aTools) {
		// Blank class, property or action names are never reported as secured.
		if (StringUtils.isBlank(aClassName) || StringUtils.isBlank(aPropertyName) || StringUtils.isBlank(aAction)) {
			return false;
		}
		if (!SecurityPolicyEngineUtils.isPropertySecurityEnabledForClass(aTools, aClassName)) {
			return false;
		}
		String propertyName = aPropertyName.startsWith(".") ? aPropertyName : "." + aPropertyName;

		if (propertyName.indexOf("(") != -1) {
			// List property should be handled differently from non-list properties again
			propertyName = SecurityPolicyEngineUtils.removeIndexesFromPropertyName(propertyName);
		}
		return PREngineProvider.getExec().getSecurityCacheProvider().getPropertySecurityCache()
				.isPropertySecuredInSystem(aClassName, propertyName, aAction, aTools);
	}

	@Override
	public String getPolicyNameForProperty(String aClassName, String aPropertyName, String aActionName,
			PublicAPI aTools) {
		String policyInsName = null;
		if(!SecurityPolicyEngineUtils.isPropertySecurityEnabledForClass(aTools, aClassName)){
			return null;
		}
		String propertyName = aPropertyName.startsWith(".")?aPropertyName:"." + aPropertyName;

		Executable tools = (Executable)aTools;
		java.util.List<SecurityAccessPolicyInfo> propertySecurityPolicies = (java.util.List<SecurityAccessPolicyInfo>) SecurityPolicyEngineUtils
				.getApplicablePolicies(tools, aClassName,aActionName);
		if (propertySecurityPolicies != null) {
			for (SecurityAccessPolicyInfo policy : propertySecurityPolicies) {
				Map<String, ClipboardPage> propertiesMap = policy.getSecuredProperties();
				if (propertiesMap.containsKey(propertyName)) {
					String policyName = policy.getPolicyName();
					String policyClassName = policy.getClassName();
					// The name has the form class!action!policy, taken from the first policy that
					// lists the property; null if none does.
					policyInsName = policyClassName + "!" + aActionName + "!" + policyName;
					break;
				}
			}
		}
		return policyInsName;
	}

	@Override
	public ClipboardPage securePropertiesOnPage(PublicAPI aTools, ClipboardPage aPrimaryPage) {
		if (aPrimaryPage == null) {
			return null;
		}
		if(!SecurityPolicyEngineUtils.isPropertySecurityEnabledForClass(aTools, aPrimaryPage.getClassName())){
			return aPrimaryPage;
		}

		ISecuredPropertiesInfo securedProperties = ABACPropertyMaskingAPI.getSecuredPropertiesInfo(aTools, aPrimaryPage,
				"PropRead");
		if (securedProperties != null) {
			Map<String, ClipboardPage> securedProp = securedProperties.getSecuredProperties();
			if (securedProp != null) {
				// Iterating over a map to get property to be secured and apply masking using masking options
				for (Map.Entry<String, ClipboardPage> entry : securedProp.entrySet()) {
					String propName = entry.getKey();
					ClipboardPage maskingOptions = entry.getValue();
					// Names containing "(" refer to properties inside page lists and are masked on
					// each list entry.
					if (propName.contains("(")) {
						applyMaskingForListProperties(aTools, aPrimaryPage, propName, maskingOptions);
					} else {
						ClipboardProperty currentProperty = aPrimaryPage.getProperty(propName);
						if (currentProperty != null) {
							// Each scalar value on the page is overwritten in place with its
							// display value, so the returned page is the same object as the input.
							currentProperty.setValue(getPropertyInfoForDisplay(maskingOptions, currentProperty, aTools)
									.getPropValue());
						}
					}
				}
			}
		}
		return aPrimaryPage;
	}

	@Override
	public List<String> getEncryptedPropertiesOnPage(PublicAPI aTools, ClipboardPage aPrimaryPage) {
		return secPolicyCache.getListOfEncryptedProperties(aTools, aPrimaryPage.getClassName());
	}

	private void applyMaskingForListProperties(PublicAPI aTools, ClipboardPage aPrimaryPage, String propName,
			ClipboardPage maskingOptions) {

		// Find pageListeName and property name inside pagelist
		String embedPropName = propName.substring(propName.indexOf(")") + 1);
		String pageListName = propName.substring(0, propName.indexOf("("));
		ClipboardProperty propertyList = aPrimaryPage.getProperty(pageListName);

		if (propertyList != null) {
			Iterator<ClipboardProperty> propertyIter = propertyList.iterator();
			while (propertyIter.hasNext()) {
				ClipboardPage cpPageInList = propertyIter.next().getPageValue();
				// A remaining "(" means a nested list, handled by recursing into each entry page.
				if (embedPropName.indexOf("(") != -1) {// For 2 lists
					applyMaskingForListProperties(aTools, cpPageInList, embedPropName, maskingOptions);
				} else {
					ClipboardProperty embedProperty = cpPageInList.getProperty(embedPropName);
					embedProperty.setValue(getPropertyInfoForDisplay(maskingOptions, embedProperty, aTools)
							.getPropValue());
				}
			}
		}
	}
	
	@Override
	public PropertySecurityInfo getPropertyInfoForDisplay(ClipboardPage primaryPage, ClipboardProperty property,
			PublicAPI tools) {

		// Throws WrongModeException if property is not scalar, which is not supported
		try {
			// Reading the string value first makes non-scalar properties fail fast with a clear
			// message.
			if (property != null)
				property.getStringValue();
		} catch (WrongModeException ex) {
			throw new PRRuntimeException(
					"Only scalar property is allowed for encryption/obfuscation purpose. Invalid property : "
							+ property.getName() + " with mode : " + property.getModeName()
							+ " is used while calling getPropertyInfoForDisplay");
		}

		PropertySecurityInfo info = new PropertySecurityInfo();

		if (property != null) {
			info.setPropValue(property.getStringValue());
		}
		if (property != null && this.isABACEnabled()) {
			
			String absPropertyName = property.getAbsoluteReference();
			if (property.hasReference()) {
				absPropertyName = property.getReferenceString();
			}

			oLog.debug("Got absPropertyName as " + absPropertyName);

			if (primaryPage == null) {
				oLog.debug("Setting primary page to step page when it is null");
				primaryPage = tools.getStepPage();
			}

			if (null != primaryPage) {
				// Setting obfuscated to false . Value will be set to true in later evalution
				info.setObfuscated(false);
				info.setPrimaryPage(primaryPage);
				info.setClassName(primaryPage.getString("pxObjClass"));
				// Compute the property name from absolute property name
				// get the absolute page name
				String absPageName = primaryPage.getReference();
				oLog.debug("Got absPageName as " + absPageName);
				// if prop has . at even after page name , means it is embedded on page
				if (absPropertyName.startsWith(absPageName + ".")) {
					int propIndex = absPageName.length();
					info.setPropertyName(absPropertyName.substring(propIndex));
				} else if (!FetchClassNameAndPropertyName(absPropertyName, info, tools)) {
					return info;
				}
			}
			//After getting className and propName , check if the toplevelapge from refered is PegaList (details from pyMapping and pxClass is required only when its embed and not top level)
			if(property.getParentPage().getTopLevelPage().getClassName().equals("Code-Pega-List")){
				if(!property.getParentPage().getTopLevelPage().getProperty("pyMapping").isEmpty()){
					info.setFromRD(true);
					FetchClassNameAndPropertyName(absPropertyName, info, tools);
				}
			}
			// Check the property with above class name and property name
			// if Property is encrypted , set the flag for the media object
			if(secPolicyCache.isPropertyEncrypted(tools,info.getClassName(),info.getPropertyName())){
				info.setPropType(PropertySecurityInfo.PropertyType.ENCRYPTED);
			}
			if (isPropertyMaskable(info.getClassName(), info.getPropertyName(), tools)) {
				info.setObfuscated(true);
				info.setPropType(PropertySecurityInfo.PropertyType.OBFUSCATED);
			}
			//For embedded cases recursively check if property is encrypted/obfuscated going from bottom to top level page
			//eg work object
			if(!((ClipboardPageAPI)info.getPrimaryPage()).isVirtualPage() && !info.getPropType().equals(PropertySecurityInfo.PropertyType.ENCRYPTEDANDOBFUSCATED)){
				checkPropertyTypeOnTopLevelPage(property,tools,info);
			}
			// Unsecured properties skip decryption and masking and keep their raw value.
			if(info.getPropType().equals(PropertySecurityInfo.PropertyType.UNSECURED)){
				oLog.debug("Property is not secured, returning object");
				return info;
			}
			oLog.debug("Got propertyName as  " + info.getPropertyName());
			oLog.debug("Got className as  " + info.getClassName());
			oLog.debug("Property is secured, returning object");
			evaluatePropertyValue(tools, info);

			return info;
		}
		return info;

	}
	
	//To check if property is encrypted/obfuscated traversing from bottom most page to top level page in case of embedded pages or group pages
	private void checkPropertyTypeOnTopLevelPage(ClipboardProperty property, PublicAPI tools, PropertySecurityInfo info){
		String propertyName = info.getPropertyName();
		String className = info.getClassName();
		ClipboardPage primaryPage = info.getPrimaryPage();
		// A "(" in the page reference marks a page inside a list; a "." marks an embedded page. A
		// top-level page matches neither and is not walked.
		if(primaryPage.getReference().indexOf("(") != -1){
			//Handling list properties 
			oLog.debug("It is a list property, checking if PropertySecurity is supported for the class: "+className);		
			while(null != primaryPage.getParentPage()){
				//sort of parentPage
				primaryPage = primaryPage.getParentPage();
				className = primaryPage.getClassName();
				//sort of substitution to go from bottom -> one level up , this will give the right property name eg: .AlphaList(1).detals, we remove here -> .AlphaList(1) and then 
				//check if property is encrypted/obfuscated 
				propertyName = property.getAbsoluteReference().replace(primaryPage.getReference(),"");
				checkPropertyTypeGivenClassNameAndPropertyName(primaryPage,tools,className,propertyName,info);
			}
		}
		else if(primaryPage.getReference().indexOf(".") != -1){
			//handles page pugins/embedded page
			oLog.debug("It is a page property, checking if PropertySecurity is supported for the class: "+className);
			while(null != primaryPage.getParentPage()){
				primaryPage = primaryPage.getParentPage();
				className = primaryPage.getClassName();
				propertyName = property.getAbsoluteReference().replace(primaryPage.getReference(),"");
				checkPropertyTypeGivenClassNameAndPropertyName(primaryPage,tools,className,propertyName,info);
			}
		}
	}
	
private void checkPropertyTypeGivenClassNameAndPropertyName(ClipboardPage primaryPage,PublicAPI tools,String className, String propName,PropertySecurityInfo info){

		String propertyName = propName;
		// Ancestors of classes without property security leave the type unchanged.
		if(isPropertySecurityEnabledForClass(tools, className)){
			
			//if class supports propertysecurity check if the property is encrypted or obfuscated
			switch (info.getPropType()) {
			case OBFUSCATED:			//case of embedded obfuscated property
				if(secPolicyCache.isPropertyEncrypted(tools,className,propertyName)){
					info.setPropType(PropertySecurityInfo.PropertyType.ENCRYPTED);
				}
				break;
			case ENCRYPTED: 			//case of embedded encrypted property
				if (isPropertyMaskable(className,propertyName,tools)) {
					info.setPropType(PropertySecurityInfo.PropertyType.OBFUSCATED);
					info.setInfo(true, className, propertyName, primaryPage);

				}//keep type as encrypted
				break;
			case UNSECURED:
				if(secPolicyCache.isPropertyEncrypted(tools,className,propertyName)){
					info.setPropType(PropertySecurityInfo.PropertyType.ENCRYPTED);
				}
				if(isPropertyMaskable(className,propertyName,tools)){
					info.setInfo(true, className, propertyName, primaryPage);
					info.setPropType(PropertySecurityInfo.PropertyType.OBFUSCATED);

				}
				break;
			default:
				break;
			}
			
		}
		
	}
	
	private void evaluatePropertyValue(PublicAPI tools, PropertySecurityInfo info) {
		String propValue = info.getPropValue();
		// Only values carrying the crypto prefix are decrypted, so plain text stored in an
		// encrypted property passes through.
		if (info.isEncrypted()
				&& IPRCrypto.CryptoPrefix.isEncrypted(propValue)) {
			propValue = tools.getPRCrypto().decryptPropertyValue(propValue);
			info.setPropValue(propValue);
		}

		if (info.isObfuscated()) {
			if (info.isFromRD()) {
				ClipboardPage maskingOptions = SecurityPolicyEngineUtils.getMaskingOptionsForProperty(
						info.getClassName(), info.getPropertyName(), "PropRead", tools);
				String origValueForComparison = propValue;
				oLog.debug("Got stream type as: " + maskingOptions.getString("pyStreamType"));
				if ("Date Time".equals(maskingOptions
						.getString("pyStreamType"))) {
					try {
						// For Date Time values only the date part before "T" is compared, for
						// example "20240115" from "20240115T103000.000 GMT".
						origValueForComparison = propValue.split("T")[0];
					} catch (IndexOutOfBoundsException ex) {
						oLog.error("Invalid value for DateTime data type: ");
					}
				}
				String maskedValue = SecurityPolicyEngineUtils.applyMasking(origValueForComparison,
						maskingOptions, tools, true);
				oLog.debug("MaskedValues =" + maskedValue);
				oLog.debug("origValueForComparison=" + origValueForComparison);
				// For report results, a masked value equal to the original means masking applies
				// and the displayed value is the masked one, formatted for date types.
				if (maskedValue.equals(origValueForComparison)) {
					if ("Date".equals(maskingOptions
							.getString("pyStreamType"))
							|| "Date Time".equals(maskingOptions
									.getString("pyStreamType"))) {
						maskedValue = SecurityPolicyEngineUtils.getFormattedDate(origValueForComparison,
								maskingOptions, tools);
					}
					info.setPropValue(maskedValue);
				}// For Decimal values, a masked value that differs in text but is the same number
				// is treated as the masked value
				else if (maskingOptions.getString("pyStreamType").equals(
						"Decimal")) {
					try {
						double lMaskedValue = Double.parseDouble(maskedValue);
						double lOrigValueForComparison = Double.parseDouble(origValueForComparison);
						// For Decimal, text that differs but parses to a different number means
						// the value is not masked, so the original is shown and the flag cleared;
						// unparsable values are shown masked.
						if (Double.compare(lMaskedValue, lOrigValueForComparison) != 0) {
							info.setPropValue(propValue);
							info.setObfuscated(false);
						} else {
							info.setPropValue(maskedValue);
						}
					} catch (Exception ex) {
						if (oLog.isDebugEnabled()) {
							oLog.debug("Exception occured while casting to double", ex);
						}
						info.setPropValue(maskedValue);
					}
				} else {
					// Any other mismatch shows the original value and clears the flag so the UI
					// layers see it as unmasked.
					info.setPropValue(propValue);
					info.setObfuscated(false);// set obfuscated to false here , so that other layers of UI will get right masked flag
				}
			} else {
				ISecuredPropertiesInfo securedPropertiesInfo = ABACPropertyMaskingAPI.getSecuredPropertiesInfo(tools,
						info.getPrimaryPage(), "PropRead");
				if (securedPropertiesInfo != null) {
					ClipboardPage maskingOptions = securedPropertiesInfo.getSecuredProperties().get(
							info.getPropertyName());
					if (maskingOptions != null) {
						info.setPropValue(SecurityPolicyEngineUtils.applyMasking(propValue, maskingOptions, tools));
					} else
					// Properties without masking options are shown as unsecured
					{
						info.setObfuscated(false);
					}
				}
			}
		}
	}

	private boolean FetchClassNameAndPropertyName(String absPropertyName, PropertySecurityInfo info, PublicAPI tools) {
		// It may happen that the reference property passed is something which is not a primary page reference.
		// In such cases Index and reference should be fetched. Else some other page name may be returned.
		boolean result = true;
		// The property name is the part after the last "."; for example "Page.Sub.Name" gives page
		// "Page.Sub" and property ".Name". A reference with no "." throws here.
		String parentPageNameFromProp = absPropertyName.substring(0, absPropertyName.lastIndexOf("."));
		oLog.debug("parentPage obtained from Property is " + parentPageNameFromProp);
		// replace removes every occurrence of the page name, not just the leading one.
		info.setPropertyName(absPropertyName.replace(parentPageNameFromProp, ""));

		ClipboardPage primPage = tools.findPage(parentPageNameFromProp);
		if (primPage != null) {
			info.setClassName(primPage.getString("pxObjClass"));
		} else {
			oLog.debug("Could not find the primary page from Property object.");
			result = false;
		}
		// The primary page is set even when null, which callers use to detect the failed lookup.
		info.setPrimaryPage(primPage);
		return result;

	}

	@Override
	public boolean isPropertyEncrypted(ClipboardProperty property, PublicAPI tools) {
		// Properties whose mode does not support encryption are reported as not encrypted before
		// any lookup.
		if (property != null && !((ClipboardPropertyAPI) property).isEncryptionSupported()) {
			return false;
		}
		PropertySecurityInfo info = new PropertySecurityInfo();

		if (property != null && this.isABACEnabled()) {

			String absPropertyName = property.getAbsoluteReference();

			if (property.hasReference()) {
				absPropertyName = property.getReferenceString();
			}

			FetchClassNameAndPropertyName(absPropertyName, info, tools);
			// When the parent page cannot be found by name, the property's own parent page and its
			// class are used instead.
			if (null == info.getPrimaryPage()) {
				info.setClassName(property.getParentPage().getString("pxObjClass"));
				info.setPrimaryPage(property.getParentPage());
			}
			if (secPolicyCache.isPropertyEncrypted(tools, info.getClassName(), info.getPropertyName())) {
				info.setPropType(PropertySecurityInfo.PropertyType.ENCRYPTED);
			} else {
				checkPropertyTypeOnTopLevelPage(property, tools, info);
			}
			return info.isEncrypted();

		}
		return info.isEncrypted();
	}

	/**
	 * Decrypts the quoted value in the given method call and applies masking to it.
	 * 
	 * @param methodWithParams
	 *            the method call holding the quoted value and the masking arguments
	 * @param maskingOptions
	 *            the masking options to apply
	 * @param isPageEmpty
	 *            whether the masking options are populated from the method arguments
	 * @return the masked value, or an empty string if no quoted value is found
	 */
	@Override
	public String evaluateMaskedValue(String methodWithParams, ClipboardPage maskingOptions, boolean isPageEmpty) {

		// Only the first double-quoted string in the call is taken as the value; without one, an
		// empty string is returned and no masking is applied.
		final Pattern pattern = Pattern.compile("\"([^\"]*)\"");
		final Matcher match = pattern.matcher(methodWithParams);

		String propertyValue = "";
		if (match.find()) {
			propertyValue = match.group(1);
			propertyValue = PREngineProvider.getExec().getCrypto().decryptPropertyValue(propertyValue);

			if (isPageEmpty) {
				populateMaskingOptions(maskingOptions, methodWithParams);
			}
			propertyValue = SecurityPolicyEngineUtils.applyMasking(propertyValue, maskingOptions, null, true);
		}

		return propertyValue;
	}

	/**
	 * Will populate the masking options from the method arguments
	 * 
	 * @param maskingOptions
	 * @param methodWithParams
	 */
	private void populateMaskingOptions(ClipboardPage maskingOptions, String methodWithParams) {
		// Quotes are stripped before splitting, so an argument containing a comma is split into
		// two and shifts the later indexes.
		methodWithParams = methodWithParams.replaceAll("\"", "");

		// Removing the method name as part of the input mask pattern
		int startIndx = methodWithParams.indexOf('(') + 1;
		int lastIndx = methodWithParams.lastIndexOf(')');
		String parmString = methodWithParams.substring(startIndx, lastIndx);

		String[] arguments = parmString.split(",");

		// Argument 0 is the value itself, so the masking options start at index 1; fewer than five
		// date arguments or six text arguments throw an ArrayIndexOutOfBoundsException.
		if (methodWithParams.startsWith("@@getMaskedValueOfDate")) {
			maskingOptions.putString("pyRestrictionMethod", arguments[1]);
			maskingOptions.putString("pySubstitutionDay", arguments[2]);
			maskingOptions.putString("pySubstitutionMonth", arguments[3]);
			maskingOptions.putString("pySubstitutionYear", arguments[4]);

			if (arguments.length == 6) { // pyMaskString is the optional last argument
				maskingOptions.putString("pyMaskString", arguments[5]);
			} else {
				maskingOptions.putString("pyMaskString", strEmpty);
			}

		} else if (methodWithParams.startsWith("@@getMaskedValueOfText")) {
			maskingOptions.putString("pyRestrictionMethod", arguments[1]);
			maskingOptions.putString("pyUnmaskedCount", arguments[2]);

			// A blank mask string means the display length matches the value; otherwise a fixed
			// mask string is used.
			if (StringUtils.isBlank(arguments[3])) {
				maskingOptions.putString("pyDisplayLengthOption", "MatchesValue");
			} else {
				maskingOptions.putString("pyDisplayLengthOption", "Fixed");
				maskingOptions.putString("pyMaskString", arguments[3]);
			}

			maskingOptions.putString("pyDisplayCharactersLength", arguments[4]);
			maskingOptions.putString("pySubstitutionValue", arguments[5]);
		}
	}
}
