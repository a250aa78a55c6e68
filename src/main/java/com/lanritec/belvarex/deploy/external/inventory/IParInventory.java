/*
 * Declares an inventory of instances, each giving an instance key and a rule-set key for
 * order-insensitive comparison. Instances can be added, removed, merged in from another inventory
 * and streamed. The inventory also carries an ordered table list, rule-set filters, rule sets for
 * chopping and properties supplied by the caller.
 */
package com.lanritec.belvarex.deploy.external.inventory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;

import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

public interface IParInventory extends Inventory
{

    static final String VERSION = ModuleVersion.register("$Id: IParInventory.java 152874 2015-09-09 13:23:12Z AlexMorgan $");

    public interface IInventoryInstance extends Inventory.InventoryInstance
    {
        /**
         * @return A string containing Class:InsName.
         */
        public String getInsKey();
        
        /**
         * @return A string which may be used for order-insensitive comparison.
         */
        public String getRuleSetCompareKey();
    }
    
    public void add(IInventoryInstance par);

    public boolean remove(IInventoryInstance par);

    public void addAll(IParInventory par);

    public boolean shouldBeRebuilt();

    public boolean hasSimilarInsName(String sInsName);

    public Stream<IInventoryInstance> stream();

    public void addClassToOrderedTableList(String sClassName);

    public List<String> getOrderedTableList();

    public Set<String> getRuleSetsForChop();

    /**
     * Filters arrive as any Collection but are read back through getFilterByRuleSets as a List.
     */
    public void addFilterByRuleSets(Collection<String> aFilterByRuleSets);

    public List<String> getFilterByRuleSets();
    
    public void setProperties(Properties oProperties);

}
