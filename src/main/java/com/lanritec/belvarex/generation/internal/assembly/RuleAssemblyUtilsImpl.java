package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.internal.cache.RACacheInternal;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.generator.PegaRuleAssemblyUtils;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods involved with FUA and rule caching.
 */
public class RuleAssemblyUtilsImpl implements PegaRuleAssemblyUtils {

	/**
	 * Singleton: the only instance is gInstance, returned by getInstance.
	 */
	private RuleAssemblyUtilsImpl() {
	}

	private static final RuleAssemblyUtilsImpl gInstance = new RuleAssemblyUtilsImpl();

	public static final PegaRuleAssemblyUtils getInstance() {
		return gInstance;
	}

	/**
	 * Verifies that the new ruleset list is a valid upgrade of the old one, entry by
	 * entry, and then primes the cache for the new list via the assembly cache's <code>cloneEntries</code>.
	 * @param aThread The thread used for database access
	 * @param aOldRulesetList The ruleset list of the current state.
	 * @param aNewRulesetList The ruleset list of the expected state.
	 * @return The result of the assembly cache's <code>cloneEntries</code>
	 * @exception InvalidParameterException if the lists are null, empty, mismatched,
	 * contain illegal entries or are effectively identical
	 */
	public int primeCacheForUpdatedRulesetList(PRThread aThread, List aOldRulesetList, List aNewRulesetList)
	throws BadRulesetException {
		// Both lists must be non-null and non-empty; this is checked before the copies so the
		// caller's lists are never modified.
		if (aOldRulesetList==null || aOldRulesetList.size()==0 || aNewRulesetList==null || aNewRulesetList.size()==0) {
			throw new InvalidParameterException("Input ruleset lists cannot be null or empty");
		}

		//  Remove duplicates, if any, from the lists and validate the entries in lists while at it
		aOldRulesetList = new ArrayList(aOldRulesetList);
		// The lists are copied because duplicate removal changes them in place.
		aNewRulesetList = new ArrayList(aNewRulesetList);
		try {
			PREngineProvider.getExec().getStaticRulesetList().removeRuleSetDuplicates(aOldRulesetList);
			PREngineProvider.getExec().getStaticRulesetList().removeRuleSetDuplicates(aNewRulesetList);
		} catch(ClassCastException ex) {
			throw new InvalidParameterException("Ruleset list contains an entry not of type String: " + ex.getMessage());
		}

		// Size is compared after removing duplicates, so lists of different raw length may still
		// match.
		if (aOldRulesetList.size()!=aNewRulesetList.size()) {
			throw new InvalidParameterException("Input ruleset lists must have the same number of rulesets");
		}

		StringMap keys = new HashStringMap();
		keys.putString("pxObjClass", "Rule-RuleSet-Version");
		//  First verify both lists so that we don't perform an exchange if not needed.
		boolean foundAtLeastOneChangeInNewList = false;
		// Entries are paired by position: entry i of the old list must name the same ruleset as
		// entry i of the new list.
		for (int i=0; i<aOldRulesetList.size(); i++) {
			RuleSetSpecification oldRSS = null;
			RuleSetSpecification newRSS = null;
			try {
				oldRSS = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance((String)aOldRulesetList.get(i));
				newRSS = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance((String)aNewRulesetList.get(i));
			} catch(ClassCastException ex) {
				throw new InvalidParameterException("Ruleset list contains an entry not of type String: " + ex.getMessage());
			}
			if (!oldRSS.getName().equals(newRSS.getName())) {
				throw new InvalidParameterException("Ruleset name mismatch at list entry "+i+": "+oldRSS.getName()+" vs. "+newRSS.getName());
			}
			if (oldRSS.isPersonal()) {
				throw new InvalidParameterException("Personal ruleset found in list: "+oldRSS.getName());
			}
			int rssCompareResult = oldRSS.compareTo(newRSS);
			// A version may stay the same or increase but never decrease; equal entries pass
			// without a database check.
			if (rssCompareResult > 0) {
				throw new InvalidParameterException("Old ruleset version is higher than new version at list entry "+i+": "+oldRSS+" vs. "+newRSS);
			} else if (rssCompareResult < 0) {
				// Old version is lower than new version.  Verify no versions exist in between.
				ClipboardPage rsvListPage = aThread.createPage("Code-Pega-List", "");
				ClipboardPage rdbParametersPage = aThread.createPage("Rule-RuleSet-Version", "rauiPrimeCacheParams");
				int numIllegalRS = 0;
				try {
					rdbParametersPage.putString("pyRuleSetName", newRSS.getName());
					rdbParametersPage.putString("pyDescription", oldRSS.getVersionString());
					rdbParametersPage.putString("pyRuleSetVersionID", newRSS.getVersionString());
					// Lists the versions V with old < V <= new. Example: old 01-01-01 and new
					// 01-01-05 with 01-01-03 present gives a count of 1 and the call is rejected,
					// as does any existing new version itself.
					numIllegalRS = aThread.getDatabase().executeRDB("select pyRuleSetVersionID as \"pyRuleSetVersionID\" from {Class:Rule-RuleSet-Version} where pxObjClass = 'Rule-RuleSet-Version' and pyRuleSetName = {rauiPrimeCacheParams.pyRuleSetName}  and pyRuleSetVersionID > {rauiPrimeCacheParams.pyDescription} and pyRuleSetVersionID <= {rauiPrimeCacheParams.pyRuleSetVersionID}", rsvListPage);
				} catch(DatabaseException ex) {
					throw new PRRuntimeException("Unexpected error while attempting to list Rule-RuleSet-Version instances to verify none exist between the old and new versions: "+newRSS, ex);
				} finally {
					// The parameter page is removed even when the query fails; the results page
					// created with an empty name is left as is.
					aThread.removePage("rauiPrimeCacheParams");
				}
				if (numIllegalRS>0) {
					StringBuffer buff = StringBufferFactory.acquire(256);
					for (int j=0; j<numIllegalRS; j++) {
						if (j>0) {
							buff.append(", ");
						}
						// pxResults is indexed from 1, hence j+1.
						buff.append(rsvListPage.getProperty("pxResults").getPageValue(j+1).getString("pyRuleSetVersionID"));
					}
					throw new InvalidParameterException("These ruleset version(s) of ruleset "+oldRSS.getName()+" currently exist: "+StringBufferFactory.exchangeForString(buff)+".  They are illegally higher than the old ruleset version ("+oldRSS.getVersionString()+") and lower or equal to the new ruleset version ("+newRSS.getVersionString()+").");
				}
				foundAtLeastOneChangeInNewList = true;
			}
		}
		// At least one entry must actually advance; otherwise nothing needs cloning and the call
		// is rejected.
		if (!foundAtLeastOneChangeInNewList) {
			// Both ruleset lists are identical.
			throw new InvalidParameterException("Input ruleset lists are effectively identical.");
		}
		return ((RACacheInternal) PREngineProvider.getGen().getAssemblyCache()).cloneEntries(((IPRThread) aThread).getSpecializations(), aOldRulesetList, aNewRulesetList);
	}

	/**
	 * The hash of the assembler's version, which keys the assembly cache's entries.
	 */
	public String getAssemblerVersionHash() {
		return PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash();
	}

	/**
	 * No part calls this and none shows which tokens of which kind go where on the result page,
	 * so it fails naming itself.
	 */
	public void tokenizeExpression(ClipboardPage resultPage, String expression, int tokenType) {
		throw new UnsupportedOperationException("RuleAssemblyUtilsImpl.tokenizeExpression is not available (token type " + tokenType + ")");
	}
}
