package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for a generated expression.
 *
 */
public interface Expression
{
   static final String VERSION = ModuleVersion.register
      ("$Id: Expression.java 69724 2013-09-24 19:19:02Z AlexTaylor $");

   /**
    * Types: constant predefined expression type validation constants
    */
   static final byte EXPR_STRING = 0;
   /**
    * The EXPR_ constants are the values returned by getType. A new type needs a new byte distinct
    * from 0 to 3.
    */
   static final byte EXPR_BOOLEAN = 1;
   static final byte EXPR_INTEGER = 2;
   static final byte EXPR_PROPERTY = 3;
   
   /**
    * Get type of this generated expression
    */
   byte getType();

   /**
    * Add the current expression to a parent that is being generated or not
    * @param aRoot
    * @param aBracket
    */
   void addExpression( boolean aRoot, boolean aBracket );

   /**
    * Query if this is a literal constant value.
    * 
    * @return true IFF the receiver is a literal constant value
    */
   boolean isLiteral();

   /**
    * Query if this is an expression.
    * 
    * @return true IFF the receiver is an expression.
    */
   boolean isExpression();

}
