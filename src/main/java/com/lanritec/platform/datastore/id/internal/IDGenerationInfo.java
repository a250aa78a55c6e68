/*
 * Holds an ID generation record's aggregated field and last reserved ID as optionals, plus an
 * optional timestamp set afterwards. The aggregated field is split on '?' and its two parts are
 * converted to long, and a missing field reads as 0. Equality and hash code use only the
 * aggregated field and the last reserved ID, so records that differ only in timestamp are equal.
 */
package com.lanritec.platform.datastore.id.internal;

import java.util.Objects;
import java.util.Optional;

@SuppressWarnings("squid:S1132")
public class IDGenerationInfo {
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id$");

  /**
   * The ? is escaped because String.split takes a regular expression, in which a bare ? is a
   * quantifier. "105?77" splits into "105" and "77".
   */
  public static final String FIELD_SEPARATOR = "\\?";

  private Optional<String> aggregatedField;
  private Optional<Long> lastReservedId;
  private Optional<Long> timeStamp = Optional.empty();

  public IDGenerationInfo(Optional<String> aggregatedField, Optional<Long> lastReservedId) {
    this.aggregatedField = aggregatedField;
    this.lastReservedId = lastReservedId;
  }

  /*
  pzAggregatedField holds the pyLastReservedID value followed by the pxServiceField value,
  separated by '?'.
   */
  public Optional<String> getAggregatedField() {
    return aggregatedField;
  }

  public Optional<Long> getLastReservedId() {
    return lastReservedId;
  }

  public long getTimeStamp() {
    return timeStamp.isPresent() ? timeStamp.get() : 0;
  }

  public void setTimeStamp(Optional<Long> timeStamp) {
    this.timeStamp = timeStamp;
  }

  public long getAggregatedFieldPyLastReservedField() {
    return aggregatedField.isPresent() ?
            IDGenerationHelper.convertToLong("pyLastReservedID", aggregatedField.get().split(FIELD_SEPARATOR)[0]) : 0;
  }

  public long getAggregatedFieldPxServiceFiled() {
    // This needs a separator followed by a non-empty part: "105" or "105?" splits into a single
    // element, so index 1 throws ArrayIndexOutOfBoundsException.
    return aggregatedField.isPresent() ?
            IDGenerationHelper.convertToLong("pxServiceField", aggregatedField.get().split(FIELD_SEPARATOR)[1]) : 0;
  }

  @SuppressWarnings("squid:S1210")
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    IDGenerationInfo that = (IDGenerationInfo) o;
    return Objects.equals(aggregatedField, that.aggregatedField) &&
            Objects.equals(lastReservedId, that.lastReservedId);
  }

  @Override
  public int hashCode() {

    return Objects.hash(aggregatedField, lastReservedId);
  }
}
