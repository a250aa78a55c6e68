/*
 * Static numeric helpers for expression and rule evaluators: one-argument wrappers around Math,
 * plus aggregates over a List whose elements are each cast to Double, so any other element type
 * raises ClassCastException. Every list aggregate returns 0 for an empty list. Each aggregate also
 * has a two-argument overload that packs both values into a new Vector and delegates to the list
 * version, so both forms give the same result. No state is kept between calls.
 */
package com.lanritec.belvarex.priv;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 *  This class provides much of the logic used by expression/rule evaluators.<br>
 */
public class ExpressionEvaluators
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register( "$Id: ExpressionEvaluators.java,v 1.5 2006/04/26 21:06:03 devuser Exp $" );

  public final static double abs( double numericArg )
  {
    return Math.abs( numericArg );
  }
  
  public final static double sqr( double numericArg )
  {
    return ( numericArg * numericArg );
  }
  
  public final static double sqrt( double numericArg )
  {
    return Math.sqrt( numericArg );
  }
  
  public final static double exp( double numericArg )
  {
    return Math.exp( numericArg );
  }
  
  public final static double ceil( double numericArg )
  {
    return Math.ceil( numericArg );
  }
  
  public final static double floor( double numericArg )
  {
    return Math.floor( numericArg );
  }
  
  /**
   * Math.round on a double returns a long, widened back to double here; halves round toward
   * positive infinity, so 2.5 gives 3 and -2.5 gives -2.
   */
  public final static double round( double numericArg )
  {
    return Math.round( numericArg );
  }
  
  /**
   * Adds the values left to right, starting from the first element; an empty list gives 0 rather
   * than failing on next().
   */
  public final static double sum( List numericArgs )
  {
    int argCount = numericArgs.size();
    
    if ( argCount == 0 )
      return 0;
    
    Iterator numericArgsIterator = numericArgs.iterator();
    double   argVal              = ( (Double)numericArgsIterator.next() ).doubleValue();
    double   sumOfVals           = argVal;
    
    while ( numericArgsIterator.hasNext() )
    {
      argVal     = ( (Double)numericArgsIterator.next() ).doubleValue();
      sumOfVals += argVal;
    }
    
    return sumOfVals;
  }
  
  /**
   * Same result as aDouble1 + aDouble2, but computed through the list version.
   */
  public final static double sum( double aDouble1, double aDouble2 )
  {
    List doubles = new Vector();
    
    doubles.add( new Double( aDouble1 ) );
    doubles.add( new Double( aDouble2 ) );
    
    return sum( doubles );
  }
  
  /**
   * Divides the running total by the element count, so [1, 2, 6] gives 9 / 3 = 3.
   */
  public final static double average( List numericArgs )
  {
    int argCount = numericArgs.size();
    
    if ( argCount == 0 )
      return 0;
    
    Iterator numericArgsIterator = numericArgs.iterator();
    double   argVal              = ( (Double)numericArgsIterator.next() ).doubleValue();
    double   sumOfVals           = argVal;
    
    while ( numericArgsIterator.hasNext() )
    {
      argVal     = ( (Double)numericArgsIterator.next() ).doubleValue();
      sumOfVals += argVal;
    }
    
    return ( sumOfVals / argCount );
  }

  public final static double average( double aDouble1, double aDouble2 )
  {
    List l = new Vector();
    
    l.add( new Double( aDouble1 ) );
    l.add( new Double( aDouble2 ) );
    
    return average( l );
  }

  /**
   * Keeps the largest value seen so far, starting from the first element; the result is 0 for an
   * empty list, even if all real inputs would be negative.
   */
  public final static double max( List numericArgs )
  {
    int argCount = numericArgs.size();
    
    if ( argCount == 0 )
      return 0;
    
    Iterator numericArgsIterator = numericArgs.iterator();
    double   argVal              = ( (Double)numericArgsIterator.next() ).doubleValue();
    double   currentMax          = argVal;
    
    while ( numericArgsIterator.hasNext() )
    {
      argVal      = ( (Double)numericArgsIterator.next() ).doubleValue();
      double doubleVal       = argVal;
      
      if ( doubleVal > currentMax )
        currentMax = doubleVal;
    }
    
    return currentMax;
  }

  public final static double max( double aDouble1, double aDouble2 )
  {
    List l = new Vector();
    
    l.add( new Double( aDouble1 ) );
    l.add( new Double( aDouble2 ) );
    
    return max( l );
  }

  /**
   * Mirror of max: keeps the smallest value seen so far, and returns 0 for an empty list.
   */
  public final static double min( List numericArgs )
  {
    int argCount = numericArgs.size();
    
    if ( argCount == 0 )
      return 0;
    
    Iterator numericArgsIterator = numericArgs.iterator();
    double   argVal              = ( (Double)numericArgsIterator.next() ).doubleValue();
    double   currentMin          = argVal;
    
    while ( numericArgsIterator.hasNext() )
    {
      argVal      = ( (Double)numericArgsIterator.next() ).doubleValue();
      double doubleVal       = argVal;
      
      if ( doubleVal < currentMin )
        currentMin = doubleVal;
    }
    
    return currentMin;
  }
  
  public final static double min( double aDouble1, double aDouble2 )
  {
    List l = new Vector();
    
    l.add( new Double( aDouble1 ) );
    l.add( new Double( aDouble2 ) );
    
    return min( l );
  }
  
  public final static double median( List numericArgs )
  {
    int argCount = numericArgs.size();
    
    if ( argCount == 0 )
      return 0;
    
    if ( argCount == 1 )
    {
      double   argVal              = ( (Double)numericArgs.get( 0 ) ).doubleValue();
      
      return argVal;
    }
    
    // Sorting an Object[] uses Double's natural order, which puts -0.0 before 0.0 and NaN after
    // every number; the caller's list is not reordered.
    Object[] valueArray = numericArgs.toArray();
    
    Arrays.sort( valueArray );
    
    // Even count: [3, 1, 2, 4] sorts to [1, 2, 3, 4], the middle indices are 1 and 2, and the
    // result is (2 + 3) / 2 = 2.5. Odd count: [5, 1, 3] sorts to [1, 3, 5], giving index 3 / 2 = 1
    // and the value 3.
    if ( argCount % 2 == 0 )
    {
      // average of the two middle values
      int firstIndex  = valueArray.length / 2 - 1;
      int secondIndex = firstIndex + 1;
      
      Double firstVal  = (Double)valueArray[ firstIndex  ];
      Double secondVal = (Double)valueArray[ secondIndex ];
      
      return ( firstVal + secondVal ) / 2;
    }
    else
    {
      int medianIndex = valueArray.length / 2;
      
      double   argVal              = ( (Double)valueArray[ medianIndex ] ).doubleValue();
      
      return argVal;
    }
  }
  
  /**
   * With two values this always equals their average.
   */
  public final static double median( double aDouble1, double aDouble2 )
  {
    List l = new Vector();
    
    l.add( new Double( aDouble1 ) );
    l.add( new Double( aDouble2 ) );
    
    return median( l );
  }
  
  /**
   * Sorts the values so equal ones sit next to each other, then counts each run of equal values. A
   * run replaces the current mode only if it is strictly longer, so on a tie the smaller value
   * wins. For example, [3, 1, 3, 2, 2] sorts to [1, 2, 2, 3, 3], and the result is 2, not 3.
   */
  public final static double mode( List numericArgs )
  {
    int argCount = numericArgs.size();
    
    if ( argCount == 0 )
      return 0;
    
    if ( argCount == 1 )
    {
      double   argVal              = ( (Double)numericArgs.get( 0 ) ).doubleValue();
      
      return argVal;
    }
    
    Object[] valueArray     = numericArgs.toArray();
    
    Arrays.sort( valueArray );
    
    double currentVal   = ( (Double)valueArray[ 0 ] ).doubleValue();
    double modeVal      = currentVal;
    int    currentCount = 1;
    int    modeCount    = currentCount;
    
    for ( int i = 1; i < argCount; i++ )
    {
      double nextVal = ( (Double)valueArray[ i ] ).doubleValue();
      
      if ( nextVal == currentVal )
      {
        ++currentCount;
      }
      else
      {
        if ( currentCount > modeCount )
        {
          modeVal   = currentVal;
          modeCount = currentCount;
        }
        
        currentVal   = nextVal;
        currentCount = 1;
      }
    }
    
    // the last run of equal values is not checked inside the loop
    if ( currentCount > modeCount )
    {
      modeVal = currentVal;
    }
    
    return modeVal;
  }
  
  /**
   * Returns the shared value when both are equal; otherwise neither run is longer, so the smaller
   * value is returned.
   */
  public final static double mode( double aDouble1, double aDouble2 )
  {
    List l = new Vector();
    
    l.add( new Double( aDouble1 ) );
    l.add( new Double( aDouble2 ) );
    
    return mode( l );
  }
  
  /**
   * Sample standard deviation from a single pass, using sqrt((sum of squares - sum²/n) / (n - 1)).
   * For [2, 4, 4, 4, 5, 5, 7, 9]: (232 - 1600/8) / 7 = 32 / 7, and sqrt gives about 2.138.
   */
  public final static double stdev( List numericArgs )
  {
    int argCount = numericArgs.size();
    
    // With one value the n - 1 divisor would be zero, so both 0 and 1 elements return 0.
    if ( argCount == 0 || argCount == 1 )
      return 0;
    
    double sumOfVals    = 0;
    double sumOfSquares = 0;
    
    Iterator numericArgsIterator = numericArgs.iterator();
    
    while ( numericArgsIterator.hasNext() )
    {
      Double valObj = (Double)numericArgsIterator.next();
      
      double val = valObj.doubleValue();
      
      sumOfVals    += val;
      sumOfSquares += val * val;
    }
    
    // sample standard deviation
    return ( Math.sqrt( (sumOfSquares - (( sumOfVals * sumOfVals ) / argCount) ) / ( argCount - 1 ) ) );
  }

  /**
   * With two values this reduces to |a - b| / sqrt(2); for 2 and 4 that is about 1.414.
   */
  public final static double stdev( double aDouble1, double aDouble2 )
  {
    List l = new Vector();
    
    l.add( new Double( aDouble1 ) );
    l.add( new Double( aDouble2 ) );
    
    return stdev( l );
  }
}
