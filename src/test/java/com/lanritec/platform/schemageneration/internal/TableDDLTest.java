/*
 * Builds real renderers and a TableComparator on them, and checks the SQL they produce for a
 * PostgreSQL database whose DBInfo is mocked with the schema data. SQLTable models are built with
 * a fixed name and database. The DDL wrappers they render are reduced to whitespace-normalised
 * statements and matched against the expected SQL case-insensitively. The create test checks type
 * mapping and statement order, and the delta tests check which differences between a base table
 * and a model produce ALTER statements and which produce none. The last test checks parameter
 * substitution in a single DDLExecutionWrapper.
 */
package com.lanritec.platform.schemageneration.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.internal.renderer.ColumnRenderer;
import com.lanritec.platform.schemageneration.internal.renderer.IndexRenderer;
import com.lanritec.platform.schemageneration.internal.renderer.PrimaryKeyRenderer;
import com.lanritec.platform.schemageneration.internal.renderer.TableRenderer;
import com.lanritec.platform.schemageneration.internal.table.Column;
import com.lanritec.platform.schemageneration.internal.table.IndexImpl;
import com.lanritec.platform.schemageneration.internal.table.PrimaryKey;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;
import com.lanritec.platform.schemageneration.internal.table.delta.AlterTableDelta;
import com.lanritec.platform.schemageneration.internal.table.delta.ColumnChangeDetector;
import com.lanritec.platform.schemageneration.internal.table.delta.NoChangeDelta;
import com.lanritec.platform.schemageneration.internal.table.delta.TableComparator;
import com.lanritec.platform.schemageneration.internal.table.metadata.ZosCatalogUtils;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;
import com.lanritec.platform.schemageneration.table.TableDelta;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * A table's columns rendered into PostgreSQL DDL, and the delta of an altered model.
 */
public class TableDDLTest {

    private final ColumnRenderer columnRenderer = new ColumnRenderer();
    private final IndexRenderer indexRenderer = new IndexRenderer(columnRenderer);
    private final PrimaryKeyRenderer pkRenderer = new PrimaryKeyRenderer(columnRenderer, indexRenderer);
    /**
     * The comparator uses the same renderers as the create test, so deltas are rendered the same
     * way.
     */
    private final TableComparator comparator = new TableComparator(
            new AlterTableDelta.BuilderFactoryImpl(columnRenderer, indexRenderer, pkRenderer, new ZosCatalogUtils()),
            new ColumnChangeDetector(columnRenderer));

    private final DBInfo postgres = mock(DBInfo.class);
    /**
     * Every database name maps to the one mocked PostgreSQL DBInfo.
     */
    private final DBInfoMap infoMap = db -> postgres;
    /**
     * Left unstubbed, so each call returns Mockito's default; the expected DDL holds no tenant
     * column.
     */
    private final MultiTenantPolicy singleTenant = mock(MultiTenantPolicy.class);

    /**
     * JUnit creates a new instance for each test, so every test gets freshly stubbed mocks.
     */
    public TableDDLTest() {
        when(postgres.getPlatform()).thenReturn(DBPlatform.POSTGRES);
        // This default schema is what qualifies the table as data.pr_orders in the DDL.
        when(postgres.getDefaultSchema()).thenReturn("data");
        when(postgres.getName()).thenReturn("PegaDATA");
    }

    private static SQLTable table(Column... columns) {
        SQLTable.Builder builder = new SQLTable.Builder().withName("pr_orders").withDatabaseName("PegaDATA")
                .withSourceDBType(DBPlatform.POSTGRES);
        for (Column column : columns) {
            builder.withColumn(column);
        }
        // The primary key is always on the first column, so at least one column must be given or
        // columns[0] throws.
        return builder.withPrimaryKey(new PrimaryKey("pr_orders_pk", columns[0])).build();
    }

    private static Column key() {
        // Renders as VARCHAR(255) NOT NULL, as the create test expects.
        return new Column("pzInsKey", true, 255, null, Types.VARCHAR, DBPlatform.POSTGRES);
    }

    private static List<String> statements(List<? extends IDDLExecutionWrapper> ddl) {
        // Collapses each run of whitespace to one space and trims the ends, so line breaks and
        // indentation in the rendered SQL don't matter. The cast requires every wrapper to be a
        // DDLExecutionWrapper.
        return ddl.stream().map(w -> ((DDLExecutionWrapper) w).getStatement().replaceAll("\\s+", " ").trim())
                .collect(Collectors.toList());
    }

