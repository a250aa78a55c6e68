/*
 * Holds the settings a subscriber starts with: which streams and tags it reads, where it begins
 * reading and how it acknowledges. onStreams opens a builder that requires at least one stream,
 * the fluent methods record choices, and create fills defaults, checks that a custom start has
 * offsets and hands the builder's fields to the private constructor. The resulting config holds
 * the builder's collection objects without copying them.
 */
package com.lanritec.fnx.stream.api.config;

import com.lanritec.fnx.stream.spi.model.Acknowledgement;
import com.lanritec.fnx.stream.spi.model.StartingStrategy;
import com.lanritec.fnx.stream.spi.model.StreamPartitionOffset;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubscriberConfig {
  /**
   * Defaults applied by create() when no choice was made: start from Earliest and acknowledge
   * automatically.
   */
  private static StartingStrategy DefaultStartingStrategy = StartingStrategy.Earliest;
  private static Acknowledgement DefaultAcknowledgement = Acknowledgement.Auto;
  private final Set<String> streams;
  private final Set<String> tags;
  private final StartingStrategy startingStrategy;
  private final Acknowledgement acknowledgement;
  private final List<StreamPartitionOffset> offsets;

  private SubscriberConfig(Builder builder) {
    this.streams = builder.streams;
    this.tags = builder.tags;
    this.startingStrategy = builder.startingStrategy;
    this.acknowledgement = builder.acknowledgement;
    this.offsets = builder.offsetInformation;
  }

  public static Builder onStreams(String... streams) {
    return new Builder(streams);
  }

  public Set<String> getStreams() {
    return streams;
  }

  public Set<String> getTags() {
    return tags;
  }

  public StartingStrategy getStartingStrategy() {
    return startingStrategy;
  }

  public Acknowledgement getAcknowledgement() {
    return acknowledgement;
  }

  public List<StreamPartitionOffset> getOffsets() {
    return offsets;
  }

  public static class Builder {
    private Set<String> streams;
    private Set<String> tags;
    private StartingStrategy startingStrategy;
    private Acknowledgement acknowledgement;
    private List<StreamPartitionOffset> offsetInformation;

    /**
     * A null or empty argument fails at once with IllegalArgumentException; duplicates collapse in
     * the set, so onStreams("a", "a", "b") keeps two streams.
     */
    private Builder(String... streams) {
      if (streams == null || streams.length == 0) {
        throw new IllegalArgumentException("Stream isn't defined");
      }
      this.streams = new HashSet<>(streams.length);
      Arrays.stream(streams).forEach(stream -> this.streams.add(stream));
    }

    public Builder withTags(String... tags) {
      // Each call replaces the tag set, so tags do not accumulate across calls; null or no
      // arguments leave an empty set, while never calling this leaves tags null.
      this.tags = new HashSet<>();
      if (tags == null || tags.length == 0) {
        return this;
      }
      Arrays.stream(tags).forEach(stream -> this.tags.add(stream));
      return this;
    }

    public Builder readEarliest() {
      this.startingStrategy = StartingStrategy.Earliest;
      return this;
    }

    public Builder readLatest() {
      this.startingStrategy = StartingStrategy.Latest;
      return this;
    }

    /**
     * Switches to the Custom strategy; a later readEarliest or readLatest changes the strategy but
     * keeps these offsets stored.
     */
    public Builder readFrom(List<StreamPartitionOffset> offsets) {
      this.startingStrategy = StartingStrategy.Custom;
      this.offsetInformation = offsets;
      return this;
    }

    public Builder withManualCommit() {
      this.acknowledgement = Acknowledgement.Manual;
      return this;
    }

    public Builder withAutoCommit() {
      this.acknowledgement = Acknowledgement.Auto;
      return this;
    }

    public SubscriberConfig create() {
      if (acknowledgement == null) {
        this.acknowledgement = DefaultAcknowledgement;
      }

      if (startingStrategy == null) {
        this.startingStrategy = DefaultStartingStrategy;
      }

      // Only a null list is rejected; an empty offsets list passes this check.
      if (startingStrategy == StartingStrategy.Custom && offsetInformation == null) {
        throw new IllegalArgumentException("For custom starting strategy starting offsets needs to be passed");
      }

      return new SubscriberConfig(this);
    }
  }
}
