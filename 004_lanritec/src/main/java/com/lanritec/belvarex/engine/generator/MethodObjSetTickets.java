package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Execute the Obj-Set-Tickets method inside step strategies
 */
public class MethodObjSetTickets implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	/** Version of this class. */
	public static final String VERSION = ModuleVersion.register(
		"$Id: MethodObjSetTickets.java,v 1.13 2006/12/14 23:47:14 devuser1 Exp $"
	);

	/** Constructor. */
	public MethodObjSetTickets()
	{
		super();
	}

	/**
	 * @see com.lanritec.belvarex.engine.generator.ExecuteStepMethod#executeActivityMethod(com.lanritec.belvarex.engine.generator.ActivityAssemblerContext)
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		final FirstUseAssembler aFUA = aContext.mFUA;

		String prm1, prm2;
		boolean ticketRaised = false;

		// Make sure required parameters are set, if in edit mode
		if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext,
				aContext.mCurrentStepContext.mStepMethodName))
		{
			return; // cannot translate if required parameter not set
		}
		final Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();

		// Prepare code for ticket existence validation; Need to know if a new ticket was raised for processing
		aFUA.addCode("java.util.Iterator setIter = null;\n");
		// pxTickets is fetched once here and reused by the remove loops below.
		aFUA.addCode("ClipboardProperty pxTickets = myStepPage.getProperty(\".pxTickets\");\n");
		aFUA.addCode("boolean canAddTicket = false;\n");
		aFUA.addCode("\n");

		ClipboardProperty nextParam;
		while (paramList.hasNext())
		{
			// Get the param and the page where the prm1/2 props are defined
			nextParam = (ClipboardProperty) paramList.next();
			final ClipboardPage thisParamPage = nextParam.getPageValue();

			// First activity parameter = SetTicketNames
			final ClipboardProperty setTicketNameRef = thisParamPage.getProperty("SetTicketNames");
			prm1 = setTicketNameRef.getStringValue();

			aFUA.addCode("\n");
			// Both an empty value and the two-character literal "" count as no ticket to set.
			if (prm1.length() > 0 && !prm1.equals("\"\""))
			{
				// Get the code for the expression of the property
				GeneratedCode prm1Value = FUAJavaGenerateHelper.getStringForExpression(prm1, setTicketNameRef, aFUA, true);
				prm1 = prm1Value.getTertiary();

				if (aContext.mFUA.isEditing())
				{
					// Only a quoted literal can be checked against Rule-Obj-Ticket at edit time;
					// expressions are known only at run time.
					if (prm1.startsWith("\"") && prm1.endsWith("\""))
					{
						// Literal text is being used
						String prm1Name = StringUtils.unquote(prm1);
						// make sure name is a valid ticket name
						StringMap instancekeys = new HashStringMap();
						instancekeys.putString("pxObjClass", "Rule-Obj-Ticket");
						instancekeys.putString("pyTicketName", prm1Name);
						ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, setTicketNameRef,
								prm1Name);
					}
				}

				// Scan existing tickets to validate new ticket may be raised
				aFUA.addCode("canAddTicket = true;\n");
				// The generated scan compares the evaluated name with each existing ticket so a
				// name already present is not added twice.
				aFUA.addCode("setIter = myStepPage.getProperty(\".pxTickets\").iterator();\n").append("while (setIter.hasNext()) {\n").append(
					"ClipboardProperty ticket = (ClipboardProperty)setIter.next();\n").append("if ((").append(prm1).append(").equals(ticket.getStringValue())) {\n").append(
					"canAddTicket = false;\n").append("break;\n").append("}\n").append("}\n");

				// If ticket doesn't already exist, add it
				aFUA.addCode("if (canAddTicket) myStepPage.getProperty(\".pxTickets\").add(" + prm1 + ");\n");
				// Any non-empty set name, even one already present at run time, causes flow
				// evaluation code to be generated after the loop.
				ticketRaised = true;
				aFUA.addCode("\n");

			} // End If (PRM1 <> "")

			// Second activity parameter = RemoveTicketNames
			final ClipboardProperty removeTicketNameRef = thisParamPage.getProperty("RemoveTicketNames");
			prm2 = removeTicketNameRef.getStringValue();

			// Remove follows set within one parameter page, so a name both set and removed in the
			// same row ends up removed.
			if (prm2.length() > 0 && !prm2.equals("\"\""))
			{
				// Get the code for the expression of the property
				GeneratedCode prm2Value = FUAJavaGenerateHelper.getStringForExpression(prm2, removeTicketNameRef, aFUA, true);
				prm2 = prm2Value.getTertiary();

				if (aContext.mFUA.isEditing())
				{
					if (prm2.startsWith("\"") && prm2.endsWith("\""))
					{
						// Literal text is being used
						String prm2Name = StringUtils.unquote(prm2);
						// make sure name is a valid ticket name
						StringMap instancekeys = new HashStringMap();
						instancekeys.putString("pxObjClass", "Rule-Obj-Ticket");
						instancekeys.putString("pyTicketName", prm2Name);
						ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, removeTicketNameRef,
								prm2Name);
					}
				}

				// Scanning existing tickets to remove the unwanted ticket
				aFUA.addCode("for (int removeIdx = 1; removeIdx <= pxTickets.size(); ++removeIdx)  {\n").append(
					"String ticketValue = pxTickets.getStringValue(removeIdx);\n").append("if ((").append(prm2).append(")").append(
					".equals(ticketValue)) {\n").append("pxTickets.remove(removeIdx);\n").append("break;\n").append("}\n").append(
					"} // end for\n").append("\n");
			} // End If (PRM2 <> "")
		} // End While (Has More PARAMETER Pages)

		// Code to generate for a new ticket being raised
		if (ticketRaised)
		{
			// Evaluate the tickets for each flow on the step page
			aFUA.addCode("ClipboardProperty pxFlow = myStepPage.getProperty(\".pxFlow\");\n");
			// A single parameter page is reused, with flowName overwritten on each pass through
			// the generated loop.
			aFUA.addCode("ParameterPage newParamsPage = new ParameterPage();\n");
			aFUA.addCode("java.util.Iterator flowIter = pxFlow.iterator();\n");
			aFUA.addCode("while (flowIter.hasNext()) {\n");
			aFUA.addCode("String flowName = ((ClipboardProperty)flowIter.next()).getName();\n");
			aFUA.addCode("newParamsPage.putString(\"flowName\", flowName);\n");
			// FlowTicketEvaluate is run once per entry in .pxFlow against the step page.
			ActivityUtilityMethods.buildDoActivityCode(aContext, "doActivity", "Rule-Obj-Activity", null,
					"\"FlowTicketEvaluate\"", "myStepPage", "newParamsPage");

			// Generate check to see if .pxFlow page has been removed from the clipboard
			aFUA.addCode("// Exit loop if pxFlow page was removed from clipboard\n").append(
				"if (pxFlow.getParentPage() == null) break;\n");
			aFUA.addCode("} // end while\n");

		} // End If (ticketRaised)
	}
}
