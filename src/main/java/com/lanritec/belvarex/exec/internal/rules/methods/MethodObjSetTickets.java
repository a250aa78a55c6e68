/*
 * Generates the Java source for an Obj-Set-Tickets step, which adds ticket names to the step
 * page's .pxTickets list and removes them from it. For each repeating parameter row, a non-empty
 * SetTicketNames value emits code that adds the ticket unless it is already present. A non-empty
 * RemoveTicketNames value emits code that removes the first matching entry. While editing, quoted
 * literal names are recorded as references to Rule-Obj-Ticket instances. If any row emitted an
 * add, the generated code also runs FlowTicketEvaluate once for each flow under .pxFlow.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * This agent processes Java code for the Obj-Set-Tickets activity method
 * 
 */
public class MethodObjSetTickets implements ExecuteStepMethod
{
	public static final String COPYRIGHT = 
				  "Copyright (c) 2003  Pegasystems Inc.";
	public final static String VERSION = 
				  ModuleVersion.register("$Id: MethodObjSetTickets.java 0 2019-10-10 14:59:02Z - $");

	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    Assembler aFUA = aContext.mFUA;

		if (aContext.mFUA.isEditing())
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
				return;

    String prm1;	// parameter value
    String prm2;
    boolean ticketRaised = false;
		
		// iterate over ALL parameters of this same type. 1 or more
		ClipboardProperty nextParam;
    Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();

    aFUA.addCode("java.util.Iterator setIter = null;\n");
    // pxTickets is fetched once here and reused by every emitted removal loop, while the add loops
    // fetch .pxTickets again each time.
    aFUA.addCode("ClipboardProperty pxTickets = myStepPage.getProperty(\".pxTickets\");\n");
    aFUA.addCode("boolean canAddTicket = false;\n");
		aFUA.addCode("\n");
    
    while( paramList.hasNext() )
    {
      nextParam = (ClipboardProperty)paramList.next();

      ClipboardPage thisParamPage = nextParam.getPageValue();
      ClipboardProperty setTicketNameRef = thisParamPage.getProperty("SetTicketNames");
      prm1 = setTicketNameRef.getStringValue();
			
			// if the Ticket comes in as a constant (beginning and ending with a double quote) then
			// validate the ticket reference while editing, otherwise just generate the code.
			aFUA.addCode("\n");
      // A blank value or the literal two-quote string "" is treated as absent, so no add code is
      // emitted for that row.
      if( prm1.length() > 0  &&  !prm1.equals( "\"\"" ) )
      {
        CodeGenerator prm1Value = aFUA.getStringForExpression(prm1, setTicketNameRef,true, true);
				prm1 = prm1Value.getTertiary();
				// Only a quoted literal can be checked while editing; an expression's value is
				// known only at run time, so it is emitted without validation.
				if(aContext.mFUA.isEditing() && prm1.startsWith( "\"" ) && prm1.endsWith( "\"" ) )
				{
          String prm1Name = StringUtils.unquote( prm1 );
          StringMap instancekeys = new HashStringMap();
          instancekeys.putString( "pxObjClass", "Rule-Obj-Ticket" );
          instancekeys.putString( "pyTicketName", prm1Name );
          ActivityUtilityMethods.validateAndUpdateReferencingRules( aContext, instancekeys, setTicketNameRef, prm1Name );
				}
				// canAddTicket is reset to true before every scan, because an earlier row may have
				// left it false.
				aFUA.addCode("canAddTicket = true;\n");

			  aFUA.addCode("setIter = myStepPage.getProperty(\".pxTickets\").iterator();\n" )
					.append( "while (setIter.hasNext()) {\n" ) 
						.append( "ClipboardProperty ticket = (ClipboardProperty)setIter.next();\n" ) 
						.append( "if (" + "(" + prm1 + ").equals(" + "ticket.getStringValue())) {\n" )
							.append( "canAddTicket = false;\n" ) 
							.append( "break;\n" ) 
						.append( "}\n" ) 		  		  		
					.append( "}\n" ); 		  
				aFUA.addCode("if (canAddTicket)");
        aFUA.addCode(" myStepPage.getProperty(\".pxTickets\")");
        aFUA.addCode( ".add(" + prm1 + ");\n");
        // Only add branches set this flag, so a step that only removes tickets emits no flow
        // evaluation.
        ticketRaised = true; // At least one ticket raised...
				aFUA.addCode("\n");
      }

      ClipboardProperty removeTicketNameRef = thisParamPage.getProperty("RemoveTicketNames");
      prm2 = removeTicketNameRef.getStringValue();
			if( prm2.length() > 0  &&  !prm2.equals( "\"\"" ) )
      {
        CodeGenerator prm2Value = aFUA.getStringForExpression(prm2, removeTicketNameRef,true, true);
				prm2 = prm2Value.getTertiary();
				if(aContext.mFUA.isEditing() && prm2.startsWith( "\"" ) && prm2.endsWith( "\"" ) )
				{
          String prm2Name = StringUtils.unquote( prm2 );
          StringMap instancekeys = new HashStringMap();
          instancekeys.putString( "pxObjClass", "Rule-Obj-Ticket" );
          instancekeys.putString( "pyTicketName", prm2Name );
          ActivityUtilityMethods.validateAndUpdateReferencingRules( aContext, instancekeys, removeTicketNameRef, prm2Name );
				}
				// The emitted loop walks 1-based indexes from 1 to size inclusive. It removes the
				// first matching entry and stops, so later duplicates stay in the list.
				aFUA.addCode("for (int removeIdx = 1; removeIdx <= pxTickets.size(); ++removeIdx) ");
        aFUA.addCode(" {\n" )
					.append( "String ticketValue = pxTickets.getStringValue(removeIdx);\n" )
					.append( "if (" + "(" + prm2 + ").equals(" + "ticketValue)) {\n")
						.append( "pxTickets.remove(removeIdx);\n" )
						.append( "break;\n" )
					.append( "}\n")
				.append( "} // end for\n" )
				.append("\n");
			}
		}  // while paramList.hasNext()

		// Now let each flow on the step page evaluate the raised tickets
    if (ticketRaised)
    {
			// One ParameterPage is built outside the loop, and its flowName entry is overwritten
			// for each flow in turn.
			aFUA.addCode("ClipboardProperty pxFlow = myStepPage.getProperty(\".pxFlow\");\n");
			aFUA.addCode("ParameterPage newParamsPage = new ParameterPage();\n");
			aFUA.addCode("java.util.Iterator flowIter = pxFlow.iterator();\n");
			aFUA.addCode("while (flowIter.hasNext()) {\n" );
			aFUA.addCode("String flowName = ((ClipboardProperty)flowIter.next()).getName();\n");
			aFUA.addCode("newParamsPage.putString(\"flowName\", " + "flowName);\n" ); 
      // ActivityUtilityMethods is asked to emit, inside the loop body, a doActivity call naming
      // FlowTicketEvaluate, with myStepPage and newParamsPage as its arguments.
      ActivityUtilityMethods.buildDoActivityCode(aContext, "doActivity", "Rule-Obj-Activity", null, "\"FlowTicketEvaluate\"",
			"myStepPage", "newParamsPage");		
			
			// The emitted break stops iteration once the evaluated activity has detached .pxFlow
			// from its parent page.
			aFUA.addCode("// Exit loop if pxFlow page was removed from clipboard\n" )
				.append( "if (pxFlow.getParentPage() == null) break;\n" ); 
			aFUA.addCode("} // end while\n");
    }
  }
}
