package com.lanritec.belvarex.data.internal.store;

/**
 * How an action relates to a transaction that is already running.
 */
public enum TransactionAttribute
{
  /**
   * Joins or Creates a new transaction.
   */
  NEW_OR_JOIN,

  /**
   * Will always create a new transaction.
   */
  NEW,

  /**
   * Joins an existing transaction or falls back to auto commit.
   */
  AUTO_OR_JOIN,

  /**
   * Forces auto commit mode.
   */
  AUTO;
}
