/*
 * Indexing error classes; each code is a different power of two, so several can be OR-ed into one
 * bitmask, for example CONNECTION|STORAGE gives 9.
 */
package com.lanritec.belvarex.priv.biindexing;

public enum ErrorCategory {
  CONNECTION(1),
  AUTHENTICATION(2),
  DATABASE(4),
  STORAGE(8),
  QUEUE(16),
  INTERNAL(32),
  CLASSDEF(64),
  INDEXED_DATA(128),
  DATA_MODEL(256);

  private final int bitmaskCode;

  private ErrorCategory(int bitmaskCode) {
    this.bitmaskCode = bitmaskCode;
  }

  public int getBitmaskCode() {
    return this.bitmaskCode;
  }
}
