/*
 * Read-only inputs for assembly: a hash, a control name, and whether parameters are structured.
 */
package com.lanritec.belvarex.priv.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface AssemblyParameters
{
   String VERSION  = ModuleVersion.register("$Id:$");

   String getHash();
   
   String getControlName();
   
   boolean hasStructuredParams();
}
