package com.lanritec.platform.schemamanagement.internal.mt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;

/**
 * Policy for the DDL an archive import renders (ImportDDLGenerator). The import compares the
 * archived table with the table read from the database, and on a multitenant shared tenant the
 * table read from the database already carries the tenant id column; adding it again would render
 * a second column. So the column itself is never added, while the keys and unique indexes the
 * archive defines are still extended with it so that they stay unique per tenant.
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
    return isMTAndShared && (isDeskTopIndex || isPK);
  }

  @Override
  public boolean shouldAddTenantIdToTable()
  {
    return false;
  }

  @Override
  public boolean shouldAddTenantIdToPrimaryKey()
  {
    return isMTAndShared;
  }
}
