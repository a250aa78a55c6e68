/*
 * Wires schema generation with plain interface-to-implementation bindings for the table, rename
 * and schema generation services, plus assisted-inject factories whose implementations Guice
 * generates from the factory interfaces. Code that needs a delta or table API object built from
 * per-call arguments asks the matching factory instead of injecting the object directly.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGeneration;
import com.lanritec.platform.schemageneration.internal.SchemaGenerationImpl;
import com.lanritec.platform.schemageneration.internal.table.TableFactoryImpl;
import com.lanritec.platform.schemageneration.internal.table.TableRenameUtilImpl;
import com.lanritec.platform.schemageneration.internal.table.api.TableAPIFactory;
import com.lanritec.platform.schemageneration.internal.table.api.ViewAPIFactory;
import com.lanritec.platform.schemageneration.internal.table.delta.AlterTableDelta;
import com.lanritec.platform.schemageneration.internal.table.delta.CreateTableDeltaFactory;
import com.lanritec.platform.schemageneration.internal.table.delta.ViewDeltaFactory;
import com.lanritec.platform.schemageneration.table.TableFactory;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;

public class SchemaGenerationModule extends AbstractModule {

    /**
     * The Constant VERSION.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure() {
        bind(AlterTableDelta.BuilderFactory.class).to(AlterTableDelta.BuilderFactoryImpl.class);
        // FactoryModuleBuilder generates an implementation of the factory interface. Each factory
        // method creates its return type by combining the call's assisted arguments with injected
        // dependencies.
        install(new FactoryModuleBuilder().build(ViewDeltaFactory.class));
        install(new FactoryModuleBuilder().build(CreateTableDeltaFactory.class));
        install(new FactoryModuleBuilder().build(TableAPIFactory.class));
        install(new FactoryModuleBuilder().build(ViewAPIFactory.class));
        bind(TableRenameUtil.class).to(TableRenameUtilImpl.class);
        bind(TableFactory.class).to(TableFactoryImpl.class);
        bind(SchemaGeneration.class).to(SchemaGenerationImpl.class);
    }

}
