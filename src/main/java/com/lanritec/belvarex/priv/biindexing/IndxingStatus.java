/*
 * Indexing states, each with the display text that toString returns. getIndexStatus matches text
 * to a constant ignoring case, so "processingapp" gives PROCESSING_APP and unmatched text gives
 * INVALID; it is an instance method, so it must be called on some constant.
 */
package com.lanritec.belvarex.priv.biindexing;

public enum IndxingStatus
{
  PROCESSING_ENTITY("ProcessingEntity"), CANCELLING_ENTITY("CancelingEntity"), PROCESSING_APP("ProcessingApp"), CANCELLING_APP("CancelingApp"), INVALID("Invalid");
  
  private String status;
  
  private IndxingStatus(String status) {
    this.status = status;
  }
  
  public String toString() {
    return this.status;
  }
  
  IndxingStatus getIndexStatus(String input) {
    for (IndxingStatus state : values()) {
      if (state.toString().equalsIgnoreCase(input))
        return state;
    }
    return INVALID;
  }
}
