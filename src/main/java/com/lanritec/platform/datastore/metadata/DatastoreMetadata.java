package com.lanritec.platform.datastore.metadata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Representation of the datastore metadata.
 *
 */
public class DatastoreMetadata {

  public static final String COPYRIGHT = "Copyright (c) 2019  Sample Vendor Ltd.";

  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Starts empty rather than null, so isEmpty and addMetadata work before any setter runs;
   * setNodeMetadata may still replace it with null.
   */
  private List<DatastoreNodeMetadata> nodeMetadata = new ArrayList<>();

  /**
   * Kept out of JSON so the serialised form carries only the node list, not a derived flag.
   */
  @JsonIgnore
  public boolean isEmpty(){
    return nodeMetadata.isEmpty();
  }

  /**
   *
   * @return the nodeMetadata
   */
  public List<DatastoreNodeMetadata> getNodeMetadata() {
    // Returns the live list, so changes by the caller show up in this object.
    return nodeMetadata;
  }

  /**
   *
   * @param meta node datastore metadata to add.
   */
  public void addMetadata(DatastoreNodeMetadata meta) {
    nodeMetadata.add(meta);
  }

  /**
   * Setter method for serialisers.
   * @param nodeMetadata the metadata to set
   */
  public void setNodeMetadata(List<DatastoreNodeMetadata> nodeMetadata) {
    // Stores the given list itself; later addMetadata calls append to that list.
    this.nodeMetadata = nodeMetadata;
  }
}
