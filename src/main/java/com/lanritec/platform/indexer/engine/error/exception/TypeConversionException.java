/*
 * Indexer exception naming the property whose conversion failed, with the instance key attached
 * afterwards through a fluent setter.
 */
package com.lanritec.platform.indexer.engine.error.exception;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception thrown when conversion for a property to the corresponding field type failed
 */
public class TypeConversionException extends IndexerException {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final String property;
  private String pzInsKey;

  public TypeConversionException(final String property, final String aMessage, final Throwable aCause) {
    super(aMessage, aCause);
    this.property = property;
  }

  /**
   * Returns this for chaining; until it is called, getPzInsKey returns null.
   */
  public TypeConversionException withPzInsKey(final String pzInsKey) {
    this.pzInsKey = pzInsKey;
    return this;
  }

  public String getPzInsKey() {
    return pzInsKey;
  }

  public String getProperty() {
    return property;
  }
}
