/*
 * Builds a topology of two databases that share one target schema and owner, then checks that the
 * DDL from TopologyManager creates that schema only once. The helper describes a schema by its
 * name, its operator and a fixed password.
 */
package com.lanritec.belvarex.data.internal.access.topology;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * The DDL that the topology manager builds for a topology without source schemas.
 */
public class TopologyManagerTest
{
  private static DataSourceSchemaImpl schema(String aSchema, String aOperator)
  {
    DataSourceSchemaImpl schema = new DataSourceSchemaImpl();
    schema.setSchemaName(aSchema);
    schema.setOperatorName(aOperator);
    schema.setPassword("secret");
    return schema;
  }

  @Test
  public void aTargetSchemaSharedByTwoDatabasesIsCreatedOnce()
  {
    TopologyImpl topology = new TopologyImpl();
    // Both databases name tenant1 with the same admin operator, so a CREATE SCHEMA for each
    // database would repeat the statement.
    topology.addDatabase("BelvaRex", schema("tenant1", "tenantuser"), null, schema("tenant1", "tenantadmin"));
    topology.addDatabase("PegaDATA", schema("tenant1", "tenantuser"), null, schema("tenant1", "tenantadmin"));
    List<String> ddl = new TopologyManager(topology).createObjectsToSupportTopology();
    // Counts the exact statement text; the whole DDL list is the failure message.
    assertEquals(ddl.toString(), 1, ddl.stream().filter(s -> s.equals("CREATE SCHEMA tenant1 AUTHORIZATION tenantadmin")).count());
  }
}
