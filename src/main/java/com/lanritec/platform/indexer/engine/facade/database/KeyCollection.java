package com.lanritec.platform.indexer.engine.facade.database;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.List;
import java.util.Objects;

/**
 * Short wrapper used by indexing process to handle batch of keys fetched from db
 */
public class KeyCollection {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final IndexableEntity entity;
  private final String className;
  private final List<String> keys;

  /**
   * This constructor derives the class name from the entity, so the entity must be non-null before
   * the null check in the delegate runs.
   */
  public KeyCollection(final IndexableEntity entity, final List<String> keys) {
    this(entity, entity.getDbClassName(), keys);
  }

  /**
   * Entity with an explicit class name instead of the entity's database class name
   */
  public KeyCollection(final IndexableEntity entity, final String className, final List<String> keys) {
    this.entity = Objects.requireNonNull(entity);
    this.className = Objects.requireNonNull(className);
    this.keys = ImmutableList.copyOf(keys);
  }

  public IndexableEntity getEntity() {
    return entity;
  }

  public String getClassName() {
    return className;
  }
  public List<String> getKeys() {
    return keys;
  }
}
