/*
 * Orders inventory instances by their keys, as each key's compareTo defines, and holds no state of
 * its own, so one instance can be shared and serialized.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.deploy.external.inventory.IParInventory.IInventoryInstance;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Comparator;

/**
 * The natural order of inventory instances (Inventory.MAPORDER_NATURAL): the order of their keys.
 */
public class NaturalOrderComparator implements Comparator<IInventoryInstance>, Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id: NaturalOrderComparator.java $");

    @Override
    public int compare(IInventoryInstance aFirst, IInventoryInstance aSecond)
    {
        // Neither the instances nor their keys are checked, so a null first instance or a null
        // first key throws NullPointerException instead of sorting.
        return aFirst.getKey().compareTo(aSecond.getKey());
    }
}
