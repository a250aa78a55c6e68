package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;

import java.io.Serializable;

/**
 * Immutable class representing a value expression in a SQL filtering clause.
 * Actual type of the value (column or expression) should be specified via
 * {@link PropertyType} enumeration member.
 */
public final class Value implements Serializable {

  /**
   * Changing this identifier makes previously serialized Value instances unreadable.
   */
  private static final long serialVersionUID = -2139302900262636702L;

  private static final String VERSION = ModuleVersion.register("$Id: Value.java 179344 2016-03-02 05:12:10Z SamRivera $");

  /**
   * Every field is final, and each constructor assigns all five, so an instance never changes
   * after construction.
   */
  private final String value;

  // resolved value
  private final String resolvedValue;

  private final char escape;

  private final PropertyType propType;

  private final ColumnType colType;

  /**
   * Constructor for Value.
   * @param value String
   */
  public Value(final String value) {
    // Constructors without a separate resolved value store the same string in both value and
    // resolvedValue.
    super();
    this.resolvedValue = value;
    this.value = value;
    // A NUL character marks that no escape character was given; callers should compare against
    // '\0' rather than expect a special value.
    this.escape = '\0';
    // Property and column types stay null unless a constructor that accepts them is used, so
    // getters may return null.
    this.propType = null;
    this.colType = null;
  }

  /**
   * Constructor for Value.
   * @param value String
   * @param propType PropertyType
   */
  public Value(final String value, final PropertyType propType) {
    super();
    this.resolvedValue = value;
    this.value = value;
    this.escape = '\0';
    this.propType = propType;
    this.colType = null;
  }

  /**
   * Constructor for Value.
   * @param value String
   * @param resolvedValue String
   */
  public Value(final String value, final String resolvedValue) {
    super();
    this.value = value;
    this.resolvedValue = resolvedValue;
    this.escape = '\0';
    this.propType = null;
    this.colType = null;
  }

  /**
   * Constructor for Value.
   * @param value String
   * @param resolvedValue String
   * @param propType PropertyType
   */
  public Value(final String value, final String resolvedValue, final PropertyType propType) {
    super();
    this.value = value;
    this.resolvedValue = resolvedValue;
    this.escape = '\0';
    this.propType = propType;
    this.colType = null;
  }

  /**
   * Constructor for Value.
   * @param value String
   * @param resolvedValue String
   * @param escape char
   */
  public Value(final String value, final String resolvedValue, final char escape) {
    super();
    this.value = value;
    this.resolvedValue = resolvedValue;
    this.escape = escape;
    this.propType = null;
    this.colType = null;
  }

  /**
   * Constructor for Value.
   * @param value String
   * @param resolvedValue String
   * @param escape char
   * @param propType PropertyType
   */
  public Value(final String value, final String resolvedValue, final char escape, final PropertyType propType) {
    super();
    this.value = value;
    this.resolvedValue = resolvedValue;
    this.escape = escape;
    this.propType = propType;
    this.colType = null;
  }

  /**
   * Constructor for Value.
   * @param value String
   * @param resolvedValue String
   * @param propType PropertyType
   * @param colType ColumnType
   */
  public Value(final String value, final String resolvedValue, final PropertyType propType, final ColumnType colType) {
    super();
    this.value = value;
    this.resolvedValue = resolvedValue;
    this.escape = '\0';
    this.propType = propType;
    this.colType = colType;
  }

  /**
   * Constructor for Value.
   * @param resolvedValue String
   * @param propType PropertyType
   * @param colType ColumnType
   * @param escape char
   */
  public Value(final String resolvedValue, final PropertyType propType, final ColumnType colType, final char escape) {
    // The single string fills both value and resolvedValue; the parameter order differs from the
    // five-argument constructor, which takes them separately.
    super();
    this.value = resolvedValue;
    this.resolvedValue = resolvedValue;
    this.escape = escape;
    this.propType = propType;
    this.colType = colType;
  }

  /**
   * Constructor for Value.
   * @param value String
   * @param resolvedValue String
   * @param propType PropertyType
   * @param colType ColumnType
   * @param escape char
   */
  public Value(String value, String resolvedValue, PropertyType propType, ColumnType colType, char escape) {
    super();
    this.value = value;
    this.resolvedValue = resolvedValue;
    this.escape = escape;
    this.propType = propType;
    this.colType = colType;
  }

  /**
   * This method is to get value.
   * @return String
   */
  public String get() {
    return this.value;
  }

  /**
   * This method is to get colType.
   * @return ColumnType
   */
  public ColumnType getColType() {
    return colType;
  }

  /**
   * This method is to get resolvedValue.
   * @return String
   */
  public String getResolvedValue() {
    return this.resolvedValue;
  }

  /**
   * This method is to get escape.
   * @return char
   */
  public char getEscape() {
    return escape;
  }

  /**
   * This method is to get propType.
   * @return PropertyType
   */
  public PropertyType getPropType() {
    return propType;
  }

  /**
   * Rendering uses the resolved value, not the raw value returned by get(), so the two can differ
   * in output.
   */
  @Override
  public String toString() {
    return this.resolvedValue;
  }

}
