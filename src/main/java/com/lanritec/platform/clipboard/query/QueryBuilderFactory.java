/*
 * Supplies QueryBuilder instances through create, from which clipboard queries are assembled and
 * then built.
 */
package com.lanritec.platform.clipboard.query;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface QueryBuilderFactory {
  String VERSION = ModuleVersion.register("$Id QueryBuilderFactory 2018-07-10 $");
  String COPYRIGHT = "Copyright (c) 2018 Pegasystems Inc.";

  QueryBuilder create();
}
