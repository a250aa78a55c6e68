/*
 * Decides, as an Ant condition, whether the configured value is a number. It builds a regular
 * expression from the two flags and matches the whole string against it. The setters must run
 * before eval, and value must be non-null by then.
 */
package com.lanritec.belvarex.util.anttasks.condition;

import org.apache.tools.ant.taskdefs.condition.Condition;

public class IsNumeric implements Condition
{
	private static final String VERSION = "$Id$";
	
   private static final String INTEGER_PATTERN = "\\d+";
   /**
    * Requires at least one digit after any decimal point, so ".5" and "3.25" match but "5." does
    * not.
    */
   private static final String NUMERIC_PATTERN = "\\d*\\.?\\d+";
   private static final String NEGATIVE_PATTERN = "[-+]?";
   
   private String value;
   
   private boolean integerOnly = false;
   private boolean allowNegative = true;
   
   public void setValue( String value )
   {
      this.value = value;
   }
   
   public void setIntegerOnly( boolean integerOnly )
   {
      this.integerOnly = integerOnly;
   }

   public void setAllowNegative( boolean allowNegative )
   {
      this.allowNegative = allowNegative;
   }
   
   public boolean eval()
   {
      return value.matches( getNumericPattern() );
   }
   
   /**
    * With the defaults the result is [-+]?\d*\.?\d+, so "-3.5" passes; with integerOnly set and
    * allowNegative cleared it is just \d+, which rejects "+7".
    */
   private String getNumericPattern()
   {
      StringBuilder patternBuilder = new StringBuilder();
      
      if( allowNegative )
      {
         patternBuilder.append( NEGATIVE_PATTERN );
      }
      
      if( integerOnly )
      {
         patternBuilder.append( INTEGER_PATTERN );
      }
      else
      {
         patternBuilder.append( NUMERIC_PATTERN );
      }
      
      return patternBuilder.toString();      
   }
   
}
