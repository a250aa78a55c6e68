/*
 * One aggregate result: a function name such as Min, Max or Avg, its value as a decimal string,
 * plus a name and an integer index. DataNode's totalling reads the function to choose how entries
 * merge and rewrites the value of its own copies, while the name and index are copied over
 * unchanged when those copies are made.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;

public class AggregateNode 
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Sample Software Ltd.";
	public static final String VERSION = ModuleVersion.register("$Id: AggregateNode.java,v 1.2 2007/02/20 19:13:22 bkeller Exp $");
	
	/**
	 * Name starts empty and index at 0 until set; value and function are replaced by whatever the
	 * constructor receives.
	 */
	private String strFunction = new String();
	private String strValue = new String();
	private String strName = new String();
	private int		iIndex = 0;

	/**
	 * Package-private, so plain entries are created only by code in this package, including the
	 * subclass; DataNode later compares the function string without regard to case.
	 */
	AggregateNode(String value, String function)
	{
		strValue = value;
		strFunction = function;
	}
	/**************************************************************
	 * Set Function
	 *
	 * @param aFunction
	 *            String
	 **************************************************************/
	public void setFunction(String aFunction) 
	{
		strFunction = aFunction;
	}

	/**************************************************************
	 * Get Function
	 *
	 * @return String
	 **************************************************************/
	public String getFunction() 
	{
		return strFunction;
	}

	/**************************************************************
	 * Set Value
	 *
	 * @param aValue
	 *            String
	 **************************************************************/
	public void setValue(String aValue) 
	{
		strValue = aValue;
	}

	/**************************************************************
	 * Get Value
	 *
	 * @return String
	 **************************************************************/
	public String getValue() 
	{
		return strValue;
	}

	/**************************************************************
	 * Set name
	 *
	 * @param aName
	 *            String
	 **************************************************************/
	public void setName(String aName) 
	{
		strName = aName;
	}

	/**************************************************************
	 * Get name
	 *
	 * @return String
	 **************************************************************/
	public String getName() 
	{
		return strName;
	}
	/**************************************************************
	 * Set Index
	 *
	 * @param aIndex
	 *            int
	 **************************************************************/
	public void setIndex(int aIndex) 
	{
		iIndex = aIndex;
	}

	/**************************************************************
	 * Get Index
	 *
	 * @return int
	 **************************************************************/
	public int getIndex() 
	{
		return iIndex;
	}
}
