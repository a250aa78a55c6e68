/*
 * Holds one immutable property reference that pairs report-side data (property name, class, types,
 * reference text) with its ES field name and type, plus an optional nested reference and
 * subscript. Instances come only from the Builder, which hands its values to the private
 * constructor at build time. Each reference can point to a nested one, so references form a singly
 * linked chain, and iteration walks that chain from the starting reference outward.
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
   * Copies every builder field as is and validates none of them, so any field left unset on the
   * builder stays null here.
   */
  private ESPropertyReference(Builder b) {
    propertyName = b.aPropertyName;
    className = b.aClassName;
    propertyType = b.aPropertyType;
    type = b.aType;
    reference = b.reference;
    esFieldName = b.esFieldName;
    esFieldType = b.esFieldType;
    nested = b.nested;
    subscript = b.subscript;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public String getClassName() {
    return className;
  }

  public PropertyType getPropertyType() {
    return propertyType;
  }

  public Type getType() {
    return type;
  }

  public String getReference() {
    return reference;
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

  /**
   * Wraps the possibly null nested link, so callers see an empty Optional at the end of a chain.
   */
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
   * Walks the nested chain one link at a time. For a reference a whose nested is b, where b has no
   * nested, it yields a, then b, then stops.
   */
  private static class HierarchyIterator implements Iterator<ESPropertyReference> {
    private ESPropertyReference current;
    HierarchyIterator(ESPropertyReference current) {
      // The start must be non-null, so the first next always returns the reference that iterator
      // was called on.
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
      // Advancing before returning keeps hasNext true exactly while an unvisited link remains. The
      // last link maps its empty Optional to null.
      current = current.getNested().orElse(null);
      return ref;
    }

    @Override
    public void remove () {
      throw new UnsupportedOperationException();
    }
  }

  private final String esFieldName;
  private final FieldType esFieldType;
  private final String subscript;
  private final ESPropertyReference nested;
  private final String propertyName;
  private final String className;
  private final PropertyType propertyType;
  private final PropertyReference.Type type;
  private final String reference;

  /**
   * Mutable collector whose setters return the builder for chaining; a later call overwrites an
   * earlier one. Each build call makes a new reference from the current values.
   */
  public static class Builder {
    private String aPropertyName;
    private String aClassName;
    private PropertyType aPropertyType;
    private PropertyReference.Type aType;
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

    public Builder type(PropertyReference.Type type) {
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
