package com.lanritec.fnx.stream.spi.response;

import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.model.PartitionOffsetRange;

import java.util.List;
import java.util.Objects;

/**
 * Response that always reports GET_STREAM_PARTITIONS and wraps a list of partition offset ranges.
 * Equality is by value.
 */
public class GetStreamPartitionsResponse implements Response {
  private final List<PartitionOffsetRange> partitionOffsets;

  public GetStreamPartitionsResponse(List<PartitionOffsetRange> partitionOffsets) {
    this.partitionOffsets = partitionOffsets;
  }

  public List<PartitionOffsetRange> getPartitionOffsets() {
    return partitionOffsets;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires the exact same class, so a subclass instance never equals an instance of this
    // class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GetStreamPartitionsResponse that = (GetStreamPartitionsResponse) o;
    // Objects.equals also treats two null lists as equal. hashCode hashes the same single field,
    // so equal responses hash alike.
    return Objects.equals(partitionOffsets, that.partitionOffsets);
  }

  @Override
  public int hashCode() {
    return Objects.hash(partitionOffsets);
  }

  @Override
  public Operation operation() {
    return Operation.GET_STREAM_PARTITIONS;
  }
}
