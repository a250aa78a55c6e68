/*
 * Gives one entry point to the schema management services: a database info factory, a multi-tenant
 * policy factory, the schema change utility, a rule sync schema collector and export utilities,
 * each reached through its own getter.
 */
package com.lanritec.platform.schemamanagement;

import com.lanritec.platform.schemamanagement.dbinfo.DBInfoFactory;
import com.lanritec.platform.schemamanagement.export.ExportUtils;
import com.lanritec.platform.schemamanagement.mt.MultiTenantPolicyFactory;
import com.lanritec.platform.schemamanagement.sync.RuleSyncSchemaCollector;

/**
 * <p>
 * Provides various additional capabilities to Pega, which leverages the schema generation library.
 */
public interface SchemaManagement {

    String VERSION = "$Id:$";

    DBInfoFactory getDBInfoFactory();

    MultiTenantPolicyFactory getMultiTenantPolicyFactory();

    SchemaChangeUtility getSchemaChangeUtility();

    RuleSyncSchemaCollector getRuleSyncSchemaCollector();

    ExportUtils getExportUtils();

}
