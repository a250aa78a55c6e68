/*
 * Holds a batch of DDL statements and the rules for running them, read through three accessors.
 */
package com.lanritec.belvarex.data.ddl;

import java.util.List;

/**
 * The statements of one kind of schema change, and whether they may run inside a transaction.
 */
public interface SchemaChanges
{
  DDLChangeType getChangeType();

  List<String> getUpdates();

  boolean runInTransaction();
}
