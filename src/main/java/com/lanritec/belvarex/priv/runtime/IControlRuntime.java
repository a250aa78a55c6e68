package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public interface IControlRuntime {
	/** Constant: VERSION */
	public static final String VERSION = ModuleVersion.register("$Id: IControlRuntime.java 0 2019-10-10 14:59:49Z - $");

	/**
	 * Hashmap key values
	 */

	public static final String B_IS_REMOVE_NAV_PAGE = "bIsRemoveNavPage";
	public static final String B_IS_DEFER_LOAD = "bIsDeferLoad";
	public static final String B_IS_GRID = "bIsGrid";
	public static final String B_LOCALIZE = "bLocalize";

	public void includeShowMe(boolean aIsDateTime);

	public boolean isControlEditable(boolean aIsFocus, String aContext);

	public boolean isExpTarget(String aDisplayValue);

	/*
	 * Executes the navpage rule
	 */
	public void executeNavRule(String aId, String aRef, String aClassname,
			boolean aLabel, boolean aIsViewMode, boolean aIsWizardInProgress,
			boolean aIsFullLayout);

	/**
	 * New generic navpage processing once cannot be duplicated via invoking
	 * above API multiple times.
	 * @param aConfigParams - key-value pair configuration params.
	 * 							mandatory - Title, Class Name, Rule Name
	 * 							Optional 
	 */
	public void executeNavRule(String aId, String aRef, String aClassname,
			String aContext, Map<String, Boolean> aConfigParams);

	/**
	 * New generic navpage processing once cannot be duplicated via invoking
	 * above API multiple times.
	 * 
	 * @param aId
	 * @param aRef
	 * @param aClassname
	 * @param aExpTarget
	 * @param aConfigParams - key-value pair configuration params.
	 * 							mandatory - Title, Class Name, Rule Name
	 * 							Optional 
	 */
	public void processNavRule(String aId, String aRef, String aClassname,
			String aExpTarget, Map<String, Boolean> aConfigParams);

}
