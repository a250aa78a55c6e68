package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Base of all annotation shapes; each subclass supplies the type string that identifies its kind.
 */
public abstract class AnnotationItem
{
  public final static String  COPYRIGHT = "Copyright (c) 2015  Example Vendor Ltd.";

  public static final String  VERSION   = ModuleVersion.register("$Id: AnnotationItem.java 0 2019-10-10 14:59:44Z - $");

  private String              id;

  private String              x;

  private String              y;

  /**
   * Opacity is kept as a string and defaults to "100", fully opaque on a 0 to 100 scale.
   */
  private String              alpha = "100";

  /**
   * @return the id
   */
  public String getId()
  {
    return id;
  }

  /**
   * @param aId the id to set
   */
  public void setId(String aId)
  {
    id = aId;
  }

  /**
   * Must return a fixed identifier per subclass, such as "arc" or "circle".
   */
  public abstract String getType();

  /**
   * @return the x
   */
  public String getX()
  {
    return x;
  }

  /**
   * @param aX the x to set
   */
  public void setX(String aX)
  {
    x = aX;
  }

  /**
   * @return the y
   */
  public String getY()
  {
    return y;
  }

  /**
   * @param aY the y to set
   */
  public void setY(String aY)
  {
    y = aY;
  }

  /**
   * @return the alpha
   */
  public String getAlpha()
  {
    return alpha;
  }

  /**
   * @param aAlpha the alpha to set
   */
  public void setAlpha(String aAlpha)
  {
    alpha = aAlpha;
  }

  
}
