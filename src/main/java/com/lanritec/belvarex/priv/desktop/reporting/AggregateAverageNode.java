/*
 * Holds the state of an aggregate node whose average is kept as separate count and sum strings,
 * each with its own ObsRef string. These sit on top of the value, function, name and index
 * inherited from AggregateNode. Every field is a plain string set and read through paired
 * accessors, and nothing here computes or checks them.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;

public class AggregateAverageNode extends AggregateNode
{

  public static final String COPYRIGHT = "Copyright (c) 2006  "+"Example Software Corp.";
  public static final String VERSION   = ModuleVersion.register ( "$Id: AggregateAverageNode.java 0 2019-10-10 14:59:43Z - $" );

  /**
   * Count and sum start as empty strings, so a getter called before its setter returns "" rather
   * than null.
   */
  private String strAvgCount =  new String();
  private String strAvgSum =  new String();
  
  private String strAvgCountObsRef =  new String();
  private String strAvgSumObsRef =  new String();
  
  
  public AggregateAverageNode(String value, String function)
  {
    super(value, function);
  }
  
  
  public void setAverageCount(String aCount)
  {
    this.strAvgCount = aCount;
  }
  
  public String getAverageCount()
  {
    return this.strAvgCount;  
  }

  public void setAverageSum(String aSum)
  {
    this.strAvgSum = aSum;
  }

  public String getAverageSum()
  {
    return this.strAvgSum;  
  }


  public String getStrAvgCountObsRef()
  {
    return this.strAvgCountObsRef;
  }


  public void setStrAvgCountObsRef(String aStrAvgCountObsRef)
  {
    this.strAvgCountObsRef = aStrAvgCountObsRef;
  }


  public String getStrAvgSumObsRef()
  {
    return this.strAvgSumObsRef;
  }


  public void setStrAvgSumObsRef(String aStrAvgSumObsRef)
  {
    this.strAvgSumObsRef = aStrAvgSumObsRef;
  }

}
