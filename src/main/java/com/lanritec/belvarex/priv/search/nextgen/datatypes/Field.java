package com.lanritec.belvarex.priv.search.nextgen.datatypes;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A field of a search index mapping: its name and its data type. The kinds of field
 * (string, nested, boolean, date, numeric) extend it with their own mapping options.
 */
public abstract class Field {

  /** The Constant VERSION. */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The data types a field can have; asString gives the type name used in the index mapping.
   */
  public enum Type {
    STRING("text"),
    NESTED("nested"),
    BOOLEAN("boolean"),
    DATETIME("date"),
    DOUBLE("double");

    private final String mappingName;

    Type(String aMappingName) {
      mappingName = aMappingName;
    }

    public String asString() {
      return mappingName;
    }
  }

  /** The field name. */
  private final String fieldName;

  /** The field type. */
  private final Type fieldType;

  protected Field(String aFieldName, Type aFieldType) {
    fieldName = aFieldName;
    fieldType = aFieldType;
  }

  public String getFieldName() {
    return fieldName;
  }

  public Type getFieldType() {
    return fieldType;
  }
}
