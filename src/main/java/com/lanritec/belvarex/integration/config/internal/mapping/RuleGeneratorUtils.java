package com.lanritec.belvarex.integration.config.internal.mapping;

/**
 * Naming helpers of the rule generators: names taken from schemas, WSDL and JSON samples become
 * the last segment of generated class names and generated property names.
 */
public final class RuleGeneratorUtils
{
  private RuleGeneratorUtils()
  {
  }

  /**
   * A class name segment for a type name: each character that is not a letter, digit or
   * underscore becomes an underscore, so the segment adds no class hierarchy level ("-") and no
   * separator of its own. Callers that need a leading letter add their own prefix.
   */
  public static String normalizeClassName(String aTypeName)
  {
    return replaceInvalid(aTypeName);
  }

  /**
   * A property name for a type or element name: letters, digits and underscores only (others
   * become underscores), starting with a letter (a leading digit or underscore gets a "p" before
   * it).
   */
  public static String normalizePropertyName(String aTypeName)
  {
    String name = replaceInvalid(aTypeName);
    if (name.length() > 0 && !Character.isLetter(name.charAt(0))) {
      name = "p" + name;
    }
    return name;
  }

  private static String replaceInvalid(String aName)
  {
    StringBuilder buf = new StringBuilder(aName.length());
    for (int i = 0; i < aName.length(); i++) {
      char c = aName.charAt(i);
      buf.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
    }
    return buf.toString();
  }
}
