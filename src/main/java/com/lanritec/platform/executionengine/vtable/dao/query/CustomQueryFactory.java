package com.lanritec.platform.executionengine.vtable.dao.query;

import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;

/**
 * Makes the custom query that VirtualTableDataAccessObject.runCustomQuery runs.
 */
public interface CustomQueryFactory
{
  /** The query template for the table the config and locator name. */
  RuleSpecificQueryTemplate getQuery(VirtualTableConfig aConfig, VirtualTableDbTableLocator aLocator);
}
