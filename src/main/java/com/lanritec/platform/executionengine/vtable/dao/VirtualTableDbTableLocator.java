/*
 * Supplies the cache table symbol that FROM clauses join as alias r.
 */
package com.lanritec.platform.executionengine.vtable.dao;

@Deprecated
public interface VirtualTableDbTableLocator {
    String getDatabaseCacheTableSymbol();

    boolean isCacheClassDefined();
}
