/*
 * Declares a schema inventory that grows by adding clipboard pages, where each add takes a
 * new-instance flag and returns a SchemaInventoryInstance, and that also accepts view ordering
 * lists. It narrows stream and iterator to SchemaInventoryInstanceImpl and adds unique iteration,
 * count and inventory accessors, whose meaning is left to the implementation.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaInventory;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaInventoryInstance;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface ISchemaInventory extends SchemaInventory
    {
    String VERSION = ModuleVersion.register("$Id: ISchemaInventory.java 178003 2016-02-24 12:14:18Z UserBeta $");

    void addViewOrdering(List<String> viewOrdering);

    SchemaInventoryInstance add(ClipboardPage cp, boolean newInstance);

    Iterator<SchemaInventoryInstanceImpl> uniqueIterator();

    int getUniqueEntryCount();

    ISchemaInventory getUniqueInventory();
    
    @Override
    Stream<SchemaInventoryInstanceImpl> stream();
    
    @Override
    Iterator<SchemaInventoryInstanceImpl> iterator();

    }
