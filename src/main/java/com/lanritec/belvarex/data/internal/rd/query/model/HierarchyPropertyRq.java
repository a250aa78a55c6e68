/*
 * Holds one level of a property path: a trimmed name plus an optional trimmed subscript, with
 * equality and hashing based on both fields.
 */
package com.lanritec.belvarex.data.internal.rd.query.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class HierarchyPropertyRq {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String name;
  private final String subscript;

  public HierarchyPropertyRq(String name) {
    this(name, null);
  }

  /**
   * Package-private, so only code in this package, such as the parser, can set a subscript. A null
   * subscript means none, while a blank name or a blank subscript throws IllegalArgumentException.
   */
  HierarchyPropertyRq(String name, String subscript) {
    Preconditions.checkArgument(StringUtils.isNotBlank(name), "Property name can't be empty.");
    Preconditions.checkArgument(subscript == null || StringUtils.isNotBlank(subscript), "Property subscript can't be empty.");
    // Trimming happens after the blank checks, so " A " and "A" build equal objects.
    this.name = name.trim();
    this.subscript = subscript == null ? null : subscript.trim();
  }

  public String getName() {
    return name;
  }

  public Optional<String> getSubscript() {
    return Optional.ofNullable(subscript);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Compares with getClass, so an instance of a subclass never equals an instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    HierarchyPropertyRq that = (HierarchyPropertyRq) o;
    return Objects.equals(name, that.name) &&
            Objects.equals(subscript, that.subscript);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, subscript);
  }

  @Override
  public String toString() {
    // A null subscript is left out, so the output shows just the name.
    return MoreObjects.toStringHelper(this)
            .omitNullValues()
            .add("name", name)
            .add("subscript", subscript)
            .toString();
  }
}
