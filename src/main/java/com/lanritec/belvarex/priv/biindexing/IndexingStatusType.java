/*
 * States an indexing run can report, from NEW to CANCELLED.
 */
package com.lanritec.belvarex.priv.biindexing;

public enum IndexingStatusType {
  NEW, PENDING, IN_PROGRESS, FINISHED, CANCELLED;
}
