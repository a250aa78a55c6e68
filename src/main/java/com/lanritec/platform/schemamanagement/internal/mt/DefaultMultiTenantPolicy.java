/*
 * Answers, from one flag fixed at construction, whether schema generation adds the tenant id
 * column to a table, to its primary key and to its indexes. When the flag is false every answer is
 * false, so tables keep their defined shape.
 */
package com.lanritec.platform.schemamanagement.internal.mt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;

/**
 * Policy for tables created or changed by the running system. On a multitenant system whose
 * current requestor works in the shared tenant, a table holds the rows of every tenant: it gets the
 * tenant id column, the column joins its primary key, and unique indexes take it too so that
 * uniqueness holds per tenant. Other indexes only serve lookups and stay as defined.
 */
class DefaultMultiTenantPolicy implements MultiTenantPolicy
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final boolean isMTAndShared;

  DefaultMultiTenantPolicy(boolean isMTAndShared)
  {
    this.isMTAndShared = isMTAndShared;
  }

  @Override
  public boolean shouldAddTenantIdToIndex(boolean isDeskTopIndex, boolean isPK)
  {
    // Example: with the flag set, an index that is neither flagged desktop nor a primary key stays
    // as defined, while (false, true) or (true, false) gets the column.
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
