/*
 * Gets the default MultiTenantPolicy from MultitenantPolicyFactoryImpl, with the system detector
 * and the current requestor's tenant mocked. It then renders the create DDL of a one-column table
 * with real renderers under that policy. The rendered statements are whitespace-normalised and
 * joined into one string, so a test can search for the tenant column and the primary key anywhere
 * in it. Comparing three cases shows that only the shared tenant of a multitenant system adds
 * pzTenantId.
 */
package com.lanritec.platform.schemamanagement.internal.mt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.database.MultiTenantSystemDetector;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.internal.renderer.ColumnRenderer;
import com.lanritec.platform.schemageneration.internal.renderer.IndexRenderer;
import com.lanritec.platform.schemageneration.internal.renderer.PrimaryKeyRenderer;
import com.lanritec.platform.schemageneration.internal.renderer.TableRenderer;
import com.lanritec.platform.schemageneration.internal.table.Column;
import com.lanritec.platform.schemageneration.internal.table.PrimaryKey;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;

import java.sql.Types;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * A table created from the shared tenant of a multitenant system carries the tenant id in its
 * columns and primary key; one created from a tenant, or on a system without tenants, does not.
 */
public class MultitenantPolicyFactoryImplTest {

    /**
     * mtSystem is what the detector reports, and tenant is the requestor's tenant name.
     */
    private static String createDDL(boolean mtSystem, String tenant) throws Exception {
        MultiTenantSystemDetector detector = mock(MultiTenantSystemDetector.class);
        when(detector.isMTSystem()).thenReturn(mtSystem);
        PegaRequestor requestor = mock(PegaRequestor.class);
        when(requestor.getTenantName()).thenReturn(tenant);
        PRThread thread = mock(PRThread.class);
        when(thread.getRequestor()).thenReturn(requestor);
        // The policy reaches the tenant through the thread supplier, which here yields the mocked
        // thread and its requestor.
        MultiTenantPolicy policy = new MultitenantPolicyFactoryImpl(detector, () -> thread).getDefaultMTPolicy();

        DBInfo postgres = mock(DBInfo.class);
        when(postgres.getPlatform()).thenReturn(DBPlatform.POSTGRES);
        when(postgres.getDefaultSchema()).thenReturn("data");
        // Any database name maps to the mocked PostgreSQL DBInfo with the schema data.
        DBInfoMap infoMap = db -> postgres;
        Column key = new Column("pzInsKey", true, 255, null, Types.VARCHAR, DBPlatform.POSTGRES);
        SQLTable table = new SQLTable.Builder().withName("pr_orders").withDatabaseName("PegaDATA")
                .withSourceDBType(DBPlatform.POSTGRES).withColumn(key)
                .withPrimaryKey(new PrimaryKey("pr_orders_pk", key)).build();

        ColumnRenderer columns = new ColumnRenderer();
        IndexRenderer indexes = new IndexRenderer(columns);
        // Statements are joined with "; " and only whitespace runs are collapsed, without
        // trimming, so the patterns below start and end with .* to match anywhere.
        return new TableRenderer(columns, indexes, new PrimaryKeyRenderer(columns, indexes))
                .getCreateDDL(table, infoMap, policy).stream()
                .map(w -> ((DDLExecutionWrapper) w).getStatement().replaceAll("\\s+", " "))
                .collect(Collectors.joining("; "));
    }

    @Test
    public void sharedTenantTablesCarryTheTenantIdInColumnsAndKey() throws Exception {
        String shared = createDDL(true, "Shared");
        // The tenant id column is VARCHAR(128) NOT NULL and follows the table's own column.
        assertTrue(shared, shared.matches("(?i).*CREATE TABLE data\\.pr_orders \\( pzInsKey VARCHAR\\(255\\) NOT NULL, pzTenantId VARCHAR\\(128\\) NOT NULL \\).*"));
        // The primary key covers pzInsKey and then pzTenantId.
        assertTrue(shared, shared.matches("(?i).*PRIMARY KEY \\( ?pzInsKey, ?pzTenantId ?\\).*"));

        // A named tenant on a multitenant system gets no tenant column anywhere in the DDL.
        assertFalse(createDDL(true, "acme").toLowerCase().contains("pztenantid"));
        // On a system without tenants there is none either, even when the tenant is named shared.
        assertFalse(createDDL(false, "shared").toLowerCase().contains("pztenantid"));
    }
}
