/*
 * Immutable property reference that also carries the index field name and type it maps to, an
 * optional subscript and an optional nested reference. Instances are made only through Builder,
 * whose build copies its current values into a new object, so one builder can produce several
 * references. Iterating walks the nested chain from this reference to the innermost one. A nested
 * reference must already exist when its parent is built, so the chain is finite and iteration
 * ends.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.platform.datastore.query.model.PropertyReference;
import com.lanritec.platform.search.searcher.FieldType;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

public class ESPropertyReference implements PropertyReference, Iterable<ESPropertyReference> {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Index field name and type this reference resolves to; list resolution uses the name for
   * sorting and compares the type with the property type.
   */
  private final String esFieldName;
  private final FieldType esFieldType;
  /**
   * Subscript and nested may be null; their getters wrap them in Optional instead of returning
   * null.
   */
  private final String subscript;
  private final ESPropertyReference nested;
  private final String propertyName;
  private final String className;
  private final PropertyType propertyType;
  private final Type type;
  private final String reference;

  private ESPropertyReference(Builder b) {
    this.propertyName = b.aPropertyName;
    this.className = b.aClassName;
    this.propertyType = b.aPropertyType;
    this.type = b.aType;
    this.reference = b.reference;

    this.esFieldName = b.esFieldName;
    this.esFieldType = b.esFieldType;
    this.nested = b.nested;
    this.subscript = b.subscript;
  }

  /**
   * @return a property name part of a property reference
   */
  @Override
  public String getPropertyName() {
    return this.propertyName;
  }

  /**
   * @return class of property specified in a property reference
   */
  @Override
  public String getClassName() {
    return this.className;
  }

  /**
   * @return a type of property.
   */
  @Override
  public PropertyType getPropertyType() {
    return this.propertyType;
  }

  /**
   * @return a type of a property reference
   */
  @Override
  public Type getType() {
    return this.type;
  }

  /**
   * @return a string property reference
   */
  @Override
  public String getReference() {
    return this.reference;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getEsFieldName() {
    return esFieldName;
  }

  public FieldType getEsFieldType() {
    return esFieldType;
  }

  public Optional<ESPropertyReference> getNested() {
    return Optional.ofNullable(nested);
  }

  public Optional<String> getSubscript() {
    return Optional.ofNullable(subscript);
  }

  @Override
  public Iterator<ESPropertyReference> iterator() {
    return new HierarchyIterator(this);
  }

  /**
   * Yields the starting reference first, then each nested reference in turn, and stops after one
   * that has no nested value; removal is not supported.
   */
  private static class HierarchyIterator implements Iterator<ESPropertyReference> {

    private ESPropertyReference current;

    HierarchyIterator(ESPropertyReference current) {
      // A null start is rejected at once, so the first hasNext call always returns true.
      this.current = Objects.requireNonNull(current);
    }

    @Override
    public boolean hasNext() {
      return current != null;
    }

    @Override
    public ESPropertyReference next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      ESPropertyReference ref = current;
      current = current.getNested().orElse(null);
      return ref;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Fields left unset stay null in the built reference; build performs no validation.
   */
  public static class Builder {
    private String aPropertyName;
    private String aClassName;
    private PropertyType aPropertyType;
    private Type aType;
    private String reference;

    private String esFieldName;
    private FieldType esFieldType;
    private String subscript;
    private ESPropertyReference nested;

    private Builder() {}

    public Builder propertyName(String propertyName) {
      this.aPropertyName = propertyName;
      return this;
    }

    public Builder className(String className) {
      this.aClassName = className;
      return this;
    }

    public Builder propertyType(PropertyType propertyType) {
      this.aPropertyType = propertyType;
      return this;
    }

    public Builder type(Type type) {
      this.aType = type;
      return this;
    }

    public Builder reference(String reference) {
      this.reference = reference;
      return this;
    }

    public Builder fieldName(String fieldName) {
      this.esFieldName = fieldName;
      return this;
    }

    public Builder fieldType(FieldType fieldType) {
      this.esFieldType = fieldType;
      return this;
    }

    /**
     * Only an already built reference can be passed here, which keeps the nested chain free of
     * cycles.
     */
    public Builder nested(ESPropertyReference reference) {
      this.nested = reference;
      return this;
    }

    public Builder subscript(String subscript) {
      this.subscript = subscript;
      return this;
    }

    public ESPropertyReference build() {
      return new ESPropertyReference(this);
    }
  }
}
