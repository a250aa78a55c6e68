package com.lanritec.belvarex.integration.config.internal.mapping;

/**
 * Naming helpers of the rule generators and the schema import: names taken from schemas, WSDL
 * and JSON samples become generated class and property names. The naming rules are those the
 * older engine's service helper (ServiceHelper.normalizeClassName / normalizePropertyName)
 * applied.
 */
public final class RuleGeneratorUtils
{
  private RuleGeneratorUtils()
  {
  }

  /** The name as a class name: normalized as a property name, first letter upper case. */
  public static String normalizeClassName(String aTypeName)
  {
    if (aTypeName == null || aTypeName.length() == 0)
    {
      return "";
    }

    String className = normalizeTypeName(aTypeName);
    className = Character.toUpperCase(className.charAt(0)) + className.substring(1);

    return className;
  }

  /**
   * The name as a property name: letters kept, digits and underscores kept once a letter has
   * come, every other character dropped; a letter after a dropped character or a digit becomes
   * upper case ("my-key.x" gives "myKeyX").
   */
  public static String normalizePropertyName(String aTypeName)
  {
    if (aTypeName == null || aTypeName.length() == 0)
    {
      return "";
    }

    return normalizeTypeName(aTypeName);
  }

  private static String normalizeTypeName(String aTypeName)
  {
    StringBuilder buf = new StringBuilder();
    boolean doUpperCase = false;
    boolean foundLetter = false;
    for (int i = 0; i < aTypeName.length(); i++) {
      char c = aTypeName.charAt(i);
      if (Character.isLetter(c)) {
        if (doUpperCase) {
          buf.append(Character.toUpperCase(c));
        } else {
          buf.append(c);
        }
        foundLetter = true;
        doUpperCase = false;
      } else if (Character.isDigit(c)) {
        if (foundLetter) {
          buf.append(c);
        }
        doUpperCase = foundLetter;
      } else if (c == '_') {
        if (foundLetter) {
          buf.append(c);
        }
        doUpperCase = false;
      } else {
        doUpperCase = foundLetter;
      }
    }
    return buf.toString();
  }
}
