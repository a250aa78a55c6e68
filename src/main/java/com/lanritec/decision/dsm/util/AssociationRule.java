/*
 * Reads a Rule-Obj-Association instance from the database by applies-to class and purpose. It
 * reduces that rule's single join condition to an immutable value: source class, target class,
 * source property and target property. The multi-step and single join layouts are parsed the same
 * way. Malformed rules raise IllegalArgumentException, and a missing rule raises
 * PRRuntimeException. Equality and hashing cover all four fields, with nulls allowed.
 */
package com.lanritec.decision.dsm.util;

import com.google.common.base.MoreObjects;
import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * POJO for class association rule definition.
 *
 */
public final class AssociationRule
{

  public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";

  /** The version id. */
  public static final String VERSION = ModuleVersion.register("$Id: AssociationRule.java 0 2019-10-10 14:59:40Z - $");

  /**
   * None of the four fields is checked by the constructor, so any may be null; equals and hashCode
   * handle that.
   */
  private final String classFrom;
  private final String classTo;
  private final String propertyFrom;
  private final String propertyTo;

  public AssociationRule(String classFrom,
                  String classTo,
                  String propertyFrom,
                  String propertyTo)
  {
    this.classFrom = classFrom;
    this.classTo = classTo;
    this.propertyFrom = propertyFrom;
    this.propertyTo = propertyTo;
  }

  /**
   * Creates the association rule.
   *
   * @param tools the tools
   * @param appliesToClass the applies to class
   * @param associationName the association name
   * @return the association rule
   */
  public static AssociationRule create(PublicAPI tools, String appliesToClass, String associationName)
  {
    // These three keys identify the rule instance to open: its rule class, the class it applies
    // to, and its purpose.
    StringMap keys = new HashStringMap();
    keys.put("pxObjClass", "Rule-Obj-Association");
    keys.put("pyClassName", appliesToClass);
    keys.put("pyPurpose", associationName);

    try
    {
      ClipboardPage association = tools.getDatabase().open(keys, true);
      if (association == null)
      {
        throw new PRRuntimeException(String.format("Can not open association %s", associationName));
      }
      String toClass;
      String fromProperty;
      String toProperty;
      String existFilterValue;
      String existFilterName;

      // getIfPresent yields null when the rule has no multi-step join, and parsing then falls back
      // to the single pyJoinInfo page.
      ClipboardProperty multiStepJoin = association.getIfPresent("pyJoinInfoMultiStep");
      if (multiStepJoin != null)
      {
        // Exactly one join step is accepted; clipboard page lists are indexed from 1, so the first
        // step is getPageValue(1).
        if (multiStepJoin.size() != 1)
        {
          throw new IllegalArgumentException(String.format("Association rule %s should have exactly one class join.", associationName));
        }
        ClipboardPage joinInfo = multiStepJoin.getPageValue(1);
        toClass = joinInfo.getString("pyJoinClassName");
        ClipboardProperty filter = joinInfo.getProperty(".pyFilters.pyFilter");
        // A join with zero or several conditions is rejected rather than reduced to one.
        if (filter.size() != 1)
        {
          throw new IllegalArgumentException(String.format("Association %s should have only one join condition.", associationName));
        }
        ClipboardPage joinCondition = filter.getPageValue(1);
        existFilterName = joinCondition.getString("pyFilterName");
        existFilterValue = joinCondition.getString("pyFilterValue");
        // Whichever operand starts with "." is the source-side property, so the two are swapped
        // when it sits in the value. Example: name "Customer.ID", value ".CustomerID" becomes name
        // ".CustomerID", value "Customer.ID".
        if (existFilterValue.startsWith("."))
        {
          existFilterName = existFilterValue;
          existFilterValue = joinCondition.getString("pyFilterName");
        }
        // stripStart removes every leading dot, so ".CustomerID" gives "CustomerID".
        fromProperty = StringUtils.stripStart(existFilterName, ".");
        // Keeps the text after the first dot, so "Customer.ID" gives "ID". With no dot, indexOf is
        // -1, the start is 0, and the whole string is kept.
        toProperty = existFilterValue.substring(existFilterValue.indexOf('.') + 1);
      }
      else
      {
        // Same extraction as above, read from the single pyJoinInfo page.
        ClipboardPage joinInfo = association.getProperty("pyJoinInfo").getPageValue();
        toClass = joinInfo.getString("pyJoinClassName");
        ClipboardProperty filter = joinInfo.getProperty(".pyFilters.pyFilter");
        if (filter.size() != 1)
        {
          throw new IllegalArgumentException(String.format("Association %s should have only one join condition.", associationName));
        }
        ClipboardPage joinCondition = filter.getPageValue(1);
        existFilterName = joinCondition.getString("pyFilterName");
        existFilterValue = joinCondition.getString("pyFilterValue");
        if (existFilterValue.startsWith("."))
        {
          existFilterName = existFilterValue;
          existFilterValue = joinCondition.getString("pyFilterName");
        }
        fromProperty = StringUtils.stripStart(existFilterName, ".");
        toProperty = existFilterValue.substring(existFilterValue.indexOf('.') + 1);
      }

      // The source class is the caller's appliesToClass, not a value read from the rule.
      return new AssociationRule(appliesToClass, toClass, fromProperty, toProperty);
    }
    catch (DatabaseException e)
    {
      // A database failure gets the same message as a missing rule, with the cause attached.
      throw new PRRuntimeException(String.format("Can not open association %s", associationName), e);
    }
  }

