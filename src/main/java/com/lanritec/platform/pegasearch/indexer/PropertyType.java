/*
 * Field data types an indexed property can take, including nested objects.
 */
package com.lanritec.platform.pegasearch.indexer;

public enum PropertyType {TEXT, INTEGER, NUMBER, DATE, DATE_TIME, BOOLEAN, NESTED}
