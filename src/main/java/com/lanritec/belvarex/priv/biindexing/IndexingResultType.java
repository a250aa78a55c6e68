/*
 * Outcome of an indexing run: either OK or FAILED.
 */
package com.lanritec.belvarex.priv.biindexing;

public enum IndexingResultType {
  OK, FAILED;
}
