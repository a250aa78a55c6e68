/*
 * Gathers the five schema management services in one object: each is injected once through the
 * constructor and returned as the same instance by its getter, with no logic of its own.
 */
package com.lanritec.platform.schemamanagement.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemamanagement.SchemaChangeUtility;
import com.lanritec.platform.schemamanagement.SchemaManagement;
import com.lanritec.platform.schemamanagement.dbinfo.DBInfoFactory;
import com.lanritec.platform.schemamanagement.export.ExportUtils;
import com.lanritec.platform.schemamanagement.mt.MultiTenantPolicyFactory;
import com.lanritec.platform.schemamanagement.sync.RuleSyncSchemaCollector;

import javax.inject.Inject;

public class SchemaManagementImpl implements SchemaManagement {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final DBInfoFactory dbInfoFactory;
    private final MultiTenantPolicyFactory multiTenantPolicyFactory;
    private final SchemaChangeUtility schemaChangeUtility;
    private final RuleSyncSchemaCollector ruleSyncSchemaCollector;
    private final ExportUtils exportUtils;

    /**
     * Package-private, so code outside this package cannot call it directly; each argument is
     * stored as given, with no null check.
     */
    @Inject
    SchemaManagementImpl(DBInfoFactory dbInfoFactory,
                         MultiTenantPolicyFactory multiTenantPolicyFactory,
                         SchemaChangeUtility schemaChangeUtility,
                         RuleSyncSchemaCollector ruleSyncSchemaCollector,
                         ExportUtils exportUtils) {
        this.dbInfoFactory = dbInfoFactory;
        this.multiTenantPolicyFactory = multiTenantPolicyFactory;
        this.schemaChangeUtility = schemaChangeUtility;
        this.ruleSyncSchemaCollector = ruleSyncSchemaCollector;
        this.exportUtils = exportUtils;
    }

    /**
     * Each getter returns the stored reference, so every caller shares one collaborator instance
     * for the life of this object.
     */
    @Override
    public DBInfoFactory getDBInfoFactory() {
        return dbInfoFactory;
    }

    @Override
    public MultiTenantPolicyFactory getMultiTenantPolicyFactory() {
        return multiTenantPolicyFactory;
    }

    @Override
    public SchemaChangeUtility getSchemaChangeUtility() {
        return schemaChangeUtility;
    }

    @Override
    public RuleSyncSchemaCollector getRuleSyncSchemaCollector() {
        return ruleSyncSchemaCollector;
    }

    @Override
    public ExportUtils getExportUtils() {
        return exportUtils;
    }
}
