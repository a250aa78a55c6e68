package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.external.util.ICollector;
import com.lanritec.belvarex.deploy.internal.log.LogBase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;

import java.util.Set;

/** Implementation of generating a rule inventory from user supplied data. Each {@link NameVersionPair} adds an
 * entire ruleset to the inventory with the parameters supplied by the user. NRR keys can also be added in a
 * {@link Set} of String Primary Keys.
 */
public class RuleInventoryGeneratorImpl extends LogBase implements RuleInventoryGenerator
{
	/** Standard generated "Version" member. */
	private static final String VERSION = ModuleVersion.register("$Id: RuleInventoryGeneratorImpl.java 122400 2015-01-29 20:54:43Z PatLee $");
	/** Standard Serial ID generated for serializable classes. */
    private static final long serialVersionUID = 1L;

	private static final String LOG_ID_GENERATE_RULE_INVENTORY = "GenerateRuleInventory";

	/** Constructor. Sets up status bar items. */
    public RuleInventoryGeneratorImpl()
    {
    	super();

    	// One tracked step sized 100, matching the percentage passed to setProgress.
    	addTrackedStep(LOG_ID_GENERATE_RULE_INVENTORY, 100);
    }

    /* (non-Javadoc)
	 * @see com.lanritec.belvarex.updatemanager.scan.RuleInventoryGenerator#generateRuleInventory(java.util.Set, java.util.Set)
	 */
	public Inventory generateRuleInventory(Set<NameVersionPair> aRuleSetNameAndVersions, Set<String> aNRRKeys)
	{
		// Clears the tracked progress so a second call on the same instance starts again from
		// zero.
		reset();

    	final ICollector oCollector = PREngineProvider.getDeploy().getRuleMgmtUtils().createCollector();

    	oCollector.setSkipLoggingOfMissingInstances();

    	if (aRuleSetNameAndVersions != null)
    	{
    		final int iNumberRulesets = aRuleSetNameAndVersions.size();
    		int iRulesetsProcessed = 0;
    		for (NameVersionPair oRulesetPair : aRuleSetNameAndVersions)
    		{
    			// A null name aborts the whole call; rulesets added before it are discarded with
    			// the collector.
    			if (oRulesetPair.name == null)
    			{
    				throw new IllegalArgumentException("Ruleset Name cannot be null");
    			}
    			if (oRulesetPair.version != null)
    			{
    				// The same version is passed as both bounds, so only that exact version of the
    				// ruleset is collected.
    				oCollector.addRuleSet(oRulesetPair.name, oRulesetPair.version, oRulesetPair.version);
    			}
    			else
    			{
    				// With no version, the whole ruleset is added as the collector sees fit.
    				oCollector.addRuleSet(oRulesetPair.name);
    			}
    			// The counter is bumped before the check, so progress is reported after rulesets
    			// 20, 40, 60 and so on; with 45 rulesets the last report is 40 of 45, about 88.9
    			// percent, and logComplete below closes the step.
    			if (++iRulesetsProcessed % 20 == 0)
    			{
    				// update progress every 20 rulesets processed
    				setProgress(LOG_ID_GENERATE_RULE_INVENTORY, 100 * ((float) iRulesetsProcessed / iNumberRulesets));
    			}
    		}
    	}

    	if (aNRRKeys != null)
    	{
    		oCollector.addKey(aNRRKeys);
    	}

    	logComplete();

    	final Inventory oInventory = oCollector.getInventory();
		return oInventory;
	}

}
