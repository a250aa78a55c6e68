/*
 * Declares a tenant id getter and a boolean next() method.
 */
package com.lanritec.platform.executionengine.vtable.dao;

@Deprecated
public interface VirtualTableDatabaseRowAccessor {
    String getTenantId() throws Exception;

    boolean next();
}
