package com.lanritec.platform.executionengine.vtable.dao.query;

/**
 * Makes the custom query that VirtualTableDataAccessObject.runCustomQuery runs; no caller uses a member of it yet.
 */
public interface CustomQueryFactory
{
}
