/*
 * Holds the throttling state for one email client record: a throttling time, a retry-after value,
 * a record key, an action type and an already-throttled flag. It is Serializable and round-trips
 * through JSON with Jackson. toString writes the bean properties from the getters, and fromString
 * rebuilds an instance through the implicit no-argument constructor and the setters.
 */
package com.lanritec.platform.integrationengine.client.email;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents email client throttling configuration
 */
public class EmailClientThrottlingInfo implements Serializable {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Static, so it takes no part in Java serialization or the JSON form.
   */
  private static final Logger logger = LoggerFactory.getLogger(EmailClientThrottlingInfo.class);
  private long throllingTime;
  private long retryAfter;
  private String recordKey;

  private String actionType;
  private static final long serialVersionUID = 1L;
  private boolean alreadyThrottled;

  public String getActionType() {
    return actionType;
  }

  public void setActionType(String actionType) {
    this.actionType = actionType;
  }

  public boolean isAlreadyThrottled() {
    return alreadyThrottled;
  }

  public void setAlreadyThrottled(boolean alreadyThrottled) {
    this.alreadyThrottled = alreadyThrottled;
  }

  public void setRecordKey(String recordKey) {
    this.recordKey = recordKey;
  }

  public String getRecordKey() {
    return recordKey;
  }

  public long getThrollingTime() {
    return throllingTime;
  }

  /**
   * Takes a boxed Long and unboxes it into the primitive field, so passing null throws
   * NullPointerException.
   */
  public void setThrollingTime(Long throllingTime) {
    this.throllingTime = throllingTime;
  }

  public long getRetryAfter() {
    return retryAfter;
  }

  public void setRetryAfter(long retryAfter) {
    this.retryAfter = retryAfter;
  }

  @Override
  public String toString() {
    // A new ObjectMapper is built on each call, so no mapper state is shared between calls.
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      return objectMapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      logger.error("unable to serialize emailclientthrottlinginfo object to string ", e);
    }
    // Reached only when serialization fails; the error is logged and an empty string is returned
    // instead of an exception.
    return "";
  }

  public static EmailClientThrottlingInfo fromString(String data) {
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      return objectMapper.readValue(data, EmailClientThrottlingInfo.class);
    } catch (IOException e) {
      logger.error("unable to deserialize string to emailclientThrottlingInfo object ", e);
    }
    // Returns null on malformed or mismatched JSON, so callers must null-check the result before
    // use.
    return null;
  }
  
}
