/*
 * Queries over class and property definitions, plus validation and a cache reset. Most lookups
 * come in pairs: one form takes a clipboard property or page, the other takes the class and
 * property names as strings, so callers without a clipboard object can ask the same question. The
 * three kinds of validate differ by input: a page, a property, or a raw value checked against a
 * class and property named by string. Only the last returns a message instead of a boolean. After
 * reset, lookups read the definitions again, so answers given before it may differ from those
 * given after.
 */
package com.lanritec.belvarex.pub.dictionary;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Map;

/**
 * The data dictionary: class and property definitions as seen through a ruleset context. Gives
 * the class of a property reference, values and qualifiers from property definitions, and
 * validation of clipboard pages and properties against their definitions.
 */
public interface Dictionary
{
  /**
   * The class of the page or property that a reference leads to from a root class.
   */
  public String getClassName(String aRootClass, String aReference);

  /**
   * As {@link #getClassName(String, String)}; aAllowEmptySubscripts lets list and group
   * properties be named without a subscript.
   */
  public String getClassName(String aRootClass, String aReference, boolean aAllowEmptySubscripts);

  /**
   * The class definition, or an undefined ClassInfo if the class does not exist.
   */
  public ClassInfo getClassInfo(String aClassName);

  /**
   * Information about a property definition that callers may read but not change.
   */
  public ImmutablePropertyInfo getImmutablePropertyInfo(String aClassName, String aPropertyName);

  /**
   * A value of the definition of the property (e.g. "pyLabel"), or "" if there is none.
   */
  public String fromDefinition(ClipboardProperty aProperty, String aReference);

  /**
   * The same definition lookup as the ClipboardProperty form, with the property named by class and
   * property strings.
   */
  public String fromDefinition(String aClassName, String aPropertyName, String aReference);

  /**
   * A value of the definition of the class of the given instance.
   */
  public String fromDefinition(ClipboardPage aClassInstance, String aReference);

  /**
   * A value of the definition of the class.
   */
  public String fromDefinition(String aClassName, String aReference);

  /**
   * A boolean test for a named qualifier on the property. getQualifier returns the qualifier as
   * text, and hasRuntimeQualifier is the run-time check.
   */
  public boolean hasQualifier(ClipboardProperty aProperty, String aQualifierName);

  /**
   * True if the property carries the qualifier at run time.
   */
  public boolean hasRuntimeQualifier(ClipboardProperty aProperty, String aQualifierName);

  /**
   * The named qualifier of the property, returned as a String.
   */
  public String getQualifier(ClipboardProperty aProperty, String aQualifierName);

  /**
   * The string-named form of getQualifier, for callers that have a class name and a property name
   * but no clipboard property.
   */
  public String getQualifier(String aClassName, String aPropertyName, String aQualifierName);

  /**
   * The property that the named qualifier of aProperty refers to.
   */
  public ClipboardProperty getPropertyViaQualifier(ClipboardProperty aProperty, String aQualifierName);

  /**
   * The table-edit information of the property definition.
   */
  public String[] getTableEditInfo(String aClassName, String aPropertyName);

  /**
   * The local list of values of the property definition.
   */
  public String[] getLocalList(String aClassName, String aPropertyName);

  /**
   * The prompt list of the property definition: pairs of value and prompt.
   */
  public String[][] getPromptList(String aClassName, String aPropertyName);

  /**
   * True if the reference is valid from the class.
   */
  public boolean validateReference(String aClassName, String aReference);

  /**
   * Takes the same class and reference as validateReference; its name marks it as the variant with
   * case-sensitive matching.
   */
  public boolean validateReferenceWithCaseSensitivity(String aClassName, String aReference);

  /**
   * Validates the page against the dictionary; aForceExpand validates embedded pages too.
   * @return true if no message was added.
   */
  public boolean validate(ClipboardPage aPage, boolean aForceExpand);

  /**
   * The two-argument form of property validation; the three-argument form adds the aAvoidAutoChain
   * switch.
   */
  public boolean validate(ClipboardProperty aProp, boolean aUseDictionary);

  /**
   * Validates the property; aAvoidAutoChain keeps the validation from starting forward chaining.
   */
  public boolean validate(ClipboardProperty aProp, boolean aUseDictionary, boolean aAvoidAutoChain);

  /**
   * Validates a value for the property of the class against the property's definition.
   * @return the validation message, or null if the value is valid or no check could be made.
   */
  public String validate(String aClassName, String aPropertyName, String aValue);

  /**
   * The name under which the property is defined for the class.
   */
  public String getDefinedPropertyName(String aClassName, String aPropertyName);

  /**
   * Gateway lookup by class and property name; the companion map lookup below returns a raw Map,
   * so callers cast its keys and values.
   */
  public String getGatewayClass(String aClassName, String aPropertyName);

  public Map getGatewayPropertyMap(String aClassName, String aPropertyName);

  /**
   * The property's label, looked up by class and property name rather than through a clipboard
   * property.
   */
  public String getPropertyLabel(String aClassName, String aPropertyName);

  /**
   * Both this test and isAssociation take the class and property by name and answer with a plain
   * boolean.
   */
  public boolean isReference(String aClassName, String aPropertyName);

  public boolean isAssociation(String aClassName, String aPropertyName);

  /**
   * This lookup and the next read the property's data object and its parameters; each carries
   * "IfAny" in its name, and the parameters come back as a raw Map.
   */
  public String getDataObjectUsedIfAny(String aClassName, String aPropertyName);

  public Map getDataObjectParamsIfAny(String aClassName, String aPropertyName);

  /**
   * Lookups by class alone, covering the applet, the form type and the applet harness, each
   * returned as a String.
   */
  public String getApplet(String aClassName);

  public String getFormType(String aClassName);

  public String getAppletHarness(String aClassName);

  /**
   * "true" if localization is to be skipped for the property, otherwise "false".
   */
  public String shouldSkipLocalization(String aClassName, String aPropertyName);

  /**
   * True if some property along the reference is auto-populated; onlyReferenceType limits the
   * check to properties of reference type.
   */
  public boolean isThereAnyAutopopulateInThisPropertyReference(String aClassName, String aPropRef, boolean onlyReferenceType);

  /**
   * Drops the cached class and property definitions, so they are read again.
   */
  public void reset();

  /**
   * True if some property along the reference, before its last one, is a linked property.
   */
  public boolean isThereAnyLinkedPropertyInThisPropertyReference(String aClassName, String aPropRef);

  /**
   * The display name of a property mode ("Single Value", "Page List", ...).
   */
  public String getModeName(char aMode);
}
