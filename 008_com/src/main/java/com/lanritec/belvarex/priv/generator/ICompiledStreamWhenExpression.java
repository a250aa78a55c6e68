package com.lanritec.belvarex.priv.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is here to hold the compiled java for a when.
 */

public interface ICompiledStreamWhenExpression
{
   String VERSION = ModuleVersion.register("$Id: ICompiledStreamWhenExpression.java 69724 2013-09-24 19:19:02Z TaylorBrook $");

   /**
    * Returns the compiled Java source text kept for a when expression.
    */
   String getCompiledExpression();
}
