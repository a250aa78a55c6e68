/*
 * Extends SchemaInventoryInstance with a setter, so an entry's display name can be changed after
 * the entry is created.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaInventoryInstance;

public interface ISchemaInventoryInstance extends SchemaInventoryInstance
    {
    String VERSION = ModuleVersion.register("$Id: ISchemaInventoryInstance.java 152013 2015-09-03 12:35:03Z UserGamma $");
    void setDisplayName(String name);
    }
