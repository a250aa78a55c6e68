package com.lanritec.platform.schemageneration.table;

/**
 * Multi tenant related logic to determine if the tenant id column should be added
 */
public interface MultiTenantPolicy {

    String VERSION = "$Id:$";

    /**
     * @param isPK if TenantId should be added to column PK
     * @return true if tenantId should be added to index
     */
    boolean shouldAddTenantIdToIndex(boolean isDeskTopIndex, boolean isPK);

    /**
     * @return true if tenantId column should be added to the table
     */
    boolean shouldAddTenantIdToTable();

    /**
     * @return true if tenantId column should be added to the table PK
     */
    boolean shouldAddTenantIdToPrimaryKey();

}
