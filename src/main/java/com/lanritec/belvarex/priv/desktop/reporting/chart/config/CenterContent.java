/*
 * Holds the settings for the content shown in a chart's center: a type string, an image, a font
 * size, a number format and a percentage-limit flag, each set and read with plain accessors and no
 * checks.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class CenterContent
{
  public final static String COPYRIGHT = "Copyright (c) 2018  Example Vendor Ltd.";

  public static final String VERSION   = ModuleVersion
      .register("$Id: CenterContent.java 0 2019-10-10 14:59:44Z - $");

  private String             type;

  /**
   * Starts as false rather than null, but the setter accepts null, so readers should still expect
   * it.
   */
  private Boolean            limitPercentage = false;

  private Image              image;

  /**
   * Null until set; the boxed type keeps null apart from zero.
   */
  private Integer            fontSize;

  private NumberFormat       format;

  public NumberFormat getFormat() {
    return format;
  }

  public void setFormat(NumberFormat format) {
    this.format = format;
  }

  public Integer getFontSize() {
    return fontSize;
  }

  public void setFontSize(Integer fontSize) {
    this.fontSize = fontSize;
  }

  /**
   * @return the limitPercentage
   */
  public Boolean getLimitPercentage() {
    return limitPercentage;
  }

  /**
   * @param limitPercentage
   *          the limitPercentage to set
   */
  public void setLimitPercentage(Boolean limitPercentage) {
    this.limitPercentage = limitPercentage;
  }

  /**
   * @return the type
   */
  public String getType()
  {
    return type;
  }

  /**
   * @param type
   *          the type to set
   */
  public void setType(String type)
  {
    this.type = type;
  }

  /**
   * @return the image
   */
  public Image getImage()
  {
    return image;
  }

  /**
   * @param image
   *          the image to set
   */
  public void setImage(Image image)
  {
    this.image = image;
  }

}
