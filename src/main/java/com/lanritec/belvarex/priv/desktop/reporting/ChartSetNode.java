/*
 * Names one chart set and holds its data-axis list, an untyped ArrayList that starts empty and is
 * handed out and replaced by reference.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class ChartSetNode
{

  public static final String COPYRIGHT = "Copyright (c) 2006  "+"Example Software Corp.";
  public static final String VERSION   = ModuleVersion.register ( "$Id: ChartSetNode.java 0 2019-10-10 14:59:43Z - $" );
  
  private String strSetName =  new String();
  
  private ArrayList alDataAxisList = new ArrayList();
  
  /**
   * Package-private, so sets are created only from within this package.
   */
  ChartSetNode(String name)
  {
    this.strSetName = name;
  }

  public String getStrSetName()
  {
    return strSetName;
  }

  public void setStrSetName(String aStrSetName)
  {
    this.strSetName = aStrSetName;
  }

  public ArrayList getAlDataAxisList()
  {
    return alDataAxisList;
  }


  public void setAlDataAxisList(ArrayList aAlDataAxisList)
  {
    this.alDataAxisList = aAlDataAxisList;
  }

}
