/*
 * Gathers schema migration data for an instance being synced. Class definitions and table mappings
 * are the only object classes handled, and both are resolved to a table-mapping page. That page is
 * checked for migration eligibility. It is then combined with the class definition and the table
 * read from the live database into class metadata, and only a table mapping also carries the
 * table's XML. Database errors from the page lookup become SchemaManagementException, while
 * failures during collection surface as PRRuntimeException.
 */
package com.lanritec.platform.schemamanagement.internal.sync;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.schemabuilder.classmetadata.ExternalMapping;
import com.lanritec.belvarex.schemabuilder.classmetadata.PegaClassMetadata;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemamanagement.SchemaChangeUtility;
import com.lanritec.platform.schemamanagement.SchemaManagementException;
import com.lanritec.platform.schemamanagement.export.ExportUtils;
import com.lanritec.platform.schemamanagement.sync.RuleSyncSchemaCollector;
import com.lanritec.platform.schemamanagement.sync.SchemaCollectionResult;

import java.util.Optional;
import java.util.function.Supplier;

import javax.inject.Inject;

public class RuleSyncSchemaColllectorImpl implements RuleSyncSchemaCollector {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final EngineDatabase db;
    private final SchemaChangeUtility scu;
    private final ExportUtils exportUtils;

    @Inject
    public RuleSyncSchemaColllectorImpl(Database db,
                                        SchemaChangeUtility scu,
                                        ExportUtils exportUtils) {
        // The injected Database is cast to EngineDatabase, so construction fails with
        // ClassCastException if the bound implementation is of another type.
        this.db = (EngineDatabase) db;
        this.scu = scu;
        this.exportUtils = exportUtils;
    }

    @Override
    public Optional<SchemaCollectionResult> collectSchemaDataForInstance(String pxObjClass, Supplier<ClipboardPage> pageLoader) throws SchemaManagementException {
        try {
            if ("Rule-Obj-Class".equals(pxObjClass)) {
                return collectSchemaForClassDef(pageLoader.get());
            }
            if ("Data-Admin-DB-Table".equals(pxObjClass)) {
                return collectSchemaForTableMapping(pageLoader.get());
            }
            return Optional.empty();
        } catch (DatabaseException e) {
            throw new SchemaManagementException(e);
        }
    }

    /**
     * A table-mapping page is itself the mapping, so it is used directly, and its result includes
     * the table definition XML.
     */
    private Optional<SchemaCollectionResult> collectSchemaForTableMapping(ClipboardPage dadtPage) throws DatabaseException {
        String className = dadtPage.getString("pyClassName");

        // table mappings also carry the table definition
        return Optional.of(collectSchemaInfo(dadtPage, className, true));
    }

    /**
     * For a class definition the mapping is opened by a key made of the upper-cased mapping class
     * and class name joined by a space, e.g. class Foo-Bar opens "DATA-ADMIN-DB-TABLE FOO-BAR". A
     * class with no mapping yields empty, and the result omits the table XML.
     */
    private Optional<SchemaCollectionResult> collectSchemaForClassDef(ClipboardPage rocPage) throws DatabaseException {
        String className = rocPage.getString("pyClassName");

        ClipboardPage dadtPage = db.open("Data-Admin-DB-Table".toUpperCase() + " " + className.toUpperCase(), false);
        if (dadtPage == null) {
            return Optional.empty();
        }

        return Optional.of(collectSchemaInfo(dadtPage, className, false));
    }

    /**
     * An ineligible mapping returns early, before the class definition or the database is touched.
     * Otherwise the class definition must exist, and the table is read using the mapping's
     * database, schema, table and model table names. The view flag, core-class flag and external
     * mappings are then folded into the metadata.
     */
    private SchemaCollectionResult collectSchemaInfo(ClipboardPage dadtPage,
                                                     String className,
                                                     boolean includeTableDef) {
        if (!exportUtils.isSuitableForSchemaMigration(dadtPage, db)) {
            return new IneligibleCollectionResult(className);
        }

        ClassDefinition classDef = getClassDefAssertingPresent(className);

        // table metadata, from dadt
        String databaseName = dadtPage.getString("pyDatabaseName");
        String schemaName = dadtPage.getString("pySchemaName");
        String tableName = dadtPage.getString("pyTableName");

        // schema def, from actual db
        Table tableDef;
        try {
            // A failed read aborts the whole collection with an unchecked PRRuntimeException
            // naming the class, not a SchemaManagementException.
            tableDef = scu.readTable(databaseName, schemaName, tableName
                    , dadtPage.getString("pzModelTableName"),true);
        } catch (SchemaManagementException e) {
            throw new PRRuntimeException("Failed to read schema for " + className, e);
        }

        boolean isView = tableDef.isView();

        // class metadata, from the class definition
        boolean isCoreClass = classDef.isCoreClass();

        // mapping metadata, from the class definition
        ExternalMapping[] externalMappings = exportUtils.readExternalMappingsForClass(classDef);

        PegaClassMetadata metadata = new PegaClassMetadata(className, databaseName, schemaName, tableName, isView, isCoreClass, externalMappings);

        // Only the table-mapping path asks for the XML; a conversion failure is rethrown
        // unchecked.
        if (includeTableDef) {
            String tableDefString;
            try {
                tableDefString = tableDef.toXML();
            } catch (SchemaGenerationException e) {
                throw new PRRuntimeException("Failed to convert schema to XML", e);
            }

            return new EligibleCollectionResult(metadata, tableDefString);
        } else {
            return new EligibleCollectionResult(metadata);
        }
    }

    /**
     * Unlike a missing table mapping, which yields empty, a missing class definition is treated as
     * an error and throws.
     */
    private ClassDefinition getClassDefAssertingPresent(String className) {
        ClassDefinition classDef = db.getClassDef(className);
        if (classDef == null ) {
            throw new PRRuntimeException("Failed to open class def for " + className);
        }
        return classDef;
    }
}
