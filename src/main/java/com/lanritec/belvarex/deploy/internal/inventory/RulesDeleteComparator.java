/*
 * Reverses the import order for deletes by handing both instances to the import order helper with
 * their places swapped.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.deploy.external.inventory.IParInventory.IInventoryInstance;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Comparator;

/**
 * The order of deletes (Inventory.DELETE_ORDER_DEFAULT): the reverse of the import order, so that
 * what was imported last (the instances that stand on classes, tables and properties) goes
 * first, and the definitions go last.
 */
public class RulesDeleteComparator implements Comparator<IInventoryInstance>, Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id: RulesDeleteComparator.java $");

    @Override
    public int compare(IInventoryInstance aFirst, IInventoryInstance aSecond)
    {
        // Swapping the arguments flips the sign: if the import order puts A before B, this puts B
        // before A.
        return ImportOrderHelper.compare(aSecond, aFirst);
    }
}
