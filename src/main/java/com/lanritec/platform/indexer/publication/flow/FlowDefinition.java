package com.lanritec.platform.indexer.publication.flow;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * The FlowDefinition class represents a definition of flow
 * Instances of FlowDefinition are created using the Builder returned by the ofStorage method,
 * which allows to set various properties of the flow definition such as the name, source, output, and transformations.
 * Once the FlowDefinition instance is created, you can access its properties using the provided getter methods.
 * The toString method can be used to get a string representation of the FlowDefinition instance.
 * Additionally, the key static method can be used to create a key for a FlowDefinition instance based on its storage and name.
 */
public class FlowDefinition {

  private static final String VERSION = ModuleVersion.register("$Id: $");

  private final ExternalStorageService storage;

  private final String name;

  private final String source;

  private final String output;

  private final List<String> transformations;

  private FlowDefinition(Builder builder) {
    storage = builder.storage;
    name = builder.name;
    source = builder.source;
    output = builder.output;
    // Transformations are copied into an immutable list, so later Builder calls cannot change a
    // built definition, and getTransformations cannot be used to modify it. ImmutableList.copyOf
    // rejects null elements, so build fails if a null transformation was added.
    transformations = ImmutableList.copyOf(builder.transformations);
  }

  public ExternalStorageService getStorage() {
    return storage;
  }

  public String getName() {
    return name;
  }

  public String getSource() {
    return source;
  }

  public String getOutput() {
    return output;
  }

  public List<String> getTransformations() {
    return transformations;
  }

  @Override
  public String toString() {
    // This gives the same text as key(storage, name), so a definition's string form can serve as
    // its lookup key.
    return storage.getPrefix() + ':' + name;
  }

  public static String key(ExternalStorageService storage, String name) {
    // The key combines the storage prefix and the flow name, so flows with the same name on
    // different storages stay distinct. For example, prefix "ab" and name "Default" give
    // "ab:Default".
    return storage.getPrefix() + ':' + name;
  }

  public static Builder ofStorage(ExternalStorageService storage) {
    return new Builder(storage);
  }

  public static class Builder {

    private ExternalStorageService storage;

    /**
     * A definition built without a name call gets "Default", so its key is prefix plus ":Default".
     */
    private String name = "Default";

    private String source;

    private String output;

    private List<String> transformations = new LinkedList<>();

    public Builder(ExternalStorageService storage) {
      // Storage is required up front because toString and key both dereference it.
      this.storage = Objects.requireNonNull(storage);
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder source(String source) {
      this.source = source;
      return this;
    }

    public Builder output(String output) {
      this.output = output;
      return this;
    }

    public Builder transformation(String transformation) {
      transformations.add(transformation);
      return this;
    }

    public FlowDefinition build() {
      return new FlowDefinition(this);
    }

  }

}
