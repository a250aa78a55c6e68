/*
 * Adds a String handle and an int checksum to the row accessor.
 */
package com.lanritec.platform.executionengine.vtable.dao;

@Deprecated
public interface VirtualTableChecksumDataAccessor extends VirtualTableDatabaseRowAccessor {
    String getHandle() throws Exception;

    int getChecksum() throws Exception;
}
