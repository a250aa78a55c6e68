/*
 * Turns a ParInventory into a stream per request. It picks the source list and subset predicate by
 * name, chains one filter per configured column filter, and adds a sort when the configuration has
 * one. The filters and the sort run only when the caller consumes the stream.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.deploy.external.inventory.IParInventory.IInventoryInstance;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.FilterSortConfiguration;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The subsets of an inventory (the Inventory.SET_* names) as streams, narrowed by the filters and
 * ordered by the sort of a filter-sort configuration:
 * <ul>
 * <li>ALL: every instance; INSERTS, UPDATES, NOCHANGE: by save mode;</li>
 * <li>LOCKED and AGED: updates of instances locked in the database, or older than the database copy;</li>
 * <li>DUPLICATED: instances paired with a database copy of the same rule; AGED_DUPLICATED: those
 * of them that are older than their copy;</li>
 * <li>REPURPOSED: instances given an override ruleset;</li>
 * <li>INTEGRATION_RESOURCE, DATA_INSTANCE, LIBRARIES, OPERATORS: integration resources and
 * system settings as the inventory lists them, libraries and functions to import, operators.</li>
 * </ul>
 */
public class InventoryWrapper
{
    private static final String VERSION = ModuleVersion.register("$Id: InventoryWrapper.java $");

    /**
     * The names that getAll understands. getAll does not reject other names; it returns every
     * instance for them, and isValidSubsetType lets a caller check a name beforehand.
     */
    private static final Set<String> SUBSET_TYPES = new HashSet<String>(Arrays.asList(Inventory.SET_ALL,
            Inventory.SET_INSERTS, Inventory.SET_UPDATES, Inventory.SET_NO_CHANGE, Inventory.SET_LOCKED_UPDATES,
            Inventory.SET_AGED_UPDATES, Inventory.SET_DUPLICATED, Inventory.SET_AGED_DUPLICATED,
            Inventory.SET_REPURPOSED, Inventory.SET_INTEGRATION_RESOURCE, Inventory.SET_DATA_INSTANCE,
            Inventory.SET_LIBRARIES, Inventory.SET_OPERATORS));

    private final ParInventory mInventory;

    public InventoryWrapper(ParInventory aInventory)
    {
        mInventory = aInventory;
    }

    public static boolean isValidSubsetType(String aSubsetType)
    {
        return SUBSET_TYPES.contains(aSubsetType);
    }

    @SuppressWarnings("unchecked")
    public Stream<IInventoryInstance> getAll(String aSubsetType, FilterSortConfiguration aConfig)
    {
        Stream<IInventoryInstance> instances;
        // These two subsets come from their own lists in the inventory, not from filtering the
        // main instances, so no subset predicate applies to them.
        if (Inventory.SET_INTEGRATION_RESOURCE.equals(aSubsetType))
        {
            instances = mInventory.getIntegrationResources().stream();
        }
        else if (Inventory.SET_DATA_INSTANCE.equals(aSubsetType))
        {
            instances = mInventory.getDataInstances().stream();
        }
        else
        {
            instances = mInventory.stream().filter(subset(aSubsetType));
        }
        for (FilterSortConfiguration.ColumnFilter filter : aConfig.getFilters())
        {
            // Each pass of the loop has its own filter variable, so each lambda keeps its own
            // column filter and the filters combine as AND. The cast requires every instance to be
            // an InventoryInstanceAbstract.
            instances = instances.filter(instance -> ((InventoryInstanceAbstract) instance).isMatch(filter));
        }
        if (aConfig.getSort().isPresent())
        {
            FilterSortConfiguration.ColumnSort sort = aConfig.getSort().get();
            // Sorts by the column's text in natural String order and reverses that for descending;
            // Stream.sorted keeps instances with equal values in their earlier order. An unknown
            // property throws here, when getAll is called, not when the stream runs.
            Comparator<IInventoryInstance> order = Comparator.comparing(column(sort.getSortProperty()));
            instances = instances.sorted(sort.isASC() ? order : order.reversed());
        }
        return instances;
    }

    private Predicate<IInventoryInstance> subset(String aSubsetType)
    {
        switch (aSubsetType)
        {
        case Inventory.SET_INSERTS:
            return IInventoryInstance::isInsert;
        case Inventory.SET_UPDATES:
            return IInventoryInstance::isUpdate;
        case Inventory.SET_NO_CHANGE:
            return IInventoryInstance::isNoChange;
        case Inventory.SET_LOCKED_UPDATES:
            // An instance counts here only if it is also an update, so a locked instance that is
            // an insert is left out.
            return instance -> instance.isUpdate() && instance.isLocked();
        case Inventory.SET_AGED_UPDATES:
            return instance -> instance.isUpdate() && instance.isAged();
        case Inventory.SET_DUPLICATED:
            // A paired database copy marks a duplicate, whatever the save mode.
            return instance -> ((InventoryInstanceAbstract) instance).getReferenceInstance() != null;
        case Inventory.SET_AGED_DUPLICATED:
            return instance -> ((InventoryInstanceAbstract) instance).getReferenceInstance() != null && instance.isAged();
        case Inventory.SET_REPURPOSED:
            return IInventoryInstance::hasOverride;
        case Inventory.SET_LIBRARIES:
            // Takes only selected rules that will be inserted or updated and that belong to one of
            // the two utility classes, matched case-sensitively; an unchanged library is left out.
            return instance -> instance.isRule() && instance.isSelected() && (instance.isUpdate() || instance.isInsert())
                    && ("Rule-Utility-Library".equals(instance.getClassName())
                            || "Rule-Utility-Function".equals(instance.getClassName()));
        case Inventory.SET_OPERATORS:
            // Matched ignoring case, unlike the library class names above.
            return instance -> "Data-Admin-Operator-ID".equalsIgnoreCase(instance.getClassName());
        default:
            // SET_ALL and any name without its own case keep every instance.
            return instance -> true;
        }
    }

    /** The value of a sortable column, by the property names the filters take. */
    private static Function<IInventoryInstance, String> column(String aProperty)
    {
        switch (aProperty)
        {
        case "pxClassName":
            return IInventoryInstance::getClassName;
        case "pxCategory":
            return IInventoryInstance::getCategory;
        case "pxRuleSet":
            return IInventoryInstance::getRuleSet;
        case "pxRuleSetVersion":
            return IInventoryInstance::getRuleSetVersion;
        case "pxAppliesTo":
            return IInventoryInstance::getAppliesTo;
        case "pxRuleName":
            return IInventoryInstance::getRuleName;
        case "pxUpdateOperator":
            return IInventoryInstance::getUpdateOperator;
        case "pxInsName":
            return IInventoryInstance::getInsName;
        case "pxKey":
            return IInventoryInstance::getKey;
        default:
            throw new IllegalArgumentException("The inventory cannot be sorted by " + aProperty);
        }
    }
}
