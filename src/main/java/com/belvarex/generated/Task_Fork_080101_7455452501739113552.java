/*
 * Emits the Java source for a fork shape. It declares the four trace variables, with the event
 * Flow Fork and the step set to flowName, appends the shape's task-end settings, calls the
 * connector method for the task and circumstance count, and closes the emitted method body. Unlike
 * the flow-call task, it launches nothing and pushes no step page.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

public class Task_Fork_080101_7455452501739113552 extends pega_processengine_flowfua implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		 // Takes the assembler, the task name and an Integer circumstance count, in that order;
		 // always returns null.
		 Task_Fork08_01_01((FirstUseAssembler)aArgs[0], (String)aArgs[1], ((Integer)aArgs[2]).intValue()); return null;
	}

    public static final void Task_Fork08_01_01(FirstUseAssembler fua, String taskName, int aCircumstanceCount)
    {
		
		ClipboardPage flowDefinitionPage = (ClipboardPage)fua.getDefinition();
		
		// ***Get pyShapes page for this particular task so code can access all fields
		ClipboardPage pyShapeInfo = flowDefinitionPage.getProperty((new StringBuilder(".pyModelProcess.pyShapes(").append(taskName).append(")")).toString()).getPageValue();
		
		// The trace message and status stay empty; only the step and the event name carry
		// information.
		fua.addCode("		String strTraceMessage = \"\";\n");                             	
		fua.addCode("		String strTraceStep = flowName;\n");                 				
		fua.addCode("		String strTraceEvent = \"Flow Fork\";\n");         	
		fua.addCode("		String strTraceStatus = \"\";\n");                              	
		fua.addCode("		\n");
		
		TaskEndSettings(fua, pyShapeInfo);	
		
		// For example, task F with count 1 emits TaskConnectors_F_circum1();
		fua.addCode((new StringBuilder("		TaskConnectors_")).append(taskName).append("_circum").append(aCircumstanceCount).append("();\n").toString());
		fua.addCode("	}\n");			                                               	
		fua.addCode("	\n");			                                               	
	
    }

	private static final String pzMetadataString[] = new String[]{
		"Task_Fork",
		"RULE-UTILITY-FUNCTION FLOWFUA TASK_FORK #20180713T133139.003 GMT",
		"08-01-01",
		"20180713T133139.003 GMT",
		"Pega-ProcessEngine",
		"Final"
	};

	@Override
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	@SuppressWarnings("unused")
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[]
		{
			pzMetadataString[4],
			pzMetadataString[2]
		};
	}

	
}
