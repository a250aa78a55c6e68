/*
 * Checks that every instance in an archive or application bundle belongs to a branch RuleSet, and
 * only when the Pega-RulesEngine setting import/allowOnlyBranchedInstances is true. RuleSet types
 * are first cached by upper-cased name from Rule-RuleSet-Name pages inside the archives. Names not
 * cached are looked up in the database. Each inventory instance outside Work-, History- and
 * Rule-RuleSet-Branch classes that has no RuleSet, an unresolvable RuleSet or a non-branch type is
 * filed under its RuleSet name in the matching error map. If anything failed,
 * collectValidationErrors turns each map into error strings on the result.
 */
package com.lanritec.belvarex.deploy.internal.archive.validation;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.internal.archive.ApplicationBundle;
import com.lanritec.belvarex.deploy.internal.archive.ApplicationStep;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.rulemgmt.ImportValidationResult;
import com.lanritec.belvarex.priv.rulemgmt.ImportValidator;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.database.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class ImportValidatorImpl
implements ImportValidator
{
	private static final String VERSION = ModuleVersion.register("$Id: ImportValidatorImpl.java 155019 2015-09-23 13:50:11Z JaneSample $");

    private static final LogHelper oLog = new LogHelper(ImportValidatorImpl.class);

	private Database mDB;

	public static final String ALLOW_ONLY_BRANCH_SETTING_KEY = "import/allowOnlyBranchedInstances";

	/**
	 * Maps an upper-cased RuleSet name to its pyRuleSetType. It is filled only from archive pages
	 * and never cleared, so entries persist across calls on the same object.
	 */
	private Map<String, String> mRuleSetMap;
	/**
	 * Each error map goes from an upper-cased RuleSet name to the keys of its failing instances.
	 */
	private Map<String,List<String>> mNonBranchRuleSetErrorMap;
	private Map<String,List<String>> mRuleSetNotFoundErrorMap;
	private Map<String,List<String>> mNoAssociatedRuleSetErrorMap;

	private static final String NON_BRANCH_ERROR = "Non-Branch RuleSets cannot be imported into this system.  Contact your system administrator for more information.";
	private static final String RULESET_NOT_FOUND_ERROR = "Rule-RuleSet-Name records cannot be found either in the archive or on the target system.  As a result, RuleSet Type cannot be determined, import will not proceed.  Contact your system administrator for more information.";
	private static final String NO_ASSOCIATED_RULESET_ERROR = "Instance is not associated to a RuleSet.  As a result, RuleSet Type cannot be determined, import will not proceed.  Contact your system administrator for more information.";

	public ImportValidatorImpl(Database aDB)
	{
		mDB = aDB;
		mRuleSetMap = new HashMap<String, String>();
		mNonBranchRuleSetErrorMap = new HashMap<String, List<String>>();
		mRuleSetNotFoundErrorMap = new HashMap<String, List<String>>();
		mNoAssociatedRuleSetErrorMap = new HashMap<String, List<String>>();
	}

	@Override
	public ImportValidationResult validateArchive(Importable aImportable) throws PRException
	{
		ImportValidationResult oValidationResult = new ImportValidationResult();

		// If the setting is off, or the type is neither PegaArchive nor ApplicationBundle, the
		// fresh result comes back with no checks or errors added.
		if(checkSystemSetting())
		{
			String sTypeDescription = aImportable.getImportableInfo().getImportableTypeDesc();

			if("PegaArchive".equals(sTypeDescription))
			{
				oValidationResult = this.validateArchive((PegaArchive)aImportable);
			}
			else if("ApplicationBundle".equals(sTypeDescription))
			{
				oValidationResult = this.validateArchive((ApplicationBundle)aImportable);
			}
			else
			{
				oLog.warn("Archives of type " + sTypeDescription + " are not supported for validation");
			}
		}

		return oValidationResult;
	}

	private ImportValidationResult validateArchive(ApplicationBundle aAppBundle) throws PRException
	{
		ImportValidationResult oImportValidationResult = new ImportValidationResult();

		// Every archive step is cached before any is validated, so an instance can resolve its
		// RuleSet from a page carried by another archive in the bundle.
		this.prepopulateRuleSetTypes(aAppBundle);
		ApplicationStep [] oSteps = aAppBundle.getApplicationSteps();

		for(ApplicationStep oStep: oSteps)
		{
			if(oStep.isParFile())
			{
				PegaArchive oPegaArchive = aAppBundle.getArchive(oStep);

				ImportValidationResult oTempResult = this.validateArchive(oPegaArchive);

				// Only failing archive steps add errors and mark the bundle invalid; steps that
				// are not archive files are skipped.
				if(oTempResult.isValid() == false)
				{
					oImportValidationResult.addAllErrors(oTempResult.getErrors());
					oImportValidationResult.setValid(false);
				}
			}
		}

		return oImportValidationResult;
	}

	private ImportValidationResult validateArchive(PegaArchive aPegaArchive) throws PRException
	{
		// Clearing here keeps errors from an earlier archive in the same bundle out of this
		// archive's messages.
		mNonBranchRuleSetErrorMap.clear();
		mRuleSetNotFoundErrorMap.clear();
		mNoAssociatedRuleSetErrorMap.clear();

		ImportValidationResult oImportValidationResult = new ImportValidationResult();

		this.prepopulateRuleSetTypes(aPegaArchive);

		ImportableInventory oInventory = aPegaArchive.getImportableInventory();

		// Gather up and coalesce error info
		Iterator<Inventory.InventoryInstance> oInstanceIterator = oInventory.iterator();

		while (oInstanceIterator.hasNext())
		{
			Inventory.InventoryInstance oInstance = oInstanceIterator.next();

			// Upper-casing matches the keys stored by prepopulateRuleSetTypes.
			String sRuleSetName = oInstance.getRuleSetName().toUpperCase();
			String sKey = oInstance.getKey();

			if ((oInstance.getClassName().startsWith("Work-") == false)
					&& (oInstance.getClassName().startsWith("History-") == false)
					&& (oInstance.getClassName().equals("Rule-RuleSet-Branch") == false))
			{
				String sRuleSetType = "";
				// The lookup tries the cache, then the empty-name case, then the database. An
				// empty name or a missing database record leaves sRuleSetType empty, which the
				// check below ignores, so such an instance lands in one map only.
				if(mRuleSetMap.containsKey(sRuleSetName))
				{
					sRuleSetType = mRuleSetMap.get(sRuleSetName);
				}
				else if ("".equals(sRuleSetName))
				{
					oImportValidationResult.setValid(false);

					List<String> oKeyList = new ArrayList<String>();
					if(mNoAssociatedRuleSetErrorMap.containsKey(sRuleSetName))
					{
						oKeyList = mNoAssociatedRuleSetErrorMap.get(sRuleSetName);
					}
					oKeyList.add(sKey);
					mNoAssociatedRuleSetErrorMap.put(sRuleSetName, oKeyList);
				}
				else
				{
					// Database results are not cached in mRuleSetMap, so each instance of a
					// RuleSet known only to the target system opens it again.
					ClipboardPage oRuleSetNamePage = mDB.open("RULE-RULESET-NAME " + sRuleSetName, false);

					if (oRuleSetNamePage != null)
					{
						sRuleSetType = oRuleSetNamePage.getProperty("pyRuleSetType").toString();
					}
					else
					{
						oImportValidationResult.setValid(false);

						List<String> oKeyList = new ArrayList<String>();
						if(mRuleSetNotFoundErrorMap.containsKey(sRuleSetName))
						{
							oKeyList = mRuleSetNotFoundErrorMap.get(sRuleSetName);
						}
						oKeyList.add(sKey);
						mRuleSetNotFoundErrorMap.put(sRuleSetName, oKeyList);
					}
				}

				// Any non-empty type other than Branch, compared ignoring case, fails. For
				// example, a cached type of Standard files the instance key under its RuleSet
				// name.
				if( ("Branch".equalsIgnoreCase(sRuleSetType) == false) && ("".equals(sRuleSetType) == false))
				{
					oImportValidationResult.setValid(false);

					List<String> oKeyList = new ArrayList<String>();
					if(mNonBranchRuleSetErrorMap.containsKey(sRuleSetName))
					{
						oKeyList = mNonBranchRuleSetErrorMap.get(sRuleSetName);
					}
					oKeyList.add(sKey);
					mNonBranchRuleSetErrorMap.put(sRuleSetName, oKeyList);
				}
			}
		}

		// The maps are rendered only after a failure, in this order: not-found, then non-branch,
		// then no-RuleSet.
		if(oImportValidationResult.isValid() == false)
		{
			oImportValidationResult = this.collectValidationErrors(oImportValidationResult, aPegaArchive, RULESET_NOT_FOUND_ERROR);
			oImportValidationResult = this.collectValidationErrors(oImportValidationResult, aPegaArchive, NON_BRANCH_ERROR);
			oImportValidationResult = this.collectValidationErrors(oImportValidationResult, aPegaArchive, NO_ASSOCIATED_RULESET_ERROR);
		}

		return oImportValidationResult;
	}

	private boolean checkSystemSetting()
	{
		String possibleSetting = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RulesEngine", ALLOW_ONLY_BRANCH_SETTING_KEY);

		// Boolean.valueOf is true only for the text true in any case, so a null or any other value
		// turns validation off.
		return Boolean.valueOf(possibleSetting);
	}

	private void prepopulateRuleSetTypes(PegaArchive aPegaArchive)
	{
		SortedSet<String> oRuleSetTree = aPegaArchive.getInventory().getRuleSets();

		Iterator<String> oInstanceIterator = oRuleSetTree.iterator();

		while (oInstanceIterator.hasNext())
		{
			String sRuleSetName = oInstanceIterator.next().toUpperCase();

			// A cached name is skipped, so a shared RuleSet takes its type from the first archive
			// whose page loaded.
			if(mRuleSetMap.containsKey(sRuleSetName) == false)
			{
				ClipboardPage oInstancePage = null;

				try
				{
					oInstancePage = aPegaArchive.getPage("RULE-RULESET-NAME " + sRuleSetName);
				}
				catch (PegaArchiveException e)
				{
					oLog.error("Error getting instance with key RULE-RULESET-NAME " + sRuleSetName, e);
				}

				// A page that is absent or failed to load is only logged. The name stays uncached,
				// so the database lookup can still resolve it.
				if (oInstancePage != null)
				{
					String sRuleSetType = oInstancePage.getProperty("pyRuleSetType").toString();

					mRuleSetMap.put(sRuleSetName, sRuleSetType);
				}
			}
		}
	}

	private void prepopulateRuleSetTypes(ApplicationBundle aAppBundle) throws PRException
	{
		ApplicationStep [] oSteps = aAppBundle.getApplicationSteps();

		for(ApplicationStep oStep: oSteps)
		{
			if(oStep.isParFile())
			{
				PegaArchive oPegaArchive = aAppBundle.getArchive(oStep);

				this.prepopulateRuleSetTypes(oPegaArchive);
			}
		}
	}

	private ImportValidationResult collectValidationErrors(ImportValidationResult aResult, PegaArchive aPegaArchive, String aErrorType) throws PRException
	{
		StringBuilder sErrors = StringBuilderFactory.acquire();
		sErrors.append(aErrorType);
		Map<String,List<String>> oErrorMap = null;
		// The message text itself selects the map, so only the three constants are accepted; any
		// other text throws.
		if(NON_BRANCH_ERROR.equalsIgnoreCase(aErrorType))
		{
			oErrorMap = mNonBranchRuleSetErrorMap;
		}
		else if(RULESET_NOT_FOUND_ERROR.equalsIgnoreCase(aErrorType))
		{
			oErrorMap = mRuleSetNotFoundErrorMap;
		}
		else if(NO_ASSOCIATED_RULESET_ERROR.equalsIgnoreCase(aErrorType))
		{
			oErrorMap = mNoAssociatedRuleSetErrorMap;
		}
		else
		{
			throw(new PRException("Illegal Error Type: " + aErrorType));
		}

		Set<String> oKeySet = oErrorMap.keySet();
		Iterator<String> oErrorIterator = oKeySet.iterator();

		while(oErrorIterator.hasNext())
		{
			String sKey = oErrorIterator.next();
			List<String> sHandles = oErrorMap.get(sKey);

			// Each entry names the archive file, the RuleSet and its instance keys. For example,
			// two failing instances give Keys: [K1, K2].
			sErrors.append(" Archive: " + aPegaArchive.getFileName() + ", RuleSetName: " + sKey + ", Keys: " + sHandles.toString());

			aResult.addError(sErrors.toString());
		}

		return aResult;
	}
}
