/*
 * Seven flag constants with no fields or behaviour; they mean something only through the code that
 * checks them.
 */
package com.lanritec.belvarex.data.ddl;

/**
 * The kinds of database objects, and the extra details, that an introspection of a live
 * database reads. A schema manager built by introspecting a connection is limited to the
 * options it is given; oFullIntrospection asks for everything.
 */
public enum IntrospectionOption
{
  oTables, oColumns, oIndexes, oViews, oRetrieveBodies, oNoLogging, oFullIntrospection
}
