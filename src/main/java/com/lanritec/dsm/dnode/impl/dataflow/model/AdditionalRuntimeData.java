package com.lanritec.dsm.dnode.impl.dataflow.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.List;

import org.jooq.tools.StringUtils;

/**
 * Additional runtime data of a dataflow run.
 * This data is serialized to and from a JSON string.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class AdditionalRuntimeData {
  /**
   * One mapper is shared by all instances; Jackson's ObjectMapper can be used concurrently once
   * configured.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();
  /**
   * Oldest warnings are dropped once this many are held, keeping the serialized JSON bounded.
   */
  static final int MAX_WARNINGS_LIMIT = 50;

  private final List<Warning> warnings = new ArrayList<>();
  private long numberOfExpectedRecords;
  private int numberOfPartitions;
  private String errorStackTrace;
  private String errorMessage;
  private boolean previousIsManagedSetting;
  private String primarySourceClass;
  private String primarySourceRuleName;

  /**
   * Sets runtime data fields based on the failure specified: message and stack trace.
   *
   * @param t throwable that represents failure
   */
  void setFailure(Throwable t) {
    // A blank or null throwable message is replaced with a generic text so the stored failure
    // always has a message.
    this.errorMessage = t.getMessage();
    if (StringUtils.isBlank(this.errorMessage)) {
      this.errorMessage = "Error occurred";
    }
    this.errorStackTrace = Throwables.getStackTraceAsString(t);
  }

  /**
   * Sets failure message.
   *
   * @param failureMessage error/failure message.
   */
  void setFailureMessage(String failureMessage) {
    this.errorMessage = failureMessage;
  }

  /**
   * Sets failure stack trace.
   *
   * @param failureStackTrace error/failure stack trace.
   */
  void setFailureStackTrace(String failureStackTrace) {
    this.errorStackTrace = failureStackTrace;
  }

  /**
   * Clears information about failure previously set.
   */
  void clearFailure() {
    // Failure fields are cleared to empty strings rather than null, so the cleared values still
    // appear in the JSON.
    this.errorMessage = "";
    this.errorStackTrace = "";
  }

  /**
   * Set the total number of records that are expected on the input.
   *
   * @param numberOfExpectedRecords number of records expected on the input.
   */
  void setNumberOfExpectedRecords(final long numberOfExpectedRecords) {
    this.numberOfExpectedRecords = numberOfExpectedRecords;
  }

  void setPrimarySourceClass(String primarySourceClass) {
    this.primarySourceClass = primarySourceClass;
  }

  void setPrimarySourceRuleName(String primarySourceRuleName) {
    this.primarySourceRuleName = primarySourceRuleName;
  }

  public String getPrimarySourceClass() {
    return primarySourceClass;
  }

  public String getPrimarySourceRuleName() {
    return primarySourceRuleName;
  }

  public int getNumberOfPartitions() {
    return numberOfPartitions;
  }

  public long getNumberOfExpectedRecords() {
    return numberOfExpectedRecords;
  }

  void setNumberOfPartitions(final int numberOfPartitions) {
    this.numberOfPartitions = numberOfPartitions;
  }

  public String getErrorStackTrace() {
    return errorStackTrace;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  void addWarning(Warning warning) {
    warnings.add(warning);
    // Removing from the head keeps the most recent warnings; adding a 51st warning evicts the
    // first one added.
    while (warnings.size() > MAX_WARNINGS_LIMIT) {
      warnings.remove(0);
    }
  }

  public List<Warning> getWarnings() {
    // The live list is returned, so callers can modify it and bypass the limit.
    return warnings;
  }

  void setPreviousIsManagedSetting(boolean previousIsManagedSetting) {
    this.previousIsManagedSetting = previousIsManagedSetting;
  }

  public boolean getPreviousIsManagedSetting() {
    return previousIsManagedSetting;
  }

  /**
   * Serializes {@link AdditionalRuntimeData} to JSON.
   * @return JSON representation of {@link AdditionalRuntimeData}
   */
  public String asJson() {
    try {
      // All fields are serialized directly because field visibility is set to ANY, including
      // private ones without getters.
      return objectMapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("Could not serialize to JSON", e);
    }
  }

  /**
   * Deserializes {@link AdditionalRuntimeData} from JSON string.
   * @param json JSON string
   * @return Deserialized object
   */
  public static AdditionalRuntimeData fromJson(String json) {
    // Null, empty or whitespace input yields a fresh default instance instead of an error.
    if (StringUtils.isBlank(json)) {
      return new AdditionalRuntimeData();
    }
    try {
      return objectMapper.readValue(json, AdditionalRuntimeData.class);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot deserialize from JSON", e);
    }
  }
}
