/*
 * Generates Java source for the Obj-Set-Tickets step on myStepPage. For each repeating parameter
 * page it emits code that adds the evaluated SetTicketNames value to .pxTickets unless an equal
 * entry exists, then code that removes the first entry equal to RemoveTicketNames. If any add
 * block was emitted, a final loop calls FlowTicketEvaluate once per .pxFlow entry.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

import java.util.Iterator;

/**
 * MethodObjSetTickets: generate code for Obj-Set-Tickets method.
 */
public class MethodObjSetTickets  implements ExecuteStepMethod 
{

	public static final String COPYRIGHT = 
			"Copyright (c) 2003  Example Software Corp." ;

	public static final String VERSION = 
			ModuleVersion.register("$Id: MethodObjSetTickets.java,v 1.11 2006/04/26 21:10:24 devuser2 Exp $");
/**
 * Execute the step method for Obj-Set-Tickets: generate the appropriate code
 * for the step's parameters.
 * @param aContext ActivityAssemblerContext
 */
public void executeActivityMethod( ActivityAssemblerContext	aContext ) 
{
	FirstUseAssembler aFUA = aContext.mFUA;
	// Set only when an add block is emitted, so steps that only remove tickets get no
	// flow-evaluation loop.
	boolean ticketRaised = false;
	
	// Iterate over the parameter entries.
	Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
	
	// These locals are declared once, before the parameter loop, so every emitted add or remove
	// block reuses them; redeclaring them in the same generated scope would not compile.
	aFUA.addCode("java.util.Iterator setIter = null;\n");
	aFUA.addCode("ClipboardProperty pxTickets = myStepPage.getProperty(\".pxTickets\");\n");
	aFUA.addCode("boolean canAddTicket = false;\n");
	aFUA.addCode("\n");
	
	while (paramList.hasNext()) {
		ClipboardProperty nextParam = (ClipboardProperty)paramList.next();
		ClipboardPage thisParamPage = nextParam.getPageValue();
		
		// There are two parameters on this method: "SetTicketNames" and 
		//	"RemoveTicketNames".
		// First handle "SetTicketNames". Its value is evaluated as an expression.
		ClipboardProperty cpValueRef =
			thisParamPage.getProperty("SetTicketNames");
		String prm1 = cpValueRef.getStringValue();
		
		aFUA.addCode("\n");
		// An empty value or the literal two-character "" skips this parameter, so no add code is
		// emitted for it.
		if (prm1.length() > 0 && (!prm1.equals("\"\"")))
		{
			// Always generate the code into the function.
			GeneratedCode gcValue = FUAJavaGenerateHelper.getStringForExpression(prm1, cpValueRef,
			aFUA, true);
			// The tertiary form is Java expression text that is spliced into the generated code,
			// and it is wrapped in parentheses there so a compound expression is compared as a
			// whole.
			prm1 = gcValue.getTertiary();
			
			// Reset before each add block, because an earlier block may have left the flag false.
			aFUA.addCode("canAddTicket = true;\n");
			
			aFUA.addCode("setIter = myStepPage.getProperty(\".pxTickets\").iterator();\n")
				.append("while (setIter.hasNext()) {\n")
				.append("ClipboardProperty ticket = (ClipboardProperty)setIter.next();\n")
				.append("if ((" + prm1 +  ").equals(ticket.getStringValue())) {\n")
				.append("canAddTicket = false;\n")
				.append("break;\n")
				.append("}\n")
				.append("}\n");
			aFUA.addCode("if (canAddTicket) myStepPage.getProperty(\".pxTickets\").add(" + prm1 + ");\n");
			ticketRaised = true;
			aFUA.addCode("\n");
		}
		
		cpValueRef =
			thisParamPage.getProperty("RemoveTicketNames");
		String prm2 = cpValueRef.getStringValue();
		
		if (prm2.length() > 0 && (!prm2.equals("\"\"")))
		{
		
			GeneratedCode gcValue = FUAJavaGenerateHelper.getStringForExpression(prm2, cpValueRef,
			aFUA, true);
			prm2 = gcValue.getTertiary();
			
			// Clipboard list indexes run from 1 to size. The loop breaks after the first match, so
			// later shifted entries are never skipped mid-loop; a duplicate value needs another
			// parameter row to be removed.
			aFUA.addCode("for (int removeIdx = 1; removeIdx <= pxTickets.size(); ++removeIdx)  {\n")
				.append("String ticketValue = pxTickets.getStringValue(removeIdx);\n")
				.append("if ((" + prm2 +  ").equals(ticketValue)) {\n")
				.append("pxTickets.remove(removeIdx);\n")
				.append("break;\n")
				.append("}\n")
				.append("} // end for\n")
				.append("\n");
		}
	}
	
	if (ticketRaised) {
		aFUA.addCode("ClipboardProperty pxFlow = myStepPage.getProperty(\".pxFlow\");\n");
		aFUA.addCode("ParameterPage newParamsPage = new ParameterPage();\n");
		aFUA.addCode("java.util.Iterator flowIter = pxFlow.iterator();\n");
		aFUA.addCode("while (flowIter.hasNext()) {\n");
		aFUA.addCode("String flowName = ((ClipboardProperty)flowIter.next()).getName();\n");
		aFUA.addCode("newParamsPage.putString(\"flowName\", flowName);\n");
		// Emitted inside the while body, so the one newParamsPage has flowName overwritten before
		// each call.
		ActivityUtilityMethods.buildDoActivityCode(aContext, "doActivity",
			"Rule-Obj-Activity", null, "\"FlowTicketEvaluate\"", "myStepPage",
			"newParamsPage");
		
		aFUA.addCode("// Exit loop if pxFlow page was removed from clipboard\n")
			.append("if (pxFlow.getParentPage() == null) break;\n");
		aFUA.addCode("} // end while\n");
	}
}
}
