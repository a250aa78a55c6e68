/*
 * An immutable pair of a class name and a property name that serves as a map key. equals and
 * hashCode compare both names and tolerate nulls, so two instances built from the same names find
 * the same entry. toString renders the pair as Class.property for logs.
 */
package com.lanritec.belvarex.data.internal.reports.model;

import java.util.Objects;

/**
 * A property of a class, named by the class and the property: the key under which a report's
 * context keeps the column (and column type) it found for the property, so each is looked up in
 * the database only once per report.
 */
public final class Property
{
  private final String mClassName;
  private final String mPropertyName;

  public Property(String aClassName, String aPropertyName)
  {
    mClassName = aClassName;
    mPropertyName = aPropertyName;
  }

  public String getClassName()
  {
    return mClassName;
  }

  public String getPropertyName()
  {
    return mPropertyName;
  }

  @Override
  public boolean equals(Object aOther)
  {
    if (this == aOther)
      return true;
    if (!(aOther instanceof Property))
      return false;
    Property other = (Property) aOther;
    // Both names must match. An object of another type is never equal, even when it carries the
    // same names.
    return Objects.equals(mClassName, other.mClassName) && Objects.equals(mPropertyName, other.mPropertyName);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mClassName, mPropertyName);
  }

  @Override
  public String toString()
  {
    return mClassName + "." + mPropertyName;
  }
}
