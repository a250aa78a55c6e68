/*
 * Emits a fixed block that asks the database lock manager to unlock myStepPage, with false as the
 * second argument. Any DatabaseException is logged through oLog instead of being propagated. No
 * step parameters are read.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Creates Java source to implement the Step Method Page-Unlock. 
*/
public class MethodPageUnlock implements ExecuteStepMethod 
  { 
    public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Inc.";
    public static final String VERSION = 
    ModuleVersion.register("$Id: MethodPageUnlock.java,v 1.4 2006/04/26 21:10:25 devuser Exp $");
    
    //----------------------------------------------------------------------------
    // Page-Unlock
    //----------------------------------------------------------------------------
    public void executeActivityMethod(ActivityAssemblerContext aContext) 
      {
        // addCode returns the buffer it appended to, so the rest of the block follows the marker
        // comment in the same buffer.
        StringBuffer sbCode = aContext.mFUA.addCode("// Page-Unlock\n");
        sbCode.append("try {\n");
        sbCode.append("\ttools.getDatabase().getLockManager().unlock(myStepPage, false);\n");
        sbCode.append("} catch (DatabaseException dbEx) {\n");
        sbCode.append("\toLog.error(\"Error in Page-Unlock\", dbEx);\n");
        sbCode.append("}\n");
      }
}