    @Test
    public void createsTableWithPostgresColumnTypesAndExternalStreamStorage() throws Exception {
        SQLTable table = table(key(),
                new Column("pyAmount", false, 18, 2, Types.DECIMAL, DBPlatform.POSTGRES),
                new Column("pxCreateDateTime", false, 0, null, Types.TIMESTAMP, DBPlatform.POSTGRES),
                new Column("pzPVStream", false, 0, null, Types.BLOB, DBPlatform.POSTGRES),
                new Column("pyNote", false, 100000, null, Types.VARCHAR, DBPlatform.POSTGRES));

        List<String> ddl = statements(new TableRenderer(columnRenderer, indexRenderer, pkRenderer).getCreateDDL(table, infoMap, singleTenant));

        // DECIMAL 18,2 becomes NUMERIC(18,2), BLOB becomes BYTEA and a VARCHAR of 100000 becomes
        // TEXT. Columns built with false get no NOT NULL.
        assertTrue(ddl.get(0), ddl.get(0).matches("(?i)CREATE TABLE data\\.pr_orders \\( pzInsKey VARCHAR\\(255\\) NOT NULL, "
                + "pyAmount NUMERIC\\(18,2\\), pxCreateDateTime TIMESTAMP, pzPVStream BYTEA, pyNote TEXT \\)"));
        // The BYTEA column gets its own statement setting external storage, right after the
        // create.
        assertTrue(ddl.get(1), ddl.get(1).equalsIgnoreCase("alter table data.pr_orders alter column pzPVStream set storage external"));
        // The primary key is added in a separate third statement; the spaces inside the
        // parentheses are optional.
        assertTrue(ddl.get(2), ddl.get(2).matches("(?i)ALTER TABLE data\\.pr_orders ADD CONSTRAINT pr_orders_pk PRIMARY KEY \\( ?pzInsKey ?\\)"));
    }

    @Test
    public void alteredModelGivesAddAndWidenButNeverShrinks() throws Exception {
        SQLTable base = table(key(),
                new Column("pyLabel", false, 64, null, Types.VARCHAR, DBPlatform.POSTGRES),
                new Column("pyCode", false, 32, null, Types.VARCHAR, DBPlatform.POSTGRES));
        // Against the base, pyLabel widens from 64 to 128 and gains NOT NULL, pyCode shrinks from
        // 32 to 16, and pyCount is new.
        SQLTable model = table(key(),
                new Column("pyLabel", true, 128, null, Types.VARCHAR, DBPlatform.GENERATED),
                new Column("pyCode", false, 16, null, Types.VARCHAR, DBPlatform.GENERATED),
                new Column("pyCount", true, 0, null, Types.INTEGER, DBPlatform.GENERATED));

        TableDelta delta = comparator.compareTablesProducingAlterIfDifferent(base, model, infoMap, null);
        List<String> ddl = statements(delta.getDDL(infoMap, singleTenant));

        // Exactly three statements, so the shrink of pyCode produces none.
        assertEquals(ddl.toString(), 3, ddl.size());
        // The widening comes first, then the NOT NULL on the same column, then the new column.
        assertTrue(ddl.get(0), ddl.get(0).equalsIgnoreCase("ALTER TABLE data.pr_orders ALTER COLUMN pyLabel TYPE VARCHAR(128)"));
        assertTrue(ddl.get(1), ddl.get(1).equalsIgnoreCase("ALTER TABLE data.pr_orders ALTER COLUMN pyLabel SET NOT NULL"));
        assertTrue(ddl.get(2), ddl.get(2).equalsIgnoreCase("ALTER TABLE data.pr_orders ADD COLUMN pyCount INTEGER"));

        // Comparing a table with itself gives a NoChangeDelta.
        assertTrue(comparator.compareTablesProducingAlterIfDifferent(base, base, infoMap, null) instanceof NoChangeDelta);
    }

    @Test
    public void renamingAColumnLeavesLongerNamesInAnIndexExpressionAlone() throws Exception {
        Column labelWithPound = new Column("py#Label", false, 64, null, Types.VARCHAR, DBPlatform.POSTGRES);
        Column labels = new Column("py_Labels", false, 64, null, Types.VARCHAR, DBPlatform.POSTGRES);
        // A functional index whose expression names py_Labels, a name that starts with py_Label.
        IndexImpl index = new IndexImpl.Builder("pr_orders_labels")
                .withColumn(new IndexImpl.FunctionalIndexColumn("lower(py_Labels)", IndexImpl.ColumnOrder.ASC)).build();
        SQLTable base = new SQLTable.Builder().withName("pr_orders").withDatabaseName("PegaDATA")
                .withSourceDBType(DBPlatform.POSTGRES).withColumn(key()).withColumn(labelWithPound).withColumn(labels)
                .withPrimaryKey(new PrimaryKey("pr_orders_pk", key())).withIndex(index).build();
        // The model spells py#Label with an underscore, so it is renamed to the base's spelling.
        SQLTable model = new SQLTable.Builder().withName("pr_orders").withDatabaseName("PegaDATA")
                .withSourceDBType(DBPlatform.POSTGRES).withColumn(key())
                .withColumn(new Column("py_Label", false, 64, null, Types.VARCHAR, DBPlatform.POSTGRES)).withColumn(labels)
                .withPrimaryKey(new PrimaryKey("pr_orders_pk", key())).withIndex(index).build();

        // Renaming py_Label to py#Label must leave the py_Labels inside the index expression
        // untouched, so no change is produced.
        assertTrue(comparator.compareTablesProducingAlterIfDifferent(base, model, infoMap, null) instanceof NoChangeDelta);
    }

    @Test
    public void aQuestionMarkInAValueIsNotTakenForTheNextPlaceholder() {
        DDLExecutionWrapper insert = new DDLExecutionWrapper("INSERT INTO data.pr_orders VALUES (?, ?)",
                DDLExecutionWrapper.EXECUTE_AS_ADMIN, Arrays.<Object>asList("why?", "later"));
        // The ? inside why? stays as text, the second placeholder gets later, and each string
        // value is quoted.
        assertEquals("INSERT INTO data.pr_orders VALUES ('why?', 'later')", insert.getStatementWithParameters());
    }
}
