/*
 * Marker type for the requests that data store events carry; it declares only a version string.
 */
package com.lanritec.platform.datastore;

public interface DataStoreRequest {
    static final String VERSION = "$Id:$";
}
