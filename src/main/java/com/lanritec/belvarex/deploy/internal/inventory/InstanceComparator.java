/*
 * Compares two instances by the column that the order code picks, flips the sign for descending
 * codes, and falls back to the key. Only instances with equal keys therefore compare as equal. The
 * constructor rejects codes outside the ORDER_RULESET_ASC to ORDER_CATEGORY_DSC range, and any
 * in-range code that column() does not name sorts by category.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.deploy.external.inventory.IParInventory.IInventoryInstance;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders inventory instances by one column, as the Inventory.ORDER_* sort codes name it: ruleset,
 * version, class, key, selection or category, ascending for the even codes and descending for the
 * odd ones; instances equal in the column are ordered by key, so none collapse in a sorted set.
 */
public class InstanceComparator implements Comparator<IInventoryInstance>, Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id: InstanceComparator.java $");

    private final int mOrder;

    /**
     * @param aOrder one of Inventory.ORDER_RULESET_ASC ... ORDER_CATEGORY_DSC
     */
    public InstanceComparator(int aOrder)
    {
        if (aOrder < Inventory.ORDER_RULESET_ASC || aOrder > Inventory.ORDER_CATEGORY_DSC)
        {
            throw new IllegalArgumentException("Not a column sort order: " + aOrder);
        }
        mOrder = aOrder;
    }

    @Override
    public int compare(IInventoryInstance aFirst, IInventoryInstance aSecond)
    {
        int result = column(aFirst).compareTo(column(aSecond));
        // Odd codes are descending: the column result is negated, but the key tie-break below is
        // not, so ties stay in ascending key order either way.
        if (mOrder % 2 == 1)
        {
            result = -result;
        }
        return result != 0 ? result : aFirst.getKey().compareTo(aSecond.getKey());
    }

    private String column(IInventoryInstance aInstance)
    {
        switch (mOrder)
        {
        case Inventory.ORDER_RULESET_ASC:
        case Inventory.ORDER_RULESET_DSC:
            return aInstance.getRuleSetName();
        case Inventory.ORDER_VERSION_ASC:
        case Inventory.ORDER_VERSION_DSC:
            return aInstance.getRuleSetVersion();
        case Inventory.ORDER_CLASS_ASC:
        case Inventory.ORDER_CLASS_DSC:
            return aInstance.getClassName();
        case Inventory.ORDER_KEY_ASC:
        case Inventory.ORDER_KEY_DSC:
            return aInstance.getKey();
        case Inventory.ORDER_SELECTED_ASC:
        case Inventory.ORDER_SELECTED_DSC:
            // Compared as text, "false" sorts before "true", so the ascending order lists
            // unselected instances first.
            return String.valueOf(aInstance.isSelected());
        default:
            return aInstance.getCategory();
        }
    }
}
