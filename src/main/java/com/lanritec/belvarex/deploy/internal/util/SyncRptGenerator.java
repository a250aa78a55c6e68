/*
 * Builds a plain-text report of what a synchronization import will do. Requests are queued with
 * addRptReq. genSyncReport then runs each request through the InstanceMapParser built from the
 * sync data and lists the selected instances with their save modes, followed by a tally for each
 * save mode. Requests are kept after a report, so calling genSyncReport again repeats every
 * section.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The synchronization report of an application: for each ruleset asked for, its instances with
 * what the import does to each (the save mode), and the count of each action.
 */
public class SyncRptGenerator
{
    private static final String VERSION = ModuleVersion.register("$Id: SyncRptGenerator.java $");

    private final InstanceMapParser mParser;
    /**
     * Each request is {ruleSet, filter, action}, with the two ints boxed as Integer; genSyncReport
     * casts them back by position.
     */
    private final List<Object[]> mRequests = new ArrayList<Object[]>();

    public SyncRptGenerator(Map<String, Inventory.InventoryInstance> aSyncData)
    {
        mParser = new InstanceMapParser(aSyncData);
    }

    /** Asks for the instances of a ruleset, with an {@link InstanceMapParser} filter and action. */
    public void addRptReq(String aRuleSet, int aFilter, int aAction)
    {
        mRequests.add(new Object[] { aRuleSet, aFilter, aAction });
    }

    public String genSyncReport()
    {
        StringBuilder report = new StringBuilder();
        for (Object[] request : mRequests)
        {
            String ruleSet = (String) request[0];
            List<Inventory.InventoryInstance> instances = mParser.select(ruleSet, (Integer) request[1], (Integer) request[2]);
            // A TreeMap, so the tallies print sorted by save-mode name.
            Map<String, Integer> counts = new TreeMap<String, Integer>();
            report.append("RuleSet ").append(ruleSet).append(": ").append(instances.size()).append(" instances\n");
            for (Inventory.InventoryInstance instance : instances)
            {
                String action = instance.getSaveModeString();
                // For example, modes "Add", "Add", "Replace" end as Add: 2 and Replace: 1, printed
                // after the instance lines of that ruleset.
                counts.put(action, counts.containsKey(action) ? counts.get(action) + 1 : 1);
                report.append("  ").append(action).append('\t').append(instance.getKey()).append('\n');
            }
            for (Map.Entry<String, Integer> count : counts.entrySet())
            {
                report.append("  ").append(count.getKey()).append(": ").append(count.getValue()).append('\n');
            }
        }
        return report.toString();
    }
}
