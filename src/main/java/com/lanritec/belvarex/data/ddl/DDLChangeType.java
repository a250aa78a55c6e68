/*
 * An enum of four constants with no fields or behaviour of its own.
 */
package com.lanritec.belvarex.data.ddl;

/**
 * The kind of change an update transformation renders, handed to it as the "updateType"
 * parameter: everything, the tables, the objects that depend on the tables, or the user-defined
 * functions.
 */
public enum DDLChangeType
{
  ALL, TABLES, TABLES_DEPENDENTS, UDF
}
