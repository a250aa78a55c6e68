/*
 * Gives import-time DDL the same tenant id decisions as DefaultMultiTenantPolicy. Every answer
 * follows the single flag set at construction, and all answers are false when that flag is false.
 */
package com.lanritec.platform.schemamanagement.internal.mt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;

/**
 * Policy for the DDL an archive import renders (ImportDDLGenerator). Tables are read without their
 * tenant id column (SQLTable and the index readers drop it), both from the database and from the
 * archive, so an import into the shared tenant of a multitenant system has to render it again like
 * any other change there: the tenant id column on the table, in the primary key and in unique
 * indexes. No part shows a rule in which an import differs from other schema changes.
 */
class ImportMultiTenantPolicy implements MultiTenantPolicy
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final boolean isMTAndShared;

  ImportMultiTenantPolicy(boolean isMTAndShared)
  {
    this.isMTAndShared = isMTAndShared;
  }

  @Override
  public boolean shouldAddTenantIdToIndex(boolean isDeskTopIndex, boolean isPK)
  {
    // Same rule as the default policy, so an imported table gets the tenant id in the same indexes
    // as a table changed at run time; keeping the two policies alike keeps the two kinds of table
    // alike.
    return isMTAndShared && (isDeskTopIndex || isPK);
  }

  @Override
  public boolean shouldAddTenantIdToTable()
  {
    return isMTAndShared;
  }

  @Override
  public boolean shouldAddTenantIdToPrimaryKey()
  {
    return isMTAndShared;
  }
}
