/*
 * A mapping field of type STRING with fluent setters for analysis, storing, indexing, field data
 * and analyzer, plus lists of multi fields and copy-to targets. Every setter returns this, so
 * calls can be chained. The two lists are exposed as the live internal lists, so what a caller
 * adds through a getter is kept.
 */
package com.lanritec.belvarex.priv.search.nextgen.datatypes;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A string field of an index mapping. An analyzed field is split into words for full text search
 * (a text field); a field not analyzed is matched as a whole (a keyword field). Multi fields index
 * the same value again under sub names (raw, case insensitive, ...).
 */
public class StringField extends Field {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Defaults to true, so the field is analyzed unless analyzeField(false) is called.
   */
  private boolean analyzed = true;

  /**
   * Defaults to false, so the value is not stored unless storeField(true) is called.
   */
  private boolean stored;

  /**
   * Defaults to true, so the field is searchable unless indexField(false) is called.
   */
  private boolean searchable = true;

  /**
   * Defaults to false until enableFieldData(true) is called.
   */
  private boolean fieldDataEnabled;

  /**
   * Null means no analyzer was chosen; getAnalyzer then returns an empty Optional.
   */
  private String analyzer;

  private final List<Field> multiFields = new ArrayList<Field>();

  private final List<String> copyToFields = new ArrayList<String>();

  public StringField(String aFieldName) {
    super(aFieldName, Type.STRING);
  }

  /**
   * Shares its name with the getter below; the boolean argument is what makes this call the
   * setter.
   */
  public StringField analyzeField(boolean aAnalyzed) {
    analyzed = aAnalyzed;
    return this;
  }

  public boolean analyzeField() {
    return analyzed;
  }

  /**
   * Whether the value is stored apart from the source, so that a search can return it.
   */
  public StringField storeField(boolean aStored) {
    stored = aStored;
    return this;
  }

  public boolean isRetrievable() {
    return stored;
  }

  /**
   * Whether the field is indexed at all; a field not indexed can be returned but not searched.
   */
  public StringField indexField(boolean aSearchable) {
    searchable = aSearchable;
    return this;
  }

  public boolean isSearchable() {
    return searchable;
  }

  /**
   * Field data lets an analyzed field be sorted and aggregated on.
   */
  public StringField enableFieldData(boolean aEnabled) {
    fieldDataEnabled = aEnabled;
    return this;
  }

  public boolean isFieldDataEnabled() {
    return fieldDataEnabled;
  }

  public StringField useAnalyzer(String aAnalyzer) {
    analyzer = aAnalyzer;
    return this;
  }

  public Optional<String> getAnalyzer() {
    // Wrapping the value in Optional gives callers an empty Optional rather than null when no
    // analyzer is set.
    return Optional.ofNullable(analyzer);
  }

  public StringField addMultiFields(List<? extends Field> aFields) {
    // Appends the given fields to those already present; passing null throws NullPointerException.
    multiFields.addAll(aFields);
    return this;
  }

  public List<Field> getMultiFields() {
    return multiFields;
  }

  /**
   * Names a field the value is copied into as well (a field searched in place of several).
   */
  public StringField addCopyToField(String aFieldName) {
    // The name is not checked against existing entries, so adding the same name twice lists it
    // twice.
    copyToFields.add(aFieldName);
    return this;
  }

  public List<String> getCopyToFields() {
    return copyToFields;
  }
}
