/*
 * Immutable holder of an entity's group name, entity name and version. It also holds the encoding
 * that appends '#' to entity names used as database keys.
 */
package com.lanritec.platform.indexer.internal.engine.processing.cancel;

import com.lanritec.belvarex.priv.ModuleVersion;

public class EntityVersionStatus {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final String SEPARATOR = "#";

  private final String groupName;
  private final String entityName;
  private final long entityVersion;

  public EntityVersionStatus(String groupName, String entityName, long entityVersion) {
    this.groupName = groupName;
    this.entityName = entityName;
    this.entityVersion = entityVersion;
  }

  public long getEntityVersion() {
    return entityVersion;
  }

  public String getGroupName() {
    return groupName;
  }

  public String getEntityName() {
    return entityName;
  }

  public String getEncodedEntityName() {
    return entityName + SEPARATOR;
  }

  /**
   * Strips only one trailing '#': 'orders#' gives 'orders', 'orders##' gives 'orders#', and a name
   * without '#' comes back unchanged. A null argument throws NullPointerException.
   */
  public static String decodeEntityName(final String encodedEntityName) {
    //We need to cut off that "#".
    if (encodedEntityName.endsWith(SEPARATOR)) {
      return encodedEntityName.substring(0, encodedEntityName.length() - 1);
    }
    return encodedEntityName;
  }
}
