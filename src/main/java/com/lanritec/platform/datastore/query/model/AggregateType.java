/*
 * Aggregate functions: max, min, sum, average, count and distinct count.
 */
package com.lanritec.platform.datastore.query.model;

public enum AggregateType {

    MAX, MIN, SUM, AVG, COUNT, COUNTDISTINCT

}
