/*
 * Hands out Integer objects for int values, reusing one shared instance for each value from 0 to
 * 505 and for -1, and creating a new Integer for any other value. The static initializer fills the
 * shared table once when the class loads, so later calls only read it. Both get methods apply the
 * same range test; the String form parses first.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class IntegerPool
{

///////////////////////////////////////////////////////////////////////////////
// -- Instance Data ------------------------------------------------------

   public  static final String      COPYRIGHT    = "Copyright (c) 2006  Pegasystems Inc.";
   public  static final String      VERSION      = ModuleVersion.register( "$Id: IntegerPool.java 0 2019-10-10 14:59:52Z - $" );
   private final static LogHelper   oLog         = new LogHelper( IntegerPool.class );


///////////////////////////////////////////////////////////////////////////////
// -- Instance Data --------------------------------------------------------

   private static final int CACHED_INTEGER_LIMIT = 506;
   private static final Integer gMinusOne = new Integer(-1);
   private static final Integer []gIntegers = new Integer[CACHED_INTEGER_LIMIT];
   static
   {
      for(int idx = 0; idx < CACHED_INTEGER_LIMIT; idx++)
      {
         gIntegers[idx] = new Integer(idx);
      }
   }


///////////////////////////////////////////////////////////////////////////////
// -- Functions to provide pooled Integer instances -----------------

   public static final Integer get(int aValue)
   {
      Integer result = null;
      // For example, get(7) returns the same gIntegers[7] object on every call, while get(506) or
      // get(-2) returns a new object, so == on results holds only within the cached values.
      if(aValue >= 0 && aValue < CACHED_INTEGER_LIMIT)
      {
         result = gIntegers[aValue];
      }
      else if(aValue == -1)
      {
         result = gMinusOne;
      }
      else
      {
         result = new Integer(aValue);
      }
      return result;
   }

   public static final Integer get(String aValueString)
   {
      // parseInt throws NumberFormatException for null, empty, non-numeric or out-of-int-range
      // text, and "-1" yields the shared gMinusOne.
      int aValue = java.lang.Integer.parseInt(aValueString);
      Integer result = null;
      if(aValue >= 0 && aValue < CACHED_INTEGER_LIMIT)
      {
         result = gIntegers[aValue];
      }
      else if(aValue == -1)
      {
         result = gMinusOne;
      }
      else
      {
         result = new Integer(aValue);
      }
      return result;
   }

}
