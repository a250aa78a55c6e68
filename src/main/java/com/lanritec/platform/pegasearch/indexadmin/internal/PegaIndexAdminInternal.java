/*
 * Adds to the public index admin API an operation that creates dedicated indexes and returns a
 * boolean result.
 */
package com.lanritec.platform.pegasearch.indexadmin.internal;

import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;

public interface PegaIndexAdminInternal extends PegaIndexAdmin {
    String VERSION = "$Id:$";

    boolean createDedicatedIndexes();
}
