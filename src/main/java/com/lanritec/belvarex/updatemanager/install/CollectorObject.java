/*
 * Immutable holder that pairs a collected schema change's hotfix ID with its inventory entry and
 * table definition; it only stores the three values given to its constructor and returns them
 * unchanged.
 */
package com.lanritec.belvarex.updatemanager.install;

import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaInventoryInstance;
import com.lanritec.platform.schemageneration.table.Table;

/**
 * A schema change collected from a hotfix: the hotfix that brings it, its inventory entry and
 * its table definition.
 */
class CollectorObject
{
  private final String mHotfixID;

  private final SchemaInventoryInstance mSchemaInventoryInstance;

  private final Table mTableDef;

  /**
   * No argument is checked, so null values are kept as given.
   */
  CollectorObject(String aHotfixID, SchemaInventoryInstance aSchemaInventoryInstance, Table aTableDef)
  {
    mHotfixID = aHotfixID;
    mSchemaInventoryInstance = aSchemaInventoryInstance;
    mTableDef = aTableDef;
  }

  String getHotfixID()
  {
    return mHotfixID;
  }

  SchemaInventoryInstance getSchemaInventoryInstance()
  {
    return mSchemaInventoryInstance;
  }

  Table getTableDef()
  {
    return mTableDef;
  }
}
