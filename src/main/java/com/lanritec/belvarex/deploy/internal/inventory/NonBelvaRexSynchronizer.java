package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;

import java.util.Set;
import java.util.TreeSet;

/**
 * Synchronizer used for data-only imports.
 */
public class NonBelvaRexSynchronizer extends ImportSynchronizer
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  public NonBelvaRexSynchronizer(Set<String> aBypassUpdateClasses, Set<String> aBypassDeleteClasses, boolean aHotFixMode)
  {
    super(aBypassUpdateClasses, aBypassDeleteClasses, aHotFixMode);
  }
  
  /**
   * This import is being done from a data-only kit. All class definitions for classes to be
   * imported must already be present in the database. For BelvaRex classes, every instance gets
   * save mode 0; anything else is handled by the base class.
   */
  @Override
  protected void synchronizeOnClass(ParInventory inventory, String classStr, EngineClassDefinition.I classDefn) throws PRException
  {
    // In a data only import all the class definitions already exist.
    // Check to see if the class is null and throw an exception.
    if ( null == classDefn )
    {
      // The message reports the schema of the Rule-Obj-Class table so the missing definition can
      // be looked for there.
      throw new PRException("Cannot find class definition " + classStr + " in rules schema " +
                            PREngineProvider.getData().getClass("Rule-Obj-Class").getTable().getSchemaNameForTable(false) +
                            ". During a data only import all class definitions must already be present in the database.");
    }
    else if ("BelvaRex".equals(classDefn.getDatabase()))
    {
      // If this class definition is for the BelvaRex database then set the save mode of all its instances.
      for (Inventory.InventoryInstance inst : (TreeSet<Inventory.InventoryInstance>) inventory.getCollectionForClass(classStr))
      {
        inst.setSaveMode(0);
      }
    }
    else
    {
      // Otherwise just call the base class.
      super.synchronizeOnClass(inventory, classStr, classDefn);
    }
  }

}
