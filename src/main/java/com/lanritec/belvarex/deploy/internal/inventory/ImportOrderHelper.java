package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This ImportHelper provides information and logic for use by ImportAgent implementations to
 * determine rule import ordering to satisfy higher level dependency rules.
 *
 */
public class ImportOrderHelper
{
    private static final String VERSION = ModuleVersion.register("$Id: ImportOrderHelper.java 178003 2016-02-24 12:14:18Z UserBeta $");

    /**
     * Prevent Instantiation
     */
    private ImportOrderHelper()
    {
        super();
    }

    /**
     * Compares two inventory instances to determine import order
     * @param info1 The first inventory instance
     * @param info2 The second inventory instance
     * @return -1 if info1 ranks before info2, 1 if it ranks after; for equal rankings,
     *         the comparison of the instance keys
     */
    public static int compare(IParInventory.IInventoryInstance info1, IParInventory.IInventoryInstance info2)
    {
        int pageClassValue1 = getPriorityRanking(info1.getClassName());
        int pageClassValue2 = getPriorityRanking(info2.getClassName());
        if (pageClassValue1 < pageClassValue2)
        {
            return -1;
        }
        else if (pageClassValue1 > pageClassValue2)
        {
            return 1;
        }
        else
        {
            //If they are equal, then, just return the comparison of keys, sort-of random but
            //at least deterministic.
            return info1.getKey().compareTo(info2.getKey());
        }
    }

    /**
     * Evaluates the priority order for a given classname loaded from an inventory instance when considering the import.
     * This is based on an evaluation of a class names dependencies.
     * @param pageClass A string indicating the instances pageclass and involved in priority evaluation.
     * @return The pageclass ranking as an int where lower numbers indicate higher priority
     */
    public static int getPriorityRanking(final String pageClass)
    {

        if ("Rule-Obj-Class".equals(pageClass))
        {
            return 1;
        }
        else if (pageClass.startsWith("Data-Admin-DB-"))
        {
            return 2;
        }
        else if (pageClass.startsWith("Rule-RuleSet"))
        {
            return 3;
        }
        else if ("Rule-Application".equals(pageClass))
        {
            return 4;
        }
        else if (pageClass.startsWith("Rule-Obj-Property"))
        {
            return 5;
        }
        else if ("Rule-Utility-Function".equals(pageClass)
                || "Rule-Utility-Library".equals(pageClass))
        {
            return 6;
        }
        else if ("Rule-Declare-Index".equals(pageClass))
        {
            return 7;
        }
        else if (pageClass.startsWith("Rule-Circumstance-Template"))
        {
            return 8;
        }
        else if (pageClass.startsWith("Rule-"))
        {
            switch (pageClass)
            {
                case "Rule-Declare-Trigger":return 10;
                case "Rule-Agent-Queue":
                case "Rule-Async-JobScheduler":
                case "Rule-Async-QueueProcessor":
                    return 11;
                default:
                    // Rank 9 sits between Circumstance-Template (8) and Declare-Trigger (10), so
                    // ordinary rules are imported before triggers and queue or async processors.
                    return 9;/* All other Rule-* classes that aren't in above sub-imports */
            }
        }
        else
        {
            // Class names that are not rules, and not covered above, are imported last.
            return 12; /* All other ones */
        }
    }

    /**
     * Determines if a given class name should be imported before another classname
     * based on import order evaluation.
     * @param aClassName The class to be imported
     * @param aPriorToClass The class to be potentially imported after the first
     * @return True if the first class name should be imported first; else, false.
     *         Equivalent rankings evaluate as false.
     */
    public static boolean importBefore(String aClassName, String aPriorToClass)
    {
        // Strictly less than: two classes of the same rank, for example "Rule-Obj-Class" with
        // itself, give false.
        return (getPriorityRanking(aClassName) < getPriorityRanking(aPriorToClass));
    }



}
