/*
 * Emits generated code that rolls back pending database work. A PRException thrown by rollback is
 * only logged, so it never sets a failed step status.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

public class MethodRollback implements ExecuteStepMethod {
	
  public static final String COPYRIGHT     = "Copyright (c) 2005  Example Software Inc.";
  public static final String VERSION       = ModuleVersion.register("$Id: MethodRollback.java,v 1.4 2006/04/26 21:10:24 devuser Exp $");
	
  public void executeActivityMethod (ActivityAssemblerContext aContext) {    
    aContext.mFUA.addCode("try {\n");
    aContext.mFUA.addCode("	tools.getDatabase().rollback();\n");
    aContext.mFUA.addCode("} catch (PRException pre) { oLog.error(pre); }\n");    
  }

}
