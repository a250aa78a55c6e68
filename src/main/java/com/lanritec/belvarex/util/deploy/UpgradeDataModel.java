package com.lanritec.belvarex.util.deploy;

/**
 * Finds the installed product version and, failing that, the release string from rulesets.
 */
public interface UpgradeDataModel {
	public static final String VERSION = "$Id: UpgradeDataModel.java 172876 2016-01-27 18:40:24Z JordanBlake $";

	/**
	 * @return null if can't find product object
	 */
	public abstract DataAdminProduct getLatestProduct();

	/**
	 * 
	 * @param buildToFind
	 *            if not null then presence in product table is sufficient
	 * @return DataAdminProduct null if can't find product object
	 */
	public abstract DataAdminProduct getLatestProduct(String buildToFind);

	/**
	 * For existing platforms that do not have product rules this attempts to get the release string 
	 * from the Rulesets in the system.
	 * @return the highest Pega-RULES ruleset version found, or null if none is found
	 */
	public abstract String getReleaseStringFromRuleSet();

}
