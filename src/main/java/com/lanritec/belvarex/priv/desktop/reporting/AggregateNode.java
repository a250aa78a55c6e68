/*
 * Plain holder for one aggregate entry. It gets a value and a function at construction, and a
 * name, an index and a CpObsRef string afterwards. Accessors store and return each field as given,
 * with no checks.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;

public class AggregateNode
{

  public static final String COPYRIGHT = "Copyright (c) 2006  "+"Example Software Corp.";
  public static final String VERSION   = ModuleVersion.register ( "$Id: AggregateNode.java 0 2019-10-10 14:59:43Z - $" );

  /**
   * Name and CpObsRef stay empty and the index stays 0 until their setters run. Value and function
   * hold whatever the constructor received, null included.
   */
  private String strFunction =  new String();
  private String strValue =  new String();
  private String strCpObsRef =  new String();
  private String strName =  new String();
  private int iIndex =  0;
  
  
  /**
   * This constructor is package-private, so code outside this package gets nodes only through
   * subclasses such as AggregateAverageNode.
   */
  AggregateNode(String value, String function)
  {
    this.strValue = value;
    this.strFunction = function;
  }
  
  public void setFunction(String aFunction)
  {
    this.strFunction = aFunction;
  }
  
  public String getFunction()
  {
    return this.strFunction;  
  }
  
  public void setValue(String aValue)
  {
    this.strValue = aValue;
  }
  
  public String getValue()
  {
    return this.strValue;  
  }

  public void setName(String aName)
  {
    this.strName = aName;
  }

  public String getName() 
  {
    return this.strName;
  }

  public void setIndex(int aIndex)
  {
    this.iIndex = aIndex;
  }

  public int getIndex() 
  {
    return this.iIndex;
  }

  public String getStrCpObsRef()
  {
    return strCpObsRef;
  }

  public void setStrCpObsRef(String aStrCpObsRef)
  {
    this.strCpObsRef = aStrCpObsRef;
  }

}
