/*
 * Generates the Java source for an Obj-Save step and appends it to the assembler in the context.
 * The step's WriteNow, WithErrors and OnlyIfNew parameters are each reduced to a "true" or "false"
 * literal before being spliced into the emitted text. The emitted code turns auto-populate off for
 * the thread and then calls save or saveDeferred on the step page. It logs BadInputException and
 * PRException without rethrowing them, and a finally block restores the thread's earlier
 * auto-populate setting.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * MethodObjSave is the java implementation of Obj-Save
 */

public class MethodObjSave implements ExecuteStepMethod
	{
    public final static String COPYRIGHT = 
      "Copyright (c) 2003  Pegasystems Inc.";
    public final static String VERSION = 
      ModuleVersion.register("$Id: MethodObjSave.java 0 2019-10-10 14:59:02Z - $");

    /*
	 * @see com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod#executeActivityMethod(com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext)
	 */
	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
    	FirstUseAssembler aFUA = aContext.mFUA;
    	
    	// The emitted declaration gives the generated method a local holding the step page's name.
    	aFUA.addCode("String myPageName = myStepPage.getName();\n" );
		
		ClipboardProperty writeNowRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("WriteNow");
  		String writenow = writeNowRef.getStringValue();
      // Passing the parameter through interpretBoolean and Boolean.toString leaves only the text
      // "true" or "false", so the value is always a valid Java literal once spliced into the save
      // call. For example, any value that interpretBoolean rejects becomes "false".
      writenow = new Boolean(StringUtils.interpretBoolean(writenow)).toString();
  		ClipboardProperty withErrorsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("WithErrors");
  		String witherrors = withErrorsRef.getStringValue();
      witherrors = new Boolean(StringUtils.interpretBoolean(witherrors)).toString();
  		ClipboardProperty onlyIfNewRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("OnlyIfNew");
  		String overwrite = onlyIfNewRef.getStringValue();
      overwrite = new Boolean(StringUtils.interpretBoolean(overwrite)).toString();
      // The current setting is captured in the generated code so the finally block can restore it;
      // without this the thread would keep auto-populate disabled after the step.
      aFUA.addCode("boolean autoPopulateDisabledStatus = tools.getThread().getDisableAutoPopulate();\n");
      aFUA.addCode("try {\n");
      aFUA.addCode("tools.getThread().setDisableAutoPopulate(true);");
  		// WriteNow picks the call. "true" emits an immediate save, and anything else emits
  		// saveDeferred with the same arguments. OnlyIfNew's literal goes second and WithErrors'
  		// literal goes last.
  		if ("true".equalsIgnoreCase(writenow))
  			aFUA.addCode("tools.getDatabase().save(myStepPage, " + overwrite + ", true, " + witherrors + ");\n");
  		else
  			aFUA.addCode("tools.getDatabase().saveDeferred(myStepPage, " + overwrite + ", true, " + witherrors + ");\n");
  		
      // An invalid page is logged only at debug level and the generated step carries on, while
      // other PRExceptions are logged as errors; in both cases no exception leaves the step.
      aFUA.addCode("} catch (BadInputException bie) {\n");
      aFUA.addCode("if (oLog.isDebugEnabled()) oLog.debug(\"obj-save failed due to an invalid page.\", bie);\n");
      aFUA.addCode("} catch (PRException pre) {\n");
      aFUA.addCode("oLog.error(\"obj-save failed.\", pre);\n");
      // The finally block runs on success and on both caught failures, so the saved auto-populate
      // flag is always put back.
      aFUA.addCode("} finally {\n");
      aFUA.addCode("tools.getThread().setDisableAutoPopulate(autoPopulateDisabledStatus);");
      aFUA.addCode("}");
	}
}
