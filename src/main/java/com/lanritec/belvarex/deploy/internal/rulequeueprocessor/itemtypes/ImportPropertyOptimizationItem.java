/*
 * Holds one deferred optimization in one of two exclusive forms: a class with property names, or a
 * Rule-Declare-Index key, with the unused fields left as empty strings or an empty list.
 * saveFieldsToPage and the page constructor write and read the same four properties, so an item
 * survives being stored as a queue page and rebuilt by RuleQueueItemFactory. dispatch picks the
 * form by whether ruleDeclareIndexKey is non-empty and passes the work to the engine's column
 * populator.
 */
package com.lanritec.belvarex.deploy.internal.rulequeueprocessor.itemtypes;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.internal.rulequeueprocessor.RuleQueueItem;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The optimization that an import leaves to be done: populating the columns of properties it
 * optimized in a class, or filling the index of a Rule-Declare-Index it brought in (its applies-to
 * class's instances saved again with their indexes). Dispatching schedules a column population
 * job under the access group of the requestor.
 */
public class ImportPropertyOptimizationItem extends RuleQueueItem
{
    private static final String VERSION = ModuleVersion.register("$Id: ImportPropertyOptimizationItem.java $");

    private static final String SYNC_KEY_PROP = "pxImportSynchronizationKey";
    private static final String CLASS_PROP = "pyClassName";
    private static final String PROPERTIES_PROP = "pyPropertyNames";
    private static final String DECLARE_INDEX_PROP = "pyRuleDeclareIndexKey";

    private final String importKey;
    private final String className;
    private final List<String> properties;
    private final String ruleDeclareIndexKey;

    /** Populates the columns of the properties of the class. */
    public ImportPropertyOptimizationItem(String className, List<String> properties, String importKey)
            throws DatabaseException
    {
        this.importKey = importKey;
        this.className = className;
        this.properties = properties;
        // An empty key marks the properties form. dispatch calls length() on it, so it must not be
        // null.
        this.ruleDeclareIndexKey = "";
    }

    /** Fills the index of the Rule-Declare-Index of the key. */
    public ImportPropertyOptimizationItem(String ruleDeclareIndexKey, String importKey) throws DatabaseException
    {
        this.importKey = importKey;
        this.className = "";
        // An empty, mutable list keeps the loop in saveFieldsToPage and the LinkedHashSet copy in
        // dispatch working for the index form.
        this.properties = new ArrayList<String>();
        this.ruleDeclareIndexKey = ruleDeclareIndexKey;
    }

    /** Reconstitutes the item from its stored page. */
    public ImportPropertyOptimizationItem(ClipboardPage page)
    {
        super(page);
        this.importKey = page.getString(SYNC_KEY_PROP);
        this.className = page.getString(CLASS_PROP);
        this.ruleDeclareIndexKey = page.getString(DECLARE_INDEX_PROP);
        this.properties = new ArrayList<String>();
        // The stored list is read from index 1 through size(), which keeps the stored order.
        ClipboardProperty list = page.getProperty(PROPERTIES_PROP);
        for (int i = 1; i <= list.size(); i++)
        {
            properties.add(list.getStringValue(i));
        }
    }

    @Override
    protected void saveFieldsToPage(ClipboardPage page)
    {
        page.putString(SYNC_KEY_PROP, importKey);
        page.putString(CLASS_PROP, className);
        page.putString(DECLARE_INDEX_PROP, ruleDeclareIndexKey);
        ClipboardProperty list = page.getProperty(PROPERTIES_PROP);
        // Clearing first makes a re-save replace the stored names instead of appending to the
        // names already on the page.
        list.clearValue();
        for (String property : properties)
        {
            list.add(property);
        }
    }

    @Override
    protected String getPxObjClass()
    {
        return "System-Import-Queue-PropertyOptimization";
    }

    @Override
    protected void dispatch(PRThread thread) throws PRException
    {
        // The population is scheduled under the access group of the requestor running the
        // dispatch, not of whoever created the item.
        String accessGroup = thread.getRequestorPage().getString("pyAccessGroup");
        if (ruleDeclareIndexKey.length() > 0)
        {
            // The key is opened as a stored instance. A missing index fails the dispatch with a
            // PRException rather than scheduling nothing.
            ClipboardPage declareIndex = thread.getDatabase().open(ruleDeclareIndexKey, false);
            if (declareIndex == null)
            {
                throw new PRException("The imported declare index " + ruleDeclareIndexKey + " is not there");
            }
            // The index form schedules the whole class named by the index rule's pyClassName,
            // starting now, and passes true as the final flag.
            PREngineProvider.getData().getColumnPopulator().schedulePopulation(declareIndex.getString(CLASS_PROP),
                    accessGroup, null, new Date(), true);
        }
        else
        {
            // The LinkedHashSet drops duplicate property names but keeps their first order, so [A,
            // B, A] becomes {A, B}.
            PREngineProvider.getData().getColumnPopulator().schedulePopulationForProperties(className,
                    new LinkedHashSet<String>(properties), accessGroup, null, new Date());
        }
    }

    public String getImportKey()
    {
        return importKey;
    }
}
