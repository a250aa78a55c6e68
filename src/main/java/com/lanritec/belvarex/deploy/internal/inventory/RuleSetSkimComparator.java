/*
 * Orders inventory instances for ruleset maintenance: they are grouped by ruleset name, then by
 * version, and the shared import order helper settles any ties.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.deploy.external.inventory.IParInventory.IInventoryInstance;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Comparator;

/**
 * The order of ruleset maintenance (a skim, Inventory.MAPORDER_RULESETMAINT): by ruleset name,
 * then ruleset version, then in import order.
 */
public class RuleSetSkimComparator implements Comparator<IInventoryInstance>, Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id: RuleSetSkimComparator.java $");

    @Override
    public int compare(IInventoryInstance aFirst, IInventoryInstance aSecond)
    {
        int result = aFirst.getRuleSetName().compareTo(aSecond.getRuleSetName());
        if (result == 0)
        {
            result = aFirst.getRuleSetVersion().compareTo(aSecond.getRuleSetVersion());
        }
        // Only instances with the same ruleset name and version reach the import order, so it
        // decides the order within one ruleset version.
        return result != 0 ? result : ImportOrderHelper.compare(aFirst, aSecond);
    }
}
