package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/**
 * Naming helpers of the rule generators and the schema import: names taken from schemas, WSDL
 * and JSON samples become generated class and property names. The naming rules are those the
 * older engine's service helper (ServiceHelper.normalizeClassName / normalizePropertyName)
 * applied.
 */
public final class RuleGeneratorUtils
{
  private static final LogHelper oLog = new LogHelper(RuleGeneratorUtils.class);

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

  /**
   * Whether classes derive from the base class in the system; generated classes are then looked
   * up in the dictionary, as they may stand there already. When the list fails, lookups are kept on.
   */
  public static boolean hasChildClasses(PublicAPI aTools, String aBaseClass)
  {
    ClipboardPage listPage = aTools.createPage("Code-Pega-List", "");
    listPage.putString("pyObjClass", "Rule-Obj-Class");
    listPage.putString("pyMaxRecords", "1");
    ClipboardPage condition = listPage.getProperty("pyCondition").getPageValue(-1);
    condition.putString("pyConditionFieldName", "pyDerivesFrom");
    condition.putString("pyConditionOperation", ListCondition.Operator.EQUALS.toString());
    condition.putString("pyConditionValue1", aBaseClass);
    try
    {
      return aTools.getDatabase().list(listPage, false) > 0;
    }
    catch (DatabaseException e)
    {
      oLog.warn("Unable to list the classes derived from " + aBaseClass + "; existing classes are looked up", e);
      return true;
    }
  }

  /** The class name cut to the length (generated names get number suffixes after it). */
  public static String truncateClassName(String aClassName, int aMaxLength)
  {
    if (aClassName == null || aClassName.length() <= aMaxLength)
    {
      return aClassName;
    }
    return aClassName.substring(0, aMaxLength);
  }

  /**
   * The property name cut to the length; the end of the cut name is a hash of the class and the
   * whole name, so that two long names of one class that begin alike stay apart.
   */
  public static String truncatePropertyName(String aPropertyName, String aClassName, int aMaxLength)
  {
    if (aPropertyName == null || aPropertyName.length() <= aMaxLength)
    {
      return aPropertyName;
    }
    String hash = Integer.toHexString((aClassName + "." + aPropertyName).hashCode());
    if (hash.length() >= aMaxLength)
    {
      return aPropertyName.substring(0, aMaxLength);
    }
    return aPropertyName.substring(0, aMaxLength - hash.length()) + hash;
  }

  public static boolean isMap(Object aValue)
  {
    return aValue instanceof Map;
  }

  public static boolean isList(Object aValue)
  {
    return aValue instanceof List;
  }

  /**
   * The property type of a JSON scalar (as the JSON reader gives it): Text, Integer, Double or
   * TrueFalse; null for objects, arrays and null.
   */
  public static String getPropertyTypeNameFromJsonType(Object aValue)
  {
    if (aValue instanceof String)
    {
      return "Text";
    }
    if (aValue instanceof Integer || aValue instanceof Long || aValue instanceof Short || aValue instanceof BigInteger)
    {
      return "Integer";
    }
    if (aValue instanceof Double || aValue instanceof Float || aValue instanceof BigDecimal)
    {
      return "Double";
    }
    if (aValue instanceof Boolean)
    {
      return "TrueFalse";
    }
    return null;
  }

  /** The single value class of a JSON scalar's type (SingleValue-Text for anything else). */
  public static String getSingleValueClassNameFromJsonType(Object aValue)
  {
    String type = getPropertyTypeNameFromJsonType(aValue);
    return "SingleValue-" + (type == null ? "Text" : type);
  }

  /**
   * Whether the list mixes kinds of values: objects, arrays, and scalars of different types (null
   * entries do not count).
   */
  public static boolean isHeterogeneousList(List<Object> aList)
  {
    String kind = null;
    for (Object value : aList)
    {
      if (value == null)
      {
        continue;
      }
      String valueKind = isMap(value) ? "{}" : isList(value) ? "[]" : getPropertyTypeNameFromJsonType(value);
      if (kind == null)
      {
        kind = valueKind;
      }
      else if (!kind.equals(valueKind))
      {
        return true;
      }
    }
    return false;
  }

  /** The single value class of an XML schema type name (prefix ignored); null for no type. */
  public static String getSingleValueClassNameFromXMLType(String aXMLType)
  {
    if (aXMLType == null || aXMLType.length() == 0)
    {
      return null;
    }
    String type = aXMLType.substring(aXMLType.indexOf(':') + 1);
    if (type.equals("int") || type.equals("integer") || type.equals("long") || type.equals("short") || type.equals("byte")
        || type.endsWith("Integer") || type.startsWith("unsigned"))
    {
      return "SingleValue-Integer";
    }
    if (type.equals("decimal"))
    {
      return "SingleValue-Decimal";
    }
    if (type.equals("double") || type.equals("float"))
    {
      return "SingleValue-Double";
    }
    if (type.equals("boolean"))
    {
      return "SingleValue-TrueFalse";
    }
    if (type.equals("date"))
    {
      return "SingleValue-Date";
    }
    if (type.equals("dateTime"))
    {
      return "SingleValue-DateTime";
    }
    if (type.equals("time"))
    {
      return "SingleValue-TimeOfDay";
    }
    return "SingleValue-Text";
  }
}
