/*
 * Holds the BI service's reply to an indexing request. Jackson reads "total", "succeeded" and
 * "message" into the fields and skips any other property, and the public getters and setters let
 * callers read or fill them.
 */
package com.lanritec.platform.search.infrastructure.internal.pegabi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The BI service's answer to an indexing request: how many documents it got, how many it indexed,
 * and its message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PegaBIResponse {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * A count missing from the reply stays 0, because int fields default to zero, so the reply alone
   * cannot tell a missing count from a real zero.
   */
  @JsonProperty("total")
  private int total;

  @JsonProperty("succeeded")
  private int succeeded;

  @JsonProperty("message")
  private String message;

  public int getTotal() {
    return total;
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public int getSucceeded() {
    return succeeded;
  }

  public void setSucceeded(int succeeded) {
    this.succeeded = succeeded;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