  /**
   * Gets the class from.
   *
   * @return the classFrom
   */
  public String getClassFrom()
  {
    return classFrom;
  }

  /**
   * Gets the class to.
   *
   * @return the classTo
   */
  public String getClassTo()
  {
    return classTo;
  }

  /**
   * Gets the property from.
   *
   * @return the propertyFrom
   */
  public String getPropertyFrom()
  {
    return propertyFrom;
  }

  /**
   * Gets the property to.
   *
   * @return the propertyTo
   */
  public String getPropertyTo()
  {
    return propertyTo;
  }

  /**
   * To string.
   *
   * @return the string
   */
  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper(this)
        .add("classFrom", classFrom).add("classTo", classTo)
        .add("propertyFrom", propertyFrom).add("propertyTo", propertyTo).toString();
  }

  /**
   * Return the hash code.
   *
   * @return the hash code.
   */
  @Override
  public int hashCode()
  {
    // Each field is folded in with the usual 31 multiplier, and a null field contributes 0. This
    // matches equals, which compares the same four fields.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((classFrom == null) ? 0 : classFrom.hashCode());
    result = prime * result + ((classTo == null) ? 0 : classTo.hashCode());
    result = prime * result + ((propertyFrom == null) ? 0 : propertyFrom.hashCode());
    result = prime * result + ((propertyTo == null) ? 0 : propertyTo.hashCode());
    return result;
  }

  /**
   * Equals.
   *
   * @param obj the obj
   * @return true, if successful
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    // Exact class comparison; since the class is final this equals an instanceof check.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    AssociationRule other = (AssociationRule)obj;
    if (classFrom == null)
    {
      if (other.classFrom != null)
      {
        return false;
      }
    }
    else if (!classFrom.equals(other.classFrom))
    {
      return false;
    }
    if (classTo == null)
    {
      if (other.classTo != null)
      {
        return false;
      }
    }
    else if (!classTo.equals(other.classTo))
    {
      return false;
    }
    if (propertyFrom == null)
    {
      if (other.propertyFrom != null)
      {
        return false;
      }
    }
    else if (!propertyFrom.equals(other.propertyFrom))
    {
      return false;
    }
    if (propertyTo == null)
    {
      if (other.propertyTo != null)
      {
        return false;
      }
    }
    else if (!propertyTo.equals(other.propertyTo))
    {
      return false;
    }
    return true;
  }

}
