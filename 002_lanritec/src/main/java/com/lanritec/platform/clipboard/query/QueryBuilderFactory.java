package com.lanritec.platform.clipboard.query;

import com.lanritec.belvarex.priv.ModuleVersion;

/** A factory class for a query builder. */
public interface QueryBuilderFactory {
  /** Copyright trailer. */
  public static final String COPYRIGHT = "Copyright (c) 2018 Pegasystems Inc.";

  /** Version data. */
  public static final String VERSION = ModuleVersion.register("$Id: QueryBuilderFactory.java 0 2019-10-10 14:59:57Z - $");

  /**
   * Creates query builder instance.
   *
   * @return {@link QueryBuilder}
   */
  QueryBuilder create();
}
