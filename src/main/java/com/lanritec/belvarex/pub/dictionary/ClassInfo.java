package com.lanritec.belvarex.pub.dictionary;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Interface to class definitions.
 */
public interface ClassInfo
{
  /**
   * Class-level constant. Every implementation inherits it, so it is readable through any
   * ClassInfo reference.
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
  /**
   * Revision tag kept as a plain literal. Nothing in this interface registers it anywhere.
   */
  public static final String VERSION = "$Id: ClassInfo.java,v 1.13 2006/04/28 19:39:05 devone Exp $";

  /**
   * Is this class undefined?
   * @return true if the class is not defined.
   */
  public boolean isUndefined();

  /**
   * Is this class classless?
   * @return true if the class is classless.
   */
  public boolean isClassless();

  /**
   * Return the name of the class which holds the definition of this class,
   * relative to the given ancestor class.
   * @param ancestorClass the name of the ancestor class.
   * @return the full name of the definition class.
   */
  public String fromDefinition(String ancestorClass);
  
  /**
   * Return the name of the class which holds the definition of this class,
   * relative to the given ancestor and root classes.
   * @param ancestorClass the name of the ancestor class.
   * @param rootClass the name of the root class.
   * @return the full name of the definition class.
   */
  public String fromDefinition(String ancestorClass, String rootClass);

  /**
   * Return the java wrapper class for this pega class.
   */
  public String getJavaWrapperClass();

  /**
   * Is this class where the Java is defined?
   * @return true if this instance is actually defined.
   */
  public boolean isDefinitionOf( String someClass );
    
  /**
   * Page variant of isDefinitionOf. It answers the same question as the String form, but for the
   * class of the given clipboard page.
   */
  public boolean isDefinitionOf( ClipboardPage objectPage );

  /**
   * Is this class the same as that class?, or does that class descend from this class?
   * @param that If we count up from that to this, will we hit this??
   * @return true if this class is equivalent to, or an ancestor of the parameter.
   */
  public boolean isAncestorOf( String that );

  /**
   * Is this class the same as that class?, or does that class descend from this class?
   * @param thatPage If we count up from an instance of this class, will we hit this??
   * @return true if this class is equivalent to, or an ancestor of the parameter.
   */
  public boolean isAncestorOf( ClipboardPage thatPage );
  
  /**
   * Is this class a descendent of that class?
   * @param that The potential ancestor.
   * @return true if this class is a strict descendent of the parameter
   */
  public boolean isChildOf( String that );

  /**
   * Is this class a descendent of that class?
   * @param thatPage The potential ancestor.
   * @return true if this class is a strict descendent of the parameter
   */
  public boolean isChildOf( ClipboardPage thatPage );

  /**
   * Is this class an ancestor of that class?
   * @param that The potential descendent.
   * @return true if that class is a strict descendent of this class.
   */
  public boolean isParentOf( String that );

  /**
   * Is this class an ancestor of that class?
   * @param thatPage The potential descendent.
   * @return true if that class is a strict descendent of this class.
   */
  public boolean isParentOf( ClipboardPage thatPage );

  /**
   * Is the class definition final?
   * @return true if the class is final.
   */
  public boolean isFinal();

  /**
   * Is the class concrete?
   * @return true if the class is concrete.
   */
  public boolean isConcrete();
  
  /**
   * Get the fully qualified name of the class.
   * @return fully qualified name of the class.
   */
  public String getClassName();

  /**
   * Get the fully qualified name of the parent class.
   * @return fully qualified name of the parent class.
   */
   public String getParentClassName();

  /**
   * Get the property definition for the named property.
   * @param prop Name of the property we are interested in.
   * @return The PropertyInfo object related to that property.
   */
  public PropertyInfo getPropertyInfo( String prop );


  /**
   * Fetch the property definition from this class definition by its terminal name.
   * @param prop The simple terminal last name used to identify this property.
   * (For State.P.Address.Street.Line1 just the 'Line1' portion).
   * @return immutable property info for the property.
   */
  public ImmutablePropertyInfo getImmutableTerminalPropertyInfo( String prop );

  /**
   * Fetch the property definition from this class definition by its complete name.
   * @param prop The complete name used to identify this property.
   * (For State.P.Address.Street.Line1 use all of it).
   * @return immutable property info for the property.
   */
   public ImmutablePropertyInfo getImmutablePropertyInfo( String prop );

  /**
   * Get an instance of the property alias info object for the named property code.
   * @param propertyAlias property code alias name
   * @return the ImmutablePropertyAliasInfo instance
   */
  public ImmutablePropertyAliasInfo getImmutablePropertyAliasInfo(String propertyAlias);

  /**
   * Validate a page against this class definition.
   * @param cpo the page to validate.
   * @param forSetProperty Flag indicating that the page will be
   * used in a setProperty() operation.
   * @return flag indicating whether this page is valid.
   */
  public boolean validate( ClipboardPage cpo, boolean forSetProperty );

  /**
   * Validate a property against this class definition.
   * @param cpo the property to validate.
   * @param forSetProperty Flag indicating that the property will be
   * used in a setProperty() operation.
   * @return flag indicating whether this property is valid.
   */
  public boolean validate( ClipboardProperty cpo, boolean forSetProperty );
  
  /**
   * Check the property definitions of the page against this class.
   * @param cpo The page being verified.
   */
  public void checkPropertyDefinition( ClipboardPage cpo );
  
  /**
   * Returns the ruleset for the class definition
   * @return String
   */
  public String getRuleSet();

}
