package com.lanritec.belvarex.priv.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Parameters that are provided to an assembly that determine what kind
 * of report should be produced.
 */
public interface AssemblyParameters 
{
	String COPYRIGHT = "Copyright (c) 2017  Example Holdings";
	String VERSION = ModuleVersion.register("$Id: AssemblyParameters.java 0 2019-10-10 14:59:45Z - $");


   /**
    * Returns the hash (unique identifier) of the control being invoked
    *
    * @return Hash
    */
   String getHash();

   /**
    * Returns the name of the control the parameters are intended for
    *
    * @return the control name
    */
   String getControlName();
   
   /**
	 * Determines whether the report has structured parameters.
	 */
	boolean hasStructuredParams();
	
}
