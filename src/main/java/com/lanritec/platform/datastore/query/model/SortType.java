/*
 * Sort directions, ascending or descending, as used when building a SortDescription.
 */
package com.lanritec.platform.datastore.query.model;

public enum SortType {

    ASC,
    DESC;

}
