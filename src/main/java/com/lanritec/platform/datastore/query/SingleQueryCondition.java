package com.lanritec.platform.datastore.query;

/**
 * Marker interface for single conditions
 */
public interface SingleQueryCondition extends QueryCondition{
}
