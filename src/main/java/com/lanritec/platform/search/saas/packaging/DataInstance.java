/*
 * Holds an immutable map from response field names to InstanceValue objects, assembled through a
 * mutable Builder. The Builder keeps one InstanceValue.Builder per key. build() calls each of them
 * to fix the values, so nested embedded instances are built recursively at that moment.
 */
package com.lanritec.platform.search.saas.packaging;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;

public final class DataInstance {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Map<String, InstanceValue> resposeFields;

  private DataInstance(Builder builder) {
    resposeFields = buildResponseFields(builder.resposeFields);
  }

  public static Builder builder() {
    return new Builder();
  }

  public Map<String, InstanceValue> getResponseFields() {
    return resposeFields;
  }

  private Map<String, InstanceValue> buildResponseFields(Map<String, InstanceValue.Builder> responseFields) {
    ImmutableMap.Builder<String, InstanceValue> frozen = ImmutableMap.builder();
    // ImmutableMap rejects null keys and values, so a null key added to the Builder makes this
    // fail with NullPointerException; entry order follows the HashMap.
    responseFields.forEach((name, builder) -> frozen.put(name, builder.build()));
    return frozen.build();
  }

  public static class Builder {
    private final Map<String, InstanceValue.Builder> resposeFields = new HashMap<>();

    public Builder add(String key, InstanceValue.Builder value) {
      // Adding a key that is already present replaces the earlier value.
      resposeFields.put(key, value);
      return this;
    }

    public Builder add(String key, String value) {
      // A plain string is wrapped in a simple value builder.
      resposeFields.put(key, InstanceValue.simple(value));
      return this;
    }

    public DataInstance build() {
      return new DataInstance(this);
    }
  }
}
