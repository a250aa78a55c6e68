/*
 * Ranks instances for a rules move by the class prefix of their key, then breaks ties within a
 * rank by the key itself. The rank is found without regard to case, while the tie-break is
 * case-sensitive.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.deploy.external.inventory.IParInventory.IInventoryInstance;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Comparator;

/**
 * The order of a rules move (Inventory.MAPORDER_RULESMOVE): ruleset names, ruleset versions,
 * classes, properties and edit-validate rules come first, in that order, then everything else;
 * within a rank, by key (case-sensitive, so keys that differ only in case stay apart).
 */
public class RulesMoveComparator implements Comparator<IInventoryInstance>, Serializable
{
    private static final long serialVersionUID = -6382367493854730686L;
    private static final String VERSION = ModuleVersion.register("$Id: RulesMoveComparator.java $");

    @Override
    public int compare(IInventoryInstance aFirst, IInventoryInstance aSecond)
    {
        String key1 = aFirst.getKey();
        String key2 = aSecond.getKey();
        // Ranks use the lowercased key, so "Rule-Obj-Class X" still gets rank 3, while the
        // original keys are kept for the tie-break.
        int rank1 = getValue(key1.toLowerCase());
        int rank2 = getValue(key2.toLowerCase());
        if (rank1 != rank2)
        {
            return rank1 < rank2 ? -1 : 1;
        }
        // Same rank: plain string order on the original keys, so "RULE-A" sorts before "Rule-A"
        // and the two are never equal.
        return key1.compareTo(key2);
    }

    /** The rank of a key by the class it begins with. */
    private int getValue(String aKey)
    {
        if (aKey.startsWith("rule-ruleset-name"))
        {
            return 1;
        }
        else if (aKey.startsWith("rule-ruleset-version"))
        {
            return 2;
        }
        else if (aKey.startsWith("rule-obj-class"))
        {
            return 3;
        }
        else if (aKey.startsWith("rule-obj-property"))
        {
            return 4;
        }
        else if (aKey.startsWith("rule-edit-validate"))
        {
            return 5;
        }
        // Keys with none of the five prefixes share the last rank.
        return 6;
    }
}
