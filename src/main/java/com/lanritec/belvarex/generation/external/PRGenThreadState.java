/*
 * Extends thread state with per-thread assembly data: a static-assembly flag, four Show Me block
 * switches shaped like the enable switches in PRGenRequestorState, a store of rule implementation
 * objects with an in-use flag per Integer id, page-keyed input references, and per-rule filter
 * flags.
 */
package com.lanritec.belvarex.generation.external;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.engineinterface.input.InputProperties;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;

public interface PRGenThreadState extends PRThreadState {
    public static final String VERSION = ModuleVersion.register("$Id: PRGenThreadState.java 179421 2016-03-02 09:40:02Z DevUserThree $");

	boolean getStaticAssembly();

	void setStaticAssembly(boolean staticAssembly);

	boolean blockShowMeInsert(boolean block);

	boolean blockShowMeProperty(boolean block);

	boolean blockShowMeDeclarative(boolean block);

	boolean blockShowMeFieldValue(boolean block);

	boolean isShowMeInsertBlocked();

	boolean isShowMePropertyBlocked();

	boolean isShowMeDeclarativeBlocked();

	boolean isShowMeFieldValueBlocked();

	void resetRuleImpl();

	/**
	 * Both saveRuleImpl overloads take a StringMap or a String key, but getRuleImpl looks up by
	 * String key only.
	 */
	void saveRuleImpl(StringMap stringmap, Object ruleImpl);

	void saveRuleImpl(String key, Object ruleImpl);

	Object getRuleImpl(String key);

	/**
	 * In-use state is keyed by Integer id, apart from the string-keyed implementations, and the
	 * getter returns a primitive boolean.
	 */
	void saveRuleImplInUseState(Integer id, Boolean inUse);

	boolean getRuleImplInUseState(Integer id);

	void noteInputProperty(String propertyName);

	boolean checkPropertyFromRequest(String propertyName);

	void clearAuthorizedInputRefsForPage(String pageName);
	
	InputProperties getInputProperties();

	/**
	 * Renaming takes the old and new page names and works alongside
	 * clearAuthorizedInputRefsForPage on page-keyed entries.
	 */
	void renameAuthorizedInputRefsForPage(String oldPageName, String newPageName);

	void setRuleFilterStateForRule(String ruleName, boolean enabled);

	boolean isRuleFilterEnabledForRule(String ruleName);
}
