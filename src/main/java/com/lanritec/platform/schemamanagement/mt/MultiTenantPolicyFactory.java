package com.lanritec.platform.schemamanagement.mt;

import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;

/**
 * Factory to create required multi tenant policy.
 */
public interface MultiTenantPolicyFactory
{
  /**
   * Interface constant visible to every implementing class.
   */
  public static final String VERSION = "$Id:$";

  /**
   * Get default multi tenant policy.
   * 
   * @return {@link MultiTenantPolicy}
   */
  public MultiTenantPolicy getDefaultMTPolicy();

  /**
   * Get multi tenant policy for import.
   * 
   * @return {@link MultiTenantPolicy}
   */
  public MultiTenantPolicy getImportMTPolicy();
}
