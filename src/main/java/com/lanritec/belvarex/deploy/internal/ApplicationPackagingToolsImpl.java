/*
 * Collects the user identifiers of every operator record in a set of access groups and appends to
 * a list property the ones it does not already hold. One query runs per access group on the
 * current thread's database. The results are merged into a sorted set, so an operator found in
 * several groups is added once. The additions land after the existing entries, in ascending string
 * order.
 */
package com.lanritec.belvarex.deploy.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.util.PXResultsIterator;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ApplicationPackagingTools;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers of application packaging on the current thread's database.
 */
public class ApplicationPackagingToolsImpl implements ApplicationPackagingTools
{
    private static final String VERSION = ModuleVersion.register("$Id: ApplicationPackagingToolsImpl.java $");

    /**
     * Adds to the list property the operators (pyUserIdentifier) whose access group is one of the
     * given ones, each once, in order; the ones it already holds are kept.
     */
    @Override
    public void populateListPropertyWithOperatorsFromAccessGroups(ClipboardProperty clipboardProperty,
            Set<String> accessGroups) throws DatabaseException
    {
        Database db = ThreadContainer.get().getDatabase();
        // The TreeSet removes duplicates across groups and fixes the order of the additions: if
        // operators "b" and "a" are found in that order, "a" is still added before "b".
        Set<String> operators = new TreeSet<String>();
        for (String accessGroup : accessGroups)
        {
            // Each group gets a fresh query page, so each group's results are read separately.
            ClipboardPage query = ClipboardPageFactory.acquire();
            query.putString("pxObjClass", "Code-Pega-List");
            query.putString("pyMaxRecords", "0");
            query.putString("pyAccessGroup", accessGroup);
            db.executeRDB("SELECT pyUserIdentifier AS \"pyUserIdentifier\" FROM {Class:Data-Admin-Operator-ID}"
                    + " WHERE pyAccessGroup = {.pyAccessGroup}", query);
            PXResultsIterator results = new PXResultsIterator(query);
            while (results.hasNext())
            {
                operators.add(results.next().getString("pyUserIdentifier"));
            }
        }
        Set<String> present = new TreeSet<String>();
        // List values are indexed from 1. This snapshot of the existing entries stops an operator
        // already present from being added twice. An empty accessGroups set adds nothing.
        for (int i = 1; i <= clipboardProperty.size(); i++)
        {
            present.add(clipboardProperty.getStringValue(i));
        }
        for (String operator : operators)
        {
            if (!present.contains(operator))
            {
                clipboardProperty.add(operator);
            }
        }
    }
}
