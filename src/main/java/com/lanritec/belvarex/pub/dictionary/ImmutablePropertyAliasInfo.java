/*
 * Describes an alias read-only, in three groups: its identity, what it reads (a property reference
 * directly, or an expression over referenced properties), and how its value is typed, compared and
 * displayed. The type is given both as one code and as a set of boolean tests, one per type.
 */
package com.lanritec.belvarex.pub.dictionary;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Read-only information about a property alias: the name it is known by in a class, the
 * property reference or expression it stands for, and the type of the value it yields.
 * Read through {@link ClassInfo#getImmutablePropertyAliasInfo(String)}; its value is obtained
 * with {@code PublicAPI.getAliasValue(ClipboardPage, ImmutablePropertyAliasInfo)}.
 */
public interface ImmutablePropertyAliasInfo
{
  /**
   * The name of the alias.
   */
  public String getName();

  /**
   * The class the alias is defined on.
   */
  public String getClassName();

  /**
   * True if the alias is computed by an expression, false if it reads a property directly.
   */
  public boolean usesExpression();

  /**
   * The property reference the alias reads when it uses no expression.
   */
  public String getReference();

  /**
   * The properties the alias refers to.
   */
  public ClipboardProperty getPropertyReferences();

  /**
   * The entry code giving the type of the alias value.
   */
  public String getEntryCode();

  /**
   * The name of the function that compares two values of the alias.
   */
  public String comparator();

  /**
   * The name of the stream that displays the alias value.
   */
  public String getStreamName();

  /**
   * The type code of the alias value.
   */
  public char getType();

  /**
   * These boolean type tests cover kinds that ImmutablePropertyInfo has no test for: unknown,
   * freeform, encrypted text, yes-or-no, number and amount.
   */
  public boolean hasTypeUnknown();

  public boolean hasTypeFreeform();

  public boolean hasTypeText();

  public boolean hasTypeIdentifier();

  public boolean hasTypePassword();

  public boolean hasTypeTextEncrypted();

  public boolean hasTypeDateTime();

  public boolean hasTypeDate();

  public boolean hasTypeTimeOfDay();

  public boolean hasTypeTrueFalse();

  public boolean hasTypeYesOrNo();

  public boolean hasTypeNumber();

  public boolean hasTypeInteger();

  public boolean hasTypeDecimal();

  public boolean hasTypeDouble();

  public boolean hasTypeAmount();
}
