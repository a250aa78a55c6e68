/*
 * Represents one response field value that is either a plain string or an embedded DataInstance.
 * SimpleBuilder and EmbededBuilder both implement Builder, and each feeds its own private
 * constructor. isEmbeded tells the two kinds apart by checking for an embedded instance.
 * EmbededBuilder collects entries in a DataInstance.Builder and builds it only when the value
 * itself is built.
 */
package com.lanritec.platform.search.saas.packaging;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;

public final class InstanceValue {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private String responseFieldValue;

  private DataInstance embeddedInstance;

  private InstanceValue(SimpleBuilder simpleBuilder) {
    this.responseFieldValue = simpleBuilder.value;
    // A simple value never has an embedded instance, so isEmbeded is false even when the string is
    // null.
    this.embeddedInstance = null;
  }

  private InstanceValue(EmbededBuilder embededBuilder) {
    this.responseFieldValue = null;
    // Each build of the same EmbededBuilder produces a fresh DataInstance from the current
    // entries.
    this.embeddedInstance = embededBuilder.dataInstanceBuilder.build();
  }

  public String getResponseFieldValue() {
    return responseFieldValue;
  }

  public boolean isEmbeded() {
    return null != embeddedInstance;
  }

  public DataInstance getEmbeded() {
    return embeddedInstance;
  }

  public static SimpleBuilder simple(String value) {
    return new SimpleBuilder().value(value);
  }

  public static EmbededBuilder embeded() {
    return new EmbededBuilder();
  }

  /**
   * Shared by both builders so that DataInstance.Builder can store either kind per key.
   */
  public interface Builder {
    InstanceValue build();
  }

  public static final class SimpleBuilder implements Builder {
    private String value;

    public SimpleBuilder value(String value) {
      this.value = value;
      return this;
    }

    @Override
    public InstanceValue build() {
      return new InstanceValue(this);
    }
  }

  public static final class EmbededBuilder implements Builder {
    /**
     * Starts with an empty builder, so an embedded value built without any add holds an empty
     * DataInstance.
     */
    private DataInstance.Builder dataInstanceBuilder = DataInstance.builder();

    /**
     * Replaces the current builder and drops entries added before this call.
     */
    public EmbededBuilder fromDataInstanceBuilder(DataInstance.Builder dataInstanceBuilder) {
      this.dataInstanceBuilder = dataInstanceBuilder;
      return this;
    }

    /**
     * Nesting another EmbededBuilder here makes its DataInstance a child of this one.
     */
    public EmbededBuilder add(String key, EmbededBuilder value) {
      dataInstanceBuilder.add(key, value);
      return this;
    }

    public EmbededBuilder add(String key, String value) {
      dataInstanceBuilder.add(key, value);
      return this;
    }

    @Override
    public InstanceValue build() {
      // Fails only after fromDataInstanceBuilder(null), with IllegalArgumentException.
      Preconditions.checkArgument(null != dataInstanceBuilder, "Missing embeded value for embeded HitValue");
      return new InstanceValue(this);
    }
  }
}
