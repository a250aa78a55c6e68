/*
 * Binds the schema management services to their implementation classes: database info lookup,
 * multitenant policy, schema change, rule-sync collection, export and the top-level
 * SchemaManagement. It also adds assisted-inject factories for database info objects, import DDL
 * generators and table-renaming helpers. No binding here carries a scope, so scoping depends on
 * the implementation classes themselves.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemamanagement.SchemaChangeUtility;
import com.lanritec.platform.schemamanagement.SchemaManagement;
import com.lanritec.platform.schemamanagement.dbinfo.DBInfoFactory;
import com.lanritec.platform.schemamanagement.export.ExportUtils;
import com.lanritec.platform.schemamanagement.internal.SchemaChangeUtilityImpl;
import com.lanritec.platform.schemamanagement.internal.SchemaManagementImpl;
import com.lanritec.platform.schemamanagement.internal.dbinfo.DBInfoFactoryImpl;
import com.lanritec.platform.schemamanagement.internal.dbinfo.DBQueryHelper;
import com.lanritec.platform.schemamanagement.internal.dbinfo.DBQueryHelperImpl;
import com.lanritec.platform.schemamanagement.internal.dbinfo.PegaDBInfo;
import com.lanritec.platform.schemamanagement.internal.dbinfo.PegaDBInfoFactory;
import com.lanritec.platform.schemamanagement.internal.export.ExportUtilsImpl;
import com.lanritec.platform.schemamanagement.internal.generators.ImportDDLGeneratorFactory;
import com.lanritec.platform.schemamanagement.internal.mt.MultitenantPolicyFactoryImpl;
import com.lanritec.platform.schemamanagement.internal.sync.RuleSyncSchemaColllectorImpl;
import com.lanritec.platform.schemamanagement.internal.table.TableRenamingHelperFactory;
import com.lanritec.platform.schemamanagement.mt.MultiTenantPolicyFactory;
import com.lanritec.platform.schemamanagement.sync.RuleSyncSchemaCollector;

public class SchemaManagementModule extends AbstractModule {
    /** The Constant VERSION. */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure() {
        bind(DBQueryHelper.class).to(DBQueryHelperImpl.class);
        // implement() makes every factory method returning DBInfo construct the concrete class
        // given here. Without it, Guice would try to instantiate the DBInfo interface and fail
        // when the injector is built.
        install(new FactoryModuleBuilder()
                .implement(DBInfo.class, PegaDBInfo.class)
                .build(PegaDBInfoFactory.class));
        bind(DBInfoFactory.class).to(DBInfoFactoryImpl.class);
        bind(MultiTenantPolicyFactory.class).to(MultitenantPolicyFactoryImpl.class);
        bind(SchemaChangeUtility.class).to(SchemaChangeUtilityImpl.class);
        bind(RuleSyncSchemaCollector.class).to(RuleSyncSchemaColllectorImpl.class);
        bind(ExportUtils.class).to(ExportUtilsImpl.class);
        bind(SchemaManagement.class).to(SchemaManagementImpl.class);
        // These factories have no implement() call, so each method's declared return type must be
        // a concrete class with an assisted-inject constructor.
        install(new FactoryModuleBuilder().build(ImportDDLGeneratorFactory.class));
        install(new FactoryModuleBuilder().build(TableRenamingHelperFactory.class));
    }
}
