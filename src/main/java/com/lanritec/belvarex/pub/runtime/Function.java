package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Contract for a callable function whose arguments arrive as one positional array and whose result
 * is untyped.
 */
public interface Function
{
   static final String VERSION = ModuleVersion.register("$Id: Function.java 69724 2013-09-24 19:19:02Z jdoe $"); 

   /**
    * Invocation of the function.
    * @param params the function parameters.
    * @return the value of the function.
    */
   public Object invoke(Object[] params) throws Exception;

   /**
    * Extra metadata about this function.
    * @return the metadata for the function.
    */
   public String[] pzGetMetaData();
}
