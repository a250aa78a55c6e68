package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of annotation items that share a position and a drawing layer.
 */
public class AnnotationGroup
{
  public final static String  COPYRIGHT = "Copyright (c) 2015  Example Vendor Ltd.";

  public static final String  VERSION   = ModuleVersion.register("$Id: AnnotationGroup.java 0 2019-10-10 14:59:44Z - $");

  private String              id;

  private boolean             showBelow;

  private String              x;

  private String              y;

  /**
   * Starts as an empty list so addItem works without a prior setItems call.
   */
  private List<AnnotationItem> items = new ArrayList<AnnotationItem>();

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

  public void addItem(AnnotationItem item)
  {
    items.add(item);
  }
  /**
   * Returns the live list; setItems replaces it, and if given null, a later addItem throws.
   */
  public List<AnnotationItem> getItems()
  {
    return items;
  }

  /**
   * @param aItems the items to set
   */
  public void setItems(List<AnnotationItem> aItems)
  {
    items = aItems;
  }

  /**
   * @return the showBelow
   */
  public boolean isShowBelow()
  {
    return showBelow;
  }

  /**
   * @param aShowBelow the showBelow to set
   */
  public void setShowBelow(boolean aShowBelow)
  {
    showBelow = aShowBelow;
  }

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

}
