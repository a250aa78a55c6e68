/*
 * A mapping field of type NESTED that collects its sub-fields in a list, in the order they were
 * added.
 */
package com.lanritec.belvarex.priv.search.nextgen.datatypes;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of an index mapping that holds embedded documents (the pages of a page list, say), each
 * indexed on its own with the given fields, so that a query matches the fields of one page.
 */
public class NestedField extends Field {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final List<Field> fields = new ArrayList<Field>();

  public NestedField(String aFieldName) {
    super(aFieldName, Type.NESTED);
  }

  public NestedField addFields(List<? extends Field> aFields) {
    // Appends the given fields, keeping any already present; passing null throws
    // NullPointerException.
    fields.addAll(aFields);
    return this;
  }

  public List<Field> getFields() {
    // Returns the internal list itself, so changing it changes this field.
    return fields;
  }
}
