/*
 * A tree node holding a name, a value, a level and an ordered list of aggregate entries, used to
 * roll leaf aggregates up to any parent. A leaf returns the list it was given, while a node with
 * children rebuilds its list on every call to getAggregateValues by walking all descendant leaves
 * in order. The first leaf found is copied into a fresh list, and each later leaf is merged into
 * it position by position, taking the minimum, the maximum or the sum according to each entry's
 * function. Merged numbers are written back as strings through the shared formatter.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class DataNode 
{ 
  public static final String COPYRIGHT = "Copyright (c) 2006  Sample Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: DataNode.java,v 1.2 2007/02/20 19:08:47 bkeller Exp $");
    
  private String strName = new String();
  private String strValue = new String();
  private int iLevel = 0;
  /**
   * Children are kept in insertion order, and that order decides which leaf seeds the totals.
   */
  private ArrayList alChildren = new ArrayList();
  /**
   * Used only while the node is a leaf; once it has children this list is ignored in favour of the
   * computed totals.
   */
  private ArrayList alAggregateValues = new ArrayList();

  /**
   * The pattern keeps at most two decimals and drops trailing zeros, e.g. 2.234 becomes "2.23" and
   * 3.0 becomes "3"; US symbols fix the separator as '.', so Double.parseDouble can read the
   * output back in later merges.
   */
  DecimalFormat objDecimalFormater = new DecimalFormat(  "#.##", new DecimalFormatSymbols( Locale.US ) );

  /*
   * Constructor for DataNode
   */
  public DataNode( String name, String value ) 
  {
    strName = name;
    strValue = value;
  }
  
  /*
   * Set Name
   */
  public void setName( String aName )
  {
    strName = aName;
  }

  /*
   * Get Name
   */
  public String getName()
  {
    return strName;
  }

  /*
   * Set Value
   */
  public void setValue( String aValue )
  {
    strValue = aValue;
  }

  /*
   * Get Value
   */
  public String getValue()
  {
    return strValue;
  }
  
  /*
   * Set Level
   */
  public void setLevel( int aLevel )
  {
    iLevel = aLevel;
  }

  /*
   * Get Level
   */
  public int getLevel()
  {
    return iLevel;
  }
  
  /*
   * Add DataNode to Children List
   */  
  public void addChildren( DataNode dNode )
  {
    alChildren.add( dNode );
  }
  
  /*
   * Get Children List
   */  
  public ArrayList getChildren()
  {
    // Returns the field itself, so a caller adding to this list changes this node's children
    // directly.
    return alChildren;
  }

  /*
   * Returns true if the node has children
   */  
  public boolean hasChildren()
  {
    boolean bChildren = false;
    if( alChildren.size() > 0 ) 
      bChildren = true;
    return bChildren;
  }

  /*
   * Set Aggregate Value List
   */  
  public void setAggregateValues( ArrayList aValues )
  {
    // Stores the given list itself, so later changes the caller makes to it show through while
    // this node is a leaf.
    alAggregateValues = aValues;
  }

  /*
   * Get Aggregate Value List
   * When a node has children, an aggregate value list must be
   * generated based on the values of its children
   */  
  public ArrayList getAggregateValues()
  {
    if( this.hasChildren() )
    {
      ArrayList alValues = new ArrayList();
      // A fresh list on each call means totals are recomputed from the leaves every time and
      // nothing is cached.
      alValues = getTotalValues( this, alValues );
      return alValues;
    }
    else
    {
      return alAggregateValues;
    }
  }
  
  /*
   * Get Totals for Aggregate values
   * @params: DataNode dNode2 - Node contains list of values to aggregate
   * @params: ArrayList alValues - List of values already aggregated
   *
   */  
  private ArrayList getTotalValues( DataNode dNode2, ArrayList alValues )
  {
    String strTemp = "";
    ArrayList alChildNodes = dNode2.getChildren();
    for( int i = 0; i < alChildNodes.size(); i++ )
    {
      DataNode dNode = (DataNode) alChildNodes.get( i );
      if( dNode.hasChildren()) 
      {
        // Nested children feed the same accumulator, so the totals cover every leaf under this
        // node, not only direct children, and inner nodes' own stored lists play no part.
        alValues = getTotalValues( dNode, alValues );
      }
      else
      {
        ArrayList alDataValues = dNode.getAggregateValues();
        // An empty accumulator means no leaf has been seen yet, so this leaf seeds it in the else
        // branch; otherwise entries merge by position, so each leaf is expected to list its
        // aggregates in the same order and to have no more of them than the first leaf.
        if( alValues.size() > 0 )
        {
          for( int j = 0; j < alDataValues.size(); j++ )
          {  
            AggregateNode aNode = ( AggregateNode ) alDataValues.get( j );
            AggregateNode aNode1 = ( AggregateNode ) alValues.get( j );
            
            String strFunction = aNode.getFunction();
            String strValue = aNode.getValue();
            String strValue1 = aNode1.getValue();
            
            // Empty strings count as zero; any other non-numeric text makes parseDouble throw
            // NumberFormatException.
            if( strValue.equals("") )
              strValue = "0";
            if( strValue1.equals("") )
              strValue1 = "0";            
            double dValue = Double.parseDouble( strValue );
            double dValue1 = Double.parseDouble( strValue1 );
            double dValue2 = dValue1;
            
            // Min and Max keep the accumulated value unless the leaf's value beats it, e.g. Min of
            // 7 then 4 gives 4; every other function, Avg included, adds, e.g. 1.5 and 2.25 give
            // 3.75.
            if( strFunction.equalsIgnoreCase( "Min" ) )
            {
              if ( dValue < dValue1 )
                dValue2 = dValue;
            }
            else if ( strFunction.equalsIgnoreCase( "Max" ) ) 
            {
              if ( dValue > dValue1 )
                dValue2 = dValue;
            }
            else
            {
              dValue2 = dValue + dValue1;
            }
            strTemp = objDecimalFormater.format( dValue2 );
            aNode1.setValue( strTemp );
            alValues.set( j, aNode1 );
            
            //Average is calculated based on total count and total value
        
            if( strFunction.equalsIgnoreCase( "Avg" ) )
            {
              // For Avg the value was already summed above, and count and sum are now added
              // separately, e.g. counts 2 and 3 give "5" and sums 10 and 6 give "16"; such entries
              // must be AggregateAverageNode instances or these casts throw ClassCastException.
              AggregateAverageNode aaNode = ( AggregateAverageNode ) alDataValues.get( j );
              AggregateAverageNode aaNode1 = ( AggregateAverageNode ) alValues.get( j );
              
              String strCount = aaNode.getAverageCount();
              String strCount2 = aaNode1.getAverageCount();
              if( strCount.equals("") )
                strCount = "0";
              if( strCount2.equals("") )
                strCount2 = "0";            

              double dValue3 = Double.parseDouble( strCount );
              double dValue4 = Double.parseDouble( strCount2 );
              
              double dValue5 = dValue3 + dValue4;
              
              strTemp = objDecimalFormater.format( dValue5 );
              aaNode1.setAverageCount( strTemp );
             
              strCount = aaNode.getAverageSum();
              strCount2 = aaNode1.getAverageSum();
              if( strCount.equals("") )
                strCount = "0";
              if( strCount2.equals("") )
                strCount2 = "0";            

              dValue3 = Double.parseDouble( strCount );
              dValue4 = Double.parseDouble( strCount2 );
              
              dValue5 = dValue3 + dValue4;
              
              strTemp = objDecimalFormater.format( dValue5 );
              aaNode1.setAverageSum( strTemp );
              
              alValues.set( j, aaNode1 );
            }
          }
        }
        else
        {
          for( int j = 0; j < alDataValues.size(); j++ )
          {  
            AggregateNode aNode = ( AggregateNode ) alDataValues.get( j );
            if ( aNode.getFunction().equalsIgnoreCase( "Avg" ) )
           {
             AggregateAverageNode aaNode = ( AggregateAverageNode ) alDataValues.get( j );
             // Seed entries are new objects copying value, function, name, index and, for Avg,
             // count and sum, so later merges change only these copies and never the leaf's own
             // entries.
             AggregateAverageNode aaNode1 = new AggregateAverageNode( aaNode.getValue(), aaNode.getFunction() );
             aaNode1.setName( aaNode.getName() );
             aaNode1.setIndex( aaNode.getIndex() );
             aaNode1.setAverageCount( aaNode.getAverageCount() );
             aaNode1.setAverageSum( aaNode.getAverageSum() );
             alValues.add( aaNode1 );
            }
            else
            {
              AggregateNode aNode1 = new AggregateNode( aNode.getValue(), aNode.getFunction() );
              aNode1.setName( aNode.getName() );
              aNode1.setIndex( aNode.getIndex() );
              alValues.add( aNode1 );
            }
          }
        }
      }
    }
    // Returns the same accumulator it was given, possibly grown, so a recursive caller keeps
    // adding into it.
    return alValues;
  }
}
