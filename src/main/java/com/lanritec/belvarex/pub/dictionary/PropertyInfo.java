package com.lanritec.belvarex.pub.dictionary;

/**
 * Interface to class property definitions.
 */
public interface PropertyInfo extends ImmutablePropertyInfo
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
  public static final String VERSION = "$Id: PropertyInfo.java,v 1.32 2006/04/28 19:39:05 devone Exp $";

  /**
   * Fetch the simple name (case sensitive) of the property.
   * @return the name of the property with proper case.
   */
  public String getName();

  /** 
   * Is access to this property reserved?
   * @return true if access is reserved.
   */
  public boolean hasAccessReserved();

  /**
   * Who is the owning class?
   * @return A class object describing the class that owns the property.
   */
  public ClassInfo getOwner();

  /**
   * Get the class holding the definition of this property, relative to the given ancestor.
   * @param ancestorClass the ancestor class
   * @return the name of the class holding the definition.
   */
  public String fromDefinition( String ancestorClass );
  
  /**
   * Fetch the value of the named qualifier.
   * @param qual The qualifier name
   */
  public String getQualifier( String qual );
  
  /**
   * Does this property have the given qualifier?
   * @param qual The qualifier name
   * @return true if this property has this qualifier.
   */
  public boolean hasQualifier( String qual );
}
