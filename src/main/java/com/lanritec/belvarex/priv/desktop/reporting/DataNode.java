/*
 * Models one row or group of a tree-shaped report: each node holds a name, a value, a level and
 * either child nodes or its own list of aggregate cells. A leaf's cells are set from outside. For
 * a node with children, getAggregateValues walks the subtree depth-first and folds every leaf's
 * cells, by position, into a fresh list, applying Min, Max or addition to each cell and also
 * adding the count and sum of Avg cells. Results are stored as text through the formatter built in
 * the constructor, so every leaf list must line up cell for cell with the same functions.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DataNode 
{
	public static final String COPYRIGHT = "Copyright (c) 2006  Sample Vendor Ltd.";
	public static final String VERSION = ModuleVersion.register ("$Id: DataNode.java 0 2019-10-10 14:59:43Z - $");

	
	private String strName = new String();
	private String strValue = new String();
	private String strCpObsRef = new String();
	private int iLevel = 0;
	private ArrayList alChildren = new ArrayList();
	private ArrayList alAggregateValues = new ArrayList();

	// default decimal format
	DecimalFormat objDecimalFormater = new DecimalFormat("#.##");
	
	/**
	 * Builds the decimal pattern from the pyDecimalPrecision qualifier of pySummaryValue on the
	 * primary page's class. Any failure in that lookup, including having no thread context, leaves
	 * the pattern at #.##.
	 */
	public DataNode(final String name, final String value)
	{
		strName = name;
		strValue = value;

		// to extract decimal values precision formating
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null)
		{
			tools = thisThread.getPublicAPI();
		}
		String precisionPattern = "#.##";
		String precisionIndex = null;
		try {
		precisionIndex = tools.getDictionary().getQualifier(tools.getPrimaryPage().getClassName(), "pySummaryValue", "pyDecimalPrecision");
		} catch(Exception e) {}

		if (precisionIndex != null) {
			if (precisionIndex.equals("0") || precisionIndex.equals("")) 
				precisionPattern = "#.##";
			else {
				// Adds one # for each digit beyond two: precision 4 gives #.####, while 1 or 2
				// leave #.##.
				for (int index = 2; index < Integer.parseInt(precisionIndex); index++) 
					precisionPattern += "#";  
			}
		}
		// If the Locale.US instance is not a DecimalFormat, the cast fails and the field keeps its
		// initial #.## formatter in the default locale.
		try 
		{

			// Locale.US fixes the decimal point as '.', so formatted totals can be read again by
			// Double.parseDouble when a higher level folds them.
			objDecimalFormater = (DecimalFormat)NumberFormat.getInstance(Locale.US);
			objDecimalFormater.applyPattern(precisionPattern);

		} catch (ClassCastException e) {}
		// end decimal format check
	}

	public void setName(String aName) {
		strName = aName;
	}
	public String getName() {
		return strName;
	}

	public void setValue(String aValue) {
		strValue = aValue;
	}
	public String getValue() {
		return strValue;
	}

	public void setLevel(int aLevel) {
		iLevel = aLevel;
	}
	public int getLevel() {
		return iLevel;
	}

	public void addChildren(DataNode dNode) {
		alChildren.add(dNode);
	}
	public ArrayList getChildren() { 
		return alChildren;
	}
	public boolean hasChildren() { 
		boolean bChildren = false;
		if(alChildren.size() > 0) { 
			bChildren = true;
		}
		return bChildren;
	}

	// sets values at lowest level(either Total or row details)
	public void setAggregateValues(ArrayList aValues) {
		alAggregateValues = aValues;
	}
	/**
	 * For a node with children the totals are recomputed on every call into a new list that
	 * reflects the current leaves; a leaf returns its stored list itself.
	 */
	public ArrayList getAggregateValues() {
		if(hasChildren()) { 
			ArrayList alValues = new ArrayList();
			alValues = getTotalValues(this, alValues);
			return alValues;
		}
		return alAggregateValues;
	}
	/**
	 * One accumulator list is passed through the recursion, so nested groups add into the same
	 * totals as direct leaves. The first leaf reached fills the list with copies, which keeps
	 * later merging from changing that leaf's own cells.
	 */
	private ArrayList getTotalValues(DataNode dNode2, ArrayList alValues) { 
		String strTemp = "";
		// any values that are appended 
		ArrayList alChildNodes = dNode2.getChildren();
		for(int i = 0; i< alChildNodes.size(); i++) { 
			DataNode dNode = (DataNode)alChildNodes.get(i);
			if(dNode.hasChildren()) { 
				alValues = getTotalValues(dNode, alValues);
			} 
			else { 
				ArrayList alDataValues = dNode.getAggregateValues();
				// Cell j of this leaf is merged into cell j of the accumulator, so the accumulator
				// must already hold at least as many cells.
				if(alValues.size() > 0){
					for(int j=0; j<alDataValues.size(); j++) { 
						// new data node
						AggregateNode aNode = (AggregateNode)alDataValues.get(j);
						// existing data node
						AggregateNode aNode1 = (AggregateNode)alValues.get(j);
						String strFunction = aNode.getFunction();
						String strValue = aNode.getValue();
						String strValue1 = aNode1.getValue();

						// in case either node is blank
						if(strValue.equals("")) strValue="0";
						// Blank cells count as zero, so Min over 5 and a blank gives 0.
						if(strValue1.equals("")) strValue1="0";

						// do the manupulation
						double dValue = 0;
						double dValue1 = 0;
						String strValue2;
						try {
							dValue = Double.parseDouble(strValue);
							dValue1 = Double.parseDouble(strValue1);

							double dValue2 = dValue1; // default

							// Min and Max keep the smaller or larger number; every other function,
							// Avg included, adds: 1.234 and 2 give 3.234, formatted with #.## as
							// 3.23.
							if(strFunction.equalsIgnoreCase("Min")) { 
								if(dValue < dValue1){
									dValue2 = dValue;
								}
							} else if(strFunction.equalsIgnoreCase("Max")) { 
								if(dValue  > dValue1){
									dValue2 = dValue;
								}
							} else
								dValue2 = dValue + dValue1;
							strTemp = objDecimalFormater.format(dValue2);
						} catch(NumberFormatException e) {
							// non-numeric values are compared as strings
							strValue2 = strValue1;
							// For non-numeric text Min and Max keep the lexicographically smaller
							// or larger string; any other function keeps the accumulated text
							// unchanged.
							if(strFunction.equalsIgnoreCase("Min")) {
								if(strValue.compareTo(strValue1) < 0)
									strValue2 = strValue;
							} else if(strFunction.equalsIgnoreCase("Max")) {
								if(strValue.compareTo(strValue2) > 0)
									strValue2= strValue;
							}
							strTemp = strValue2;
						}

						aNode1.setValue(strTemp);
						alValues.set(j, aNode1);

						// this is for AVG function
						if(strFunction.equalsIgnoreCase("Avg")) { 
							// Avg also accumulates its count and sum separately, so the average
							// can be derived from them; both cells must then be
							// AggregateAverageNode instances.
							AggregateAverageNode aaNode = (AggregateAverageNode)alDataValues.get(j);
							AggregateAverageNode aaNode1 = (AggregateAverageNode)alValues.get(j);

							// Count
							String strCount = aaNode.getAverageCount();
							String strCount2 = aaNode1.getAverageCount();
							// in case either node is blank
							if(strCount.equals("")) strCount="0";
							if(strCount2.equals("")) strCount2="0";

							double dValue3 = Double.parseDouble(strCount);
							double dValue4 = Double.parseDouble(strCount2);

							double dValue5 = dValue3 + dValue4;
							strTemp = objDecimalFormater.format(dValue5);
							aaNode1.setAverageCount(strTemp);

							// SUM
							strCount = aaNode.getAverageSum();
							strCount2 = aaNode1.getAverageSum();
							// in case either node is blank
							if(strCount.equals("")) strCount="0";
							if(strCount2.equals("")) strCount2="0";

							dValue3 = Double.parseDouble(strCount);
							dValue4 = Double.parseDouble(strCount2);

							dValue5 = dValue3 + dValue4;
							strTemp = objDecimalFormater.format(dValue5);
							aaNode1.setAverageSum(strTemp);

							alValues.set(j, aaNode1);
						}
					}
				}
				else { 
					for(int j=0; j<alDataValues.size(); j++) { 
						AggregateNode aNode = (AggregateNode)alDataValues.get(j);

						// AVERAGE
						if(aNode.getFunction().equalsIgnoreCase("Avg")) { 
							// Avg cells are copied together with their count and sum, so later
							// merges have a base to add to.
							AggregateAverageNode aaNode = (AggregateAverageNode)alDataValues.get(j);
							AggregateAverageNode aaNode1 = new AggregateAverageNode(aaNode.getValue(), aaNode.getFunction());
							aaNode1.setName(aaNode.getName());
							aaNode1.setIndex(aaNode.getIndex());
							aaNode1.setAverageCount(aaNode.getAverageCount());
							aaNode1.setAverageSum(aaNode.getAverageSum());
							alValues.add(aaNode1);
						}
						// REST NORMAL 
						else { 
							AggregateNode aNode1 = new AggregateNode(aNode.getValue(), aNode.getFunction());
							aNode1.setName(aNode.getName());
							aNode1.setIndex(aNode.getIndex());
							alValues.add(aNode1);
						}
					}
				}
			}
		}
		return alValues;
	}

	public String getStrCpObsRef() {
		return strCpObsRef;
	}

	public void setStrCpObsRef(String aStrCpObsRef) {
		strCpObsRef = aStrCpObsRef;
	}
}
