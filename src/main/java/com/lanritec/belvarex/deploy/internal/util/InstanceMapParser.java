/*
 * Returns, from a map of archive instances, those in one ruleset. select accepts only the show-all
 * filter and action, and throws IllegalArgumentException for any other value. It walks the map's
 * values in the map's own order and keeps each instance that inRuleSet matches.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Selects, from the synchronized instances of an archive (by key), those of a ruleset, under a
 * filter and an action; showing all of them is the one filter and action there is.
 */
public class InstanceMapParser
{
    private static final String VERSION = ModuleVersion.register("$Id: InstanceMapParser.java $");

    public static final int FILTER_SHOW_ALL = 0;

    public static final int ACTION_SHOW_ALL = 0;

    private final Map<String, Inventory.InventoryInstance> mInstances;

    public InstanceMapParser(Map<String, Inventory.InventoryInstance> aInstances)
    {
        // The map is held as passed, so later changes to it show in later selections.
        mInstances = aInstances;
    }

    /**
     * @param aRuleSet a ruleset name, or "name:version" to match the version too
     */
    public List<Inventory.InventoryInstance> select(String aRuleSet, int aFilter, int aAction)
    {
        if (aFilter != FILTER_SHOW_ALL || aAction != ACTION_SHOW_ALL)
        {
            throw new IllegalArgumentException("Unknown filter " + aFilter + " or action " + aAction);
        }
        List<Inventory.InventoryInstance> selected = new ArrayList<Inventory.InventoryInstance>();
        for (Inventory.InventoryInstance instance : mInstances.values())
        {
            if (inRuleSet(instance, aRuleSet))
            {
                selected.add(instance);
            }
        }
        return selected;
    }

    private static boolean inRuleSet(Inventory.InventoryInstance aInstance, String aRuleSet)
    {
        // A colon means a versioned name: MyRS:01-01-01 is compared with the instance's full
        // ruleset, and MyRS with its ruleset name alone. Both comparisons are case-sensitive.
        return aRuleSet.indexOf(':') >= 0 ? aRuleSet.equals(aInstance.getRuleSet())
                : aRuleSet.equals(aInstance.getRuleSetName());
    }
}
