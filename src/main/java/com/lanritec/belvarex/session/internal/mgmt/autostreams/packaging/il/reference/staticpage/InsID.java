/*
 * Names a static page by class name and page name, with value equality so it can key maps and
 * sets. The fields are mutable: an id made blank is filled in later by init.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage;

/**
 * Identifies a static page by its class name and its page name. A blank id (from the page
 * resolution visitor) is filled in with init before use. Equal ids name the same page, so they
 * serve as map and set keys.
 */
public class InsID
{
  /**
   * Not final because init may set them after construction; equals and hashCode read them, so init
   * must run before the id is put into a hashed collection, or the id will sit under a stale hash.
   */
  private String className;
  private String name;

  public InsID()
  {
  }

  public InsID(String className, String name)
  {
    init(className, name);
  }

  public void init(String className, String name)
  {
    this.className = className;
    this.name = name;
  }

  public String getClassName()
  {
    return className;
  }

  public String getName()
  {
    return name;
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }
    if (!(other instanceof InsID))
    {
      return false;
    }
    InsID that = (InsID) other;
    // Null parts compare equal, so two blank ids are equal to each other.
    return java.util.Objects.equals(className, that.className) && java.util.Objects.equals(name, that.name);
  }

  @Override
  public int hashCode()
  {
    return java.util.Objects.hash(className, name);
  }

  /**
   * The instance key form: the class name, a space, then the page name.
   */
  @Override
  public String toString()
  {
    // E.g. class "MyClass" and page "MyPage" print as "MyClass MyPage"; a blank id prints "null
    // null".
    return className + " " + name;
  }
}
