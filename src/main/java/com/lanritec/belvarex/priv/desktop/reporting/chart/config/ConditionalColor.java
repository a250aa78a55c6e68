/*
 * Decides whether a chart value gets a color by testing it against a condition and one or two
 * threshold strings. setValue1 and setValue2 store each threshold together with its parsed number.
 * color compares numerically when both the value and the first threshold parse, and falls back to
 * string comparison otherwise. The page-based constructor reads only color and opacity and leaves
 * the condition null.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class ConditionalColor
{
  public final static String COPYRIGHT = "Copyright (c) 2015  Example Vendor Ltd.";

  public static final String VERSION   = ModuleVersion
      .register("$Id: ConditionalColor.java 0 2019-10-10 14:59:44Z - $");

  private Condition          condition;

  private String             value1;

  /**
   * Parsed copy of value1, null when value1 is null or not a number; only setValue1 keeps it in
   * step.
   */
  private Double             double1;

  private String             value2;

  private Double             double2;

  private String             color;

  private String             alpha = "100";

  public ConditionalColor()
  {
  }

  public ConditionalColor(ClipboardPage pgColor)
  {
    color = pgColor.getStringIfPresent(".pyColor");
    // Overwrites the "100" default with whatever the page gives for opacity.
    alpha = pgColor.getStringIfPresent(".pyOpacity");
  }

  public ConditionalColor(Condition c, String value1, String value2,
      String color)
  {
    // Goes through the setters so double1 and double2 are derived from the strings; alpha keeps
    // its default.
    setColor(color);
    setCondition(c);
    setValue1(value1);
    setValue2(value2);
  }

  /**
   * Returns color when value meets the condition and null otherwise; condition must be set first,
   * since a switch on a null enum throws NullPointerException.
   */
  public String color(String value)
  {
    if (value == null)
      return null; // null values are not handled

    Double d = null;
    try
    {
      d = Double.parseDouble(value);
    }
    catch (NumberFormatException e)
    {
    }
    // Example: condition EQUAL with value1 "1" matches value "1.0" here, because both parse to 1.0
    // even though the strings differ.
    if (d != null && double1 != null)
    {
      switch (condition)
      {
        case EQUAL:
          return (d.doubleValue() == double1.doubleValue() ? color : null);
        case NOTEQUAL:
          return (d.doubleValue() != double1.doubleValue() ? color : null);
        case GREATERTHAN:
          return (d.doubleValue() > double1.doubleValue() ? color : null);
        case GREATERTHANOREQUAL:
          return (d.doubleValue() >= double1.doubleValue() ? color : null);
        case LESSTHAN:
          return (d.doubleValue() < double1.doubleValue() ? color : null);
        case LESSTHANOREQUAL:
          return (d.doubleValue() <= double1.doubleValue() ? color : null);
        case BETWEEN:
          // With value1 "10" and no second bound, "25" matches; with value2 "20" it does not,
          // while "15" matches either way.
          if (double2 == null)
          {
            return (d.doubleValue() >= double1.doubleValue() ? color : null);
          }
          else
          {
            return (d.doubleValue() >= double1.doubleValue()
                && d.doubleValue() <= double2.doubleValue() ? color : null);
          }
        // EMPTY lands here, so it never matches a numeric value when value1 is numeric.
        default:
          // matches nothing
          break;
      }
    }
    else
    {
      // Reached when value or value1 is not numeric; ordering conditions cannot match on strings.
      switch (condition)
      {
        case EQUAL:
          return (value.equals(value1) ? color : null);
        case NOTEQUAL:
          return (value.equals(value1) ? null : color);
        case EMPTY:
          return (value
              .equals("pxChartEmptyLabel") ? color : null);
        default:
          // matches nothing
          break;
      }
    }
    return null;
  }

  /**
   * @return the condition
   */
  public Condition getCondition()
  {
    return condition;
  }

  /**
   * @param aCondition
   *          the condition to set
   */
  public void setCondition(Condition aCondition)
  {
    condition = aCondition;
  }

  /**
   * @return the value
   */
  public String getValue1()
  {
    return value1;
  }

  /**
   * @return the value as double
   */
  public double getValue1AsDouble()
  {
    // Returns 0 when value1 is unset or not numeric, so 0 alone does not prove a real threshold.
    return double1 == null ? 0 : double1.doubleValue();
  }

  /**
   * @param aValue1
   *          the value1 to set
   */
  public void setValue1(String aValue1)
  {
    value1 = aValue1;
    // Cleared first so that a number from an earlier value does not survive a new value that fails
    // to parse.
    double1 = null;
    if (value1 != null)
    {
      try
      {
        double1 = Double.parseDouble(value1);
      }
      catch (NumberFormatException e)
      {
      }
    }
  }

  /**
   * @return the value2
   */
  public String getValue2()
  {
    return value2;
  }

  /**
   * @return the value as double
   */
  public double getValue2AsDouble()
  {
    return double2 == null ? 0 : double2.doubleValue();
  }

  /**
   * @param aValue2
   *          the value2 to set
   */
  public void setValue2(String aValue2)
  {
    value2 = aValue2;
    double2 = null;
    if (value2 != null)
    {
      try
      {
        double2 = Double.parseDouble(value2);
      }
      catch (NumberFormatException e)
      {
      }
    }
  }

  /**
   * @return the color
   */
  public String getColor()
  {
    return color;
  }

  /**
   * @param aColor
   *          the color to set
   */
  public void setColor(String aColor)
  {
    color = aColor;
  }

  /**
   * @return the alpha
   */
  public String getAlpha()
  {
    return alpha;
  }

  /**
   * @param aAlpha
   *          the alpha to set
   */
  public void setAlpha(String aAlpha)
  {
    alpha = aAlpha;
  }

  public static enum Condition
  {
    EQUAL, BETWEEN, GREATERTHAN, LESSTHAN, GREATERTHANOREQUAL, LESSTHANOREQUAL, NOTEQUAL, EMPTY;

    public static Condition parse(String condition)
    {
      // Lowercasing lets "BETWEEN" or "Empty" match; a null argument throws NullPointerException
      // here, and unrecognised text such as "=" falls through to EQUAL.
      condition = condition.toLowerCase();
      if ("!=".equals(condition) || "<>".equals(condition))
      {
        return NOTEQUAL;
      }
      else if (">".equals(condition))
      {
        return GREATERTHAN;
      }
      else if (">=".equals(condition))
      {
        return GREATERTHANOREQUAL;
      }
      else if ("<".equals(condition))
      {
        return LESSTHAN;
      }
      else if ("<=".equals(condition))
      {
        return LESSTHANOREQUAL;
      }
      else if ("between".equals(condition))
      {
        return BETWEEN;
      }
      else if ("empty".equals(condition))
      {
        return EMPTY;
      }
      // default
      return EQUAL;
    }
  };
}
