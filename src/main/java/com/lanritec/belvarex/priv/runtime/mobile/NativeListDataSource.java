/*
 * A mutable bean describing one native list. Its identity is insKey alone, so hashCode, equals and
 * any hash-based collection ignore every other field. The description array is copied on the way
 * in and on the way out, so callers never share it with the object.
 */
package com.lanritec.belvarex.priv.runtime.mobile;

import java.util.Arrays;

/**
 * The data source of a native list of the mobile channel: the list rule, the data page it shows,
 * and the properties shown as title, status, icon and description of each item.
 * Two sources are equal when they come from the same list rule.
 */
public class NativeListDataSource
{
  /**
   * The only field used by equals and hashCode. Changing it while the object is in a HashSet or
   * used as a HashMap key leaves it stored under its old hash.
   */
  private String insKey;
  private String name;
  private String title;
  private String status;
  private String icon;
  /**
   * Kept as a private copy; null stays null.
   */
  private String[] description;

  public String getInsKey()
  {
    return insKey;
  }

  public void setInsKey(String aInsKey)
  {
    insKey = aInsKey;
  }

  /**
   * @return the name of the data page the list shows
   */
  public String getName()
  {
    return name;
  }

  public void setName(String aName)
  {
    name = aName;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String aTitle)
  {
    title = aTitle;
  }

  public String getStatus()
  {
    return status;
  }

  public void setStatus(String aStatus)
  {
    status = aStatus;
  }

  public String getIcon()
  {
    return icon;
  }

  public void setIcon(String aIcon)
  {
    icon = aIcon;
  }

  public String[] getDescription()
  {
    // Returns a fresh copy, so changing the returned array does not change this object.
    return description == null ? null : description.clone();
  }

  public void setDescription(String[] aDescription)
  {
    // Copies the argument, so later changes to the caller's array are not seen here.
    description = aDescription == null ? null : aDescription.clone();
  }

  @Override
  public int hashCode()
  {
    // A null key hashes to 0, which matches equals, where two null keys count as equal.
    return insKey == null ? 0 : insKey.hashCode();
  }

  @Override
  public boolean equals(Object aOther)
  {
    if (this == aOther)
      return true;
    if (!(aOther instanceof NativeListDataSource))
      return false;
    String otherKey = ((NativeListDataSource) aOther).insKey;
    // Two sources with null keys are equal, whatever their other fields.
    return insKey == null ? otherKey == null : insKey.equals(otherKey);
  }

  @Override
  public String toString()
  {
    // Arrays.toString prints the description's elements, or "null" when there is no array.
    return "NativeListDataSource [insKey=" + insKey + ", name=" + name + ", title=" + title + ", status=" + status
        + ", icon=" + icon + ", description=" + Arrays.toString(description) + "]";
  }
}
