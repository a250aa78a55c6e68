/*
 * Keeps a JSON-backed list of blacklisted session ids, each with the epoch-millisecond time it was
 * added, stored under the fixed key-value store key "/dataflow/blacklist". get reads and parses
 * that key, or yields an empty list when the key is absent or blank. blacklistNode adds to the
 * in-memory list, and save writes the whole list back as JSON. Entries are deduplicated by session
 * id only.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;
import com.lanritec.platform.serviceregistry.model.Value;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class BlacklistedNodesList {

  /**
   * Serialized under the property name blackListedNodes; fromJson reads the same property back.
   */
  @JsonSerialize
  private final List<BlacklistedNode> blackListedNodes;

  /**
   * One blacklist entry; timestamp is epoch milliseconds taken from the Instant or Clock passed to
   * the list.
   */
  public static class BlacklistedNode {
    private String sessionId;
    private long timestamp;

    // needed for serialization 
    public BlacklistedNode() {

    }

    BlacklistedNode(String sessionId, long timestamp) {
      this.sessionId = sessionId;
      this.timestamp = timestamp;
    }

    public String getSessionId() {
      return sessionId;
    }

    public long getTimestamp() {
      return timestamp;
    }

    /**
     * Equality and hash use sessionId alone, so ("s1", 1000) equals ("s1", 5000); this is what
     * lets blacklistNode's contains check reject a session that is already listed at any time.
     */
    @Override
    public int hashCode() {
      return Objects.hashCode(sessionId);
    }

    @Override
    public boolean equals(final Object o) {
      if (!(o instanceof BlacklistedNode)) {
        return false;
      }
      BlacklistedNode other = (BlacklistedNode)o;
      return Objects.equals(sessionId, other.sessionId);
    }
  }

  public BlacklistedNodesList() {
    this(new ArrayList<>());
  }

  /**
   * Keeps the given list itself, so later blacklistNode calls add to the caller's list.
   */
  public BlacklistedNodesList(List<BlacklistedNode> blackListedNodes) {
    this.blackListedNodes = blackListedNodes;
  }


  public List<BlacklistedNode> getBlackListedNodes() {
    return blackListedNodes;
  }

  /**
   * Returns true only when the session was not yet listed and was appended; an existing entry
   * keeps its original timestamp.
   */
  public boolean blacklistNode(Instant time, String sessionId) {
    BlacklistedNode node = new BlacklistedNode(sessionId, time.toEpochMilli());
    if (!blackListedNodes.contains(node)) {
      return blackListedNodes.add(node);
    }
    return false;
  }

  /**
   * Uses a plain ObjectMapper; any serialization failure becomes an unchecked
   * IllegalStateException, which toString and save also raise.
   */
  private String asJson() {
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      return objectMapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("Cannot serialize blacklisted nodes list to JSON", e);
    }
  }

  @Override
  public String toString() {
    return asJson();
  }

  public static BlacklistedNodesList empty() {
    return new BlacklistedNodesList();
  }

  /**
   * A missing key gives an empty list; a present key is parsed, and malformed JSON surfaces as
   * IllegalStateException rather than KeyValueStoreException.
   */
  public static BlacklistedNodesList get(KeyValueStore keyValueStore) throws KeyValueStoreException {
    Optional<Value> blacklistedNdesOptional = keyValueStore.get("/dataflow/blacklist");
    if (blacklistedNdesOptional.isPresent()) {
      return fromJson(blacklistedNdesOptional.get().getValue());
    }
    return empty();
  }

  public void save(KeyValueStore keyValueStore) throws KeyValueStoreException {
    keyValueStore.put("/dataflow/blacklist", asJson());
  }

  /**
   * Blank input is treated as an empty list; unknown JSON properties are ignored so extra stored
   * fields do not fail parsing.
   */
  private static BlacklistedNodesList fromJson(String json) {
    if (StringUtils.isBlank(json)) {
      return new BlacklistedNodesList();
    }

    ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    try {
      return mapper.readValue(json, BlacklistedNodesList.class);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot deserialize blacklisted nodes list from JSON", e);
    }
  }

  /**
   * All entries share one clock.millis() value; the ids are added as given, without the contains
   * check that blacklistNode applies.
   */
  public static BlacklistedNodesList fromSessionIds(Clock clock, String... sessionIds) {
    BlacklistedNodesList list = new BlacklistedNodesList();
    final long now = clock.millis();
    list.getBlackListedNodes().addAll(Arrays.stream(sessionIds).map(sessionId -> new BlacklistedNode(sessionId, now)).collect(Collectors.toList()));
    return list;
  }

  public static BlacklistedNodesList fromList(List<BlacklistedNode> list) {
    return new BlacklistedNodesList(list);
  }
}
