/*
 * Turns the action conditions listed on a behavior page into Java source text, splitting them into
 * conditions that need server data (When Rule, Required, Not Required) and all others, which are
 * encoded as a nested array for the client. invoke unpacks an argument array and calls the static
 * builder. The builder reads the condition pages, writes the server-side code straight into the
 * FirstUseAssembler stored on the pyGenJava page, and returns a buffer of client-side code for its
 * caller to place. Six isLiteral helpers decide whether an operand is a literal or a property
 * reference. Each helper links its call lazily through the shared Linkage cells, and the first
 * result stored there, success or failure, is reused by later calls.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implements Function, so callers reach the builder by passing an Object array to invoke.
 */
public class pzGenerateCondition_080401_3041014519279568236 extends com.belvarex.generated.pega_uiengine_pzcontrol implements Function
{
  private static final LogHelper oLog = new LogHelper(com.belvarex.generated.pega_uiengine_pzcontrol.class);

  /**
   * Needs at least seven elements in the builder's parameter order; a shorter array or an element
   * of the wrong type fails with an index or cast exception before any code is emitted.
   */
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    StringBuffer pzReturnValue = pzGenerateCondition08_04_01((ClipboardPage)aArgs[0], (String)aArgs[1], (String)aArgs[2], (String)aArgs[3], (StringBuffer)aArgs[4], (ClipboardPage)aArgs[5], (Boolean)aArgs[6]);
    return pzReturnValue;
  }

  // ----------------------------------------------------------
  // Declaration: pzGenerateCondition StringBuffer
  // Purpose:     Generates condition string
  // ----------------------------------------------------------

  public static final StringBuffer pzGenerateCondition08_04_01
     (
       ClipboardPage pg_behavior,
       String strReadOnly,
       String strReadOnlyCondition,
       String strRequired,
       StringBuffer aDocument, ClipboardPage pyGenJava, Boolean bOptimizeGrid )
  {
    // The public API taken from the thread-bound context is used only to set the addedWhenTokens
    // and addedScriptlet parameters further down.
    PRThread thrHandle = ThreadContainer.get();

    PublicAPI tools = thrHandle.getPublicAPI();


    FirstUseAssembler assembler;
    // The assembler must already be stored on pyGenJava under pyFUAInstance; server-side code and
    // the template-rendering guard are written into it, while client code goes into the returned
    // buffer.
    assembler = (FirstUseAssembler)((pyGenJava).getObject("pyFUAInstance"));
    ClipboardProperty cp_conditionProp = pg_behavior.getProperty("pyActionConditions");
    Iterator condPropIter = cp_conditionProp.iterator();
    ArrayList serverOnlyConditions = new ArrayList();
    ArrayList clientConditions = new ArrayList();
    StringBuffer clntconditions = new StringBuffer();
    StringBuffer condBuffer = new StringBuffer();
    String strCondition = null;
    ClipboardProperty cp_thisConditionProp = null;
    ClipboardPage pg_thisConditionPage = null;

    String strLogic= null;


      while (condPropIter.hasNext())
     {    cp_thisConditionProp = (ClipboardProperty)condPropIter.next();
        pg_thisConditionPage = cp_thisConditionProp.getPageValue();
        strCondition = pg_thisConditionPage.getString("pyCondition");

        // the logic of the first condition applies to all of them
        if (strLogic == null){
           // If the first page's pyLogic is null, the next page's value is tried, because strLogic
           // stays null until a non-null value is read.
           strLogic = pg_thisConditionPage.getString("pyLogic");
        }
        // Matching is case-insensitive; every other kind, including unrecognized ones, goes to the
        // client list, and both lists keep the page order.
        if (("When Rule").equalsIgnoreCase (strCondition)
            ||("Required").equalsIgnoreCase (strCondition)
	        ||("Not Required").equalsIgnoreCase (strCondition)){
             serverOnlyConditions.add(pg_thisConditionPage);

	        }
        else{
          clientConditions.add(pg_thisConditionPage);
        }
     }

     // With no conditions at all, the method returns a new empty buffer and nothing is written to
     // the assembler.
     if ((serverOnlyConditions.size()==0)&&(clientConditions.size() == 0)){

     return new StringBuffer();

     }

      // Emitted whenever at least one condition exists, ahead of any server code: during template
      // rendering, the emitted code marks the runtime context tree as dynamic.
      assembler.addCode("if(pzAuto.getUIComponentRuntime().isTemplateRendering()){\n");

      assembler.addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().markAsDynamic();\n}");


    // At run time the client code appends a nested array; for an And list holding Active and an
    // Associated Property condition it prints
    // ,["&",["Act"],["AP",["handle","==","h:handle2","true"]]].
    if (clientConditions.size() > 0 ){
    int size = clientConditions.size();
    String shortLogic = "";

    // Any value other than And, in any case, including Or and null, gives the | marker.
    if ("And".equalsIgnoreCase(strLogic)){
    shortLogic = "&";
    }
	else{
	shortLogic = "|";
	}


       // Opens the outer array with the logic marker; the matching ] is appended after the loop.
       clntconditions.append("\n\t\ttools.appendString(\",[\\\"").append(shortLogic).append("\\\"\");");


      for (int i = 0; i < size ; i++) {

         pg_thisConditionPage = (ClipboardPage)clientConditions.get(i);
        strCondition = pg_thisConditionPage.getString ("pyCondition");

		// An unrecognized condition kind keeps the empty name and is still emitted, printing
		// ,[""].
		String shortNameCondn = "";

		if ("Active".equalsIgnoreCase(strCondition)){
		 shortNameCondn = "Act";
		 }
		 else if ("Empty".equalsIgnoreCase(strCondition)){
		 shortNameCondn = "Emp";
		 }
		 else if ("Inactive".equalsIgnoreCase(strCondition)){
 		 shortNameCondn = "IAct";
		 }
		else if ("Other Property".equalsIgnoreCase(strCondition)){
 		 shortNameCondn = "OP";
		 }
		else if ("Populated".equalsIgnoreCase(strCondition)){
 		 shortNameCondn = "Pop";
		 }
		else if ("Associated Property".equalsIgnoreCase(strCondition)){
 		 shortNameCondn = "AP";
		 }
		else if ("Required".equalsIgnoreCase(strCondition)){
		  shortNameCondn = "Req";
		 }
		else if ("Not Required".equalsIgnoreCase(strCondition)){
 		 shortNameCondn = "NReq";
		 }

		// Opens this condition's entry, which is closed after the optional operand array, so a
		// plain condition such as Active prints ,["Act"].
		clntconditions.append("\n\t\ttools.appendString(\",[\\\"").append(shortNameCondn).append("\\\"\");");

		// This test is an exact, case-sensitive match, unlike the name mapping above, so
		// Associated Property in other casing gets its short name but no operand array.
		if ("Associated Property".equals(strCondition)){
	// In grid mode, the left side is a $ACTIONWHENPROP$$p token built from the active property's
	// name at run time; otherwise it is that property's entry handle.
	if (bOptimizeGrid){
			clntconditions.append("\n\t\ttools.appendString(\",[\\\"$ACTIONWHENPROP$$p\"+ tools.getActive().getName() +\"\\\",\\\"\");");
	}
	else{
		clntconditions.append("\n\t\ttools.appendString(\",[\\\"\"+ tools.getActive().getEntryHandle(true) +\"\\\",\\\"\");");
		}

       String rgtOperand = null;

         String[] strArr = null;

	// The operator text is written unescaped, so it lands inside the quoted string opened just
	// before it.
	clntconditions.append("\n\t\ttools.appendString(\"").append(pg_thisConditionPage.getString ("pyAssociatedOperandLogic")).append("\");");
	// Now for Right operandTypes part , this is literal or Property.
	rgtOperand =  pg_thisConditionPage.getString ("pyAssociatedOperandRightText");

	// Property references are sent with an h: prefix before their handle; literals take the else
	// branch.
	if (!isAssociatedRightOperandLiteral(rgtOperand)){
	                                                                   strArr = rgtOperand.split("\\.");

									   // Splitting .Page.Prop on dots gives three parts with an
									   // empty first one, so only a reference with a leading dot
									   // and at least two levels is read from myStepPage; .Prop
									   // gives two parts and falls through.
									   if (strArr.length > 2 && rgtOperand.indexOf(".") == 0){
                                                                                  rgtOperand =  "\n\t\ttools.appendString(myStepPage.getProperty(\"" + rgtOperand + "\").getEntryHandle(true));";
									    }
									   else if (bOptimizeGrid){// only implement optimization for sections repeater grid
									   // substring(1) drops the first character, which for .Prop
									   // is the dot, giving $ACTIONWHENPROP$$pProp.
									   rgtOperand =  "\n\t\ttools.appendString(\"$ACTIONWHENPROP$$p" + rgtOperand.substring(1) + "\");";
									   }
									   else{
									    rgtOperand =  "\n\t\ttools.appendString(tools.getProperty(\"" + rgtOperand + "\").getEntryHandle(true));";
									    }
									    clntconditions.append("\n\t\ttools.appendString(\"\\\",\\\"h:\");").append(rgtOperand).append("\n\t\ttools.appendString(\"\\\"\");");

									    }
	else{//Literal

			 // A literal that starts with a quote keeps its quotes, escaped so the emitted Java
			 // string stays valid: 'abc' becomes \"abc\" in the source and prints as ","abc".
			 if (pg_thisConditionPage.getString ("pyAssociatedOperandRightText").startsWith("\"") ||
					pg_thisConditionPage.getString ("pyAssociatedOperandRightText").startsWith("'")){
				    rgtOperand =  pg_thisConditionPage.getString ("pyAssociatedOperandRightText");

				    // replace single quotes with double quotes only when the value starts with a single quote
				    if (rgtOperand.trim().indexOf("'") == 0) rgtOperand = rgtOperand.replace('\'', '\"');
					rgtOperand = rgtOperand.replace("\"", "\\\""); //escape the double quotes
					clntconditions.append("\n\t\ttools.appendString(\"\\\",").append(rgtOperand).append("\");");
				  }
				  else{
					// An unquoted literal is wrapped in quotes here, so both literal forms print
					// as a quoted string after the separator.
					clntconditions.append("\n\t\ttools.appendString(\"\\\",\\\"").append(pg_thisConditionPage.getString ("pyAssociatedOperandRightText")).append("\\\"\");");
					}



	 }//end of literal

          // Re-reads the right operand for the comparison: every quote character becomes a space
          // and the ends are trimmed, so 'abc' becomes abc before the literal test.
          rgtOperand =  pg_thisConditionPage.getString ("pyAssociatedOperandRightText");
	      rgtOperand = rgtOperand.replace('"',' ');
		  rgtOperand = rgtOperand.replace('\'',' ');
		  rgtOperand=rgtOperand.trim();

				if (!isAssociatedRightValueLiteral(rgtOperand)){
					   strArr = rgtOperand.split("\\.");
					   if (strArr.length > 2 && rgtOperand.indexOf(".") == 0){
						rgtOperand = "myStepPage.getProperty(\"" + rgtOperand + "\").getStringValue()";
						}
					    else if (bOptimizeGrid){
					      rgtOperand =  "\n\t\ttools.appendString(\"$ACTIONWHENPROP$$p" + rgtOperand.substring(1) + "\");";

						   }
					   else{
					 	 rgtOperand = "tools.getProperty(\"" + rgtOperand + "\").getStringValue()";
						}
						}
					   else{

					   // A literal is re-quoted as a Java string, so abc becomes "abc" in the
					   // emitted comparison call.
					   rgtOperand = "\"" + rgtOperand + "\"";
			     	   }

               // The fourth element of the operand array is the comparison result, computed when
               // the emitted code runs, or a $ACTNWHENEXPR$ token in grid mode.
               clntconditions.append("\n\t\ttools.appendString(\",\\\"\");");
             if (bOptimizeGrid){
                      clntconditions.append("\n\t\ttools.appendString(\"$ACTNWHENEXPR$\");");
                       }
                     else{
                    // Compares the active property's value with the right value using the stored
                    // operator, and appends the text true or false.
                    clntconditions.append("\t\tif(com.belvarex.generated.pega_uiengine_expressionevaluators.pzCompareValues(");
					clntconditions.append("tools.getActive().getStringValue()");
					clntconditions.append(",\"");
					clntconditions.append(pg_thisConditionPage.getString ("pyAssociatedOperandLogic"));
					clntconditions.append("\",");
					clntconditions.append(rgtOperand.trim());
					clntconditions.append(") == true){\n\t\t\ttools.appendString(\"true\");}else{\n\t\t\ttools.appendString(\"false\");}");
					}

				// Closes the quoted result and the operand array; the condition entry itself is
				// closed after this if-else.
				clntconditions.append("\n\t\ttools.appendString(\"\\\"]\");");
	}
	else if ("Other Property".equals(strCondition)){


	clntconditions.append("\n\t\ttools.appendString(\",[\");");

	String lftOp = pg_thisConditionPage.getString ("pyOtherOperandLeft");

				   String[] strArr = null;

				     if (!isOtherLeftOperandLiteral(lftOp)){


									   strArr = lftOp.split("\\.");
									   if (strArr.length > 2 && lftOp.indexOf(".") == 0){
										  lftOp =  "\n\t\ttools.appendString(myStepPage.getProperty(\"" + lftOp + "\").getEntryHandle(true));";
										   }
									   else if (bOptimizeGrid){// only implement optimization for sections repeater grid
									   		lftOp =  "\n\t\ttools.appendString(\"$ACTIONWHENPROP$$p" + lftOp.substring(1) + "\");";
									   }
									   else{
									   lftOp =  "\n\t\ttools.appendString(tools.getProperty(\"" + lftOp + "\").getEntryHandle(true));";
									      }

			       		  }

	// Prints a quote, the left operand, then ","==", for operator ==; the right operand supplies
	// its own opening quote.
	clntconditions.append("\n\t\ttools.appendString(\"\\\"\");").append(lftOp).append("\n\t\ttools.appendString(\"\\\",\\\"").append(pg_thisConditionPage.getString ("pyOtherOperandLogic")).append("\\\",\");");

	String rgtOperand = pg_thisConditionPage.getString ("pyOtherOperandRightText");


	  strArr = null;

				     if (!isOtherRightOperandLiteral(rgtOperand)){


									   strArr = rgtOperand.split("\\.");
									   if (strArr.length > 2 && rgtOperand.indexOf(".") == 0){
										  rgtOperand =  "\n\t\ttools.appendString(myStepPage.getProperty(\"" + rgtOperand + "\").getEntryHandle(true));";

									      }
											else if (bOptimizeGrid){// only implement optimization for sections repeater grid
									   		rgtOperand =  "\n\t\ttools.appendString(\"$ACTIONWHENPROP$$p" + rgtOperand.substring(1) + "\");";
									   		}
                                         else{
									   rgtOperand =  "\n\t\ttools.appendString(tools.getProperty(\"" + rgtOperand + "\").getEntryHandle(true));";
									    }
									    clntconditions.append("\n\t\ttools.appendString(\"\\\"h:\");").append(rgtOperand).append("\n\t\ttools.appendString(\"\\\"\");");
			       		  }
						else{

							 if (pg_thisConditionPage.getString ("pyOtherOperandRightText").startsWith("\"") ||
									pg_thisConditionPage.getString ("pyOtherOperandRightText").startsWith("'")){
							   // quoted string literal: strip the surrounding quotes

							   rgtOperand = pg_thisConditionPage.getString ("pyOtherOperandRightText");
							   rgtOperand=rgtOperand.trim();
							   if (rgtOperand.indexOf("'") == 0) rgtOperand = rgtOperand.replace('\'', '\"');//replace single quotes with double quotes
							   // For 'abc', the quotes become double quotes and are cut off,
							   // leaving abc, which prints as "abc".
							   rgtOperand = rgtOperand.substring(1, rgtOperand.length()-1);
							   clntconditions.append("\n\t\ttools.appendString(\"\\\"").append(rgtOperand).append("\\\"\");");
							    }
						 else{
							     clntconditions.append("\n\t\ttools.appendString(\"\\\"").append(pg_thisConditionPage.getString ("pyOtherOperandRightText")).append("\\\"\");");
						   }
			       		  }

              clntconditions.append("\n\t\ttools.appendString(\",\\\"\");");
           // Grid mode again defers the result to a $ACTNWHENEXPR$ token; otherwise a comparison
           // call is emitted, as for Associated Property.
           if (bOptimizeGrid){
              clntconditions.append("\n\t\ttools.appendString(\"$ACTNWHENEXPR$\");");
           }
          else{

			       clntconditions.append("\n\t\tif(com.belvarex.generated.pega_uiengine_expressionevaluators.pzCompareValues(");

			       // Re-reads the raw left operand because lftOp now holds emit code; this branch
			       // runs only outside grid mode, so a reference has no token form here.
			       lftOp = pg_thisConditionPage.getString ("pyOtherOperandLeft");

			       if (!isOtherLeftValueLiteral(lftOp)){
				       strArr = lftOp.split("\\.");
					   if (strArr.length > 2 && lftOp.indexOf(".") == 0){
						lftOp = "myStepPage.getProperty(\"" + lftOp + "\").getStringValue()";
				       }
					   else{
					    lftOp = "tools.getProperty(\"" + lftOp + "\").getStringValue()";
		           }
			       }

			       // Uses the same quote stripping as Associated Property, so a quoted literal 'x'
			       // is compared as "x".
			       rgtOperand = pg_thisConditionPage.getString ("pyOtherOperandRightText");
			       rgtOperand = rgtOperand.replace('"',' ');
				   rgtOperand = rgtOperand.replace('\'',' ');
				   rgtOperand=rgtOperand.trim();
			        if (!isOtherRightValueLiteral(rgtOperand)){
				       strArr = rgtOperand.split("\\.");
					   if (strArr.length > 2 && rgtOperand.indexOf(".") == 0){
						rgtOperand = "myStepPage.getProperty(\"" + rgtOperand + "\").getStringValue()";
				       }
					   else{
					 	 rgtOperand = "tools.getProperty(\"" + rgtOperand + "\").getStringValue()";
		           }
			      }
			      else{

				         rgtOperand = "\"" + rgtOperand + "\"";
					  }



			       clntconditions.append(lftOp);
			       clntconditions.append(",\"");
			       clntconditions.append(pg_thisConditionPage.getString ("pyOtherOperandLogic"));
			       clntconditions.append("\",");
			       clntconditions.append(rgtOperand.trim());


			       clntconditions.append(")){\n\t\t\ttools.appendString(\"true\");}else{\n\t\t\ttools.appendString(\"false\");}");
		  }
			clntconditions.append("\n\t\ttools.appendString(\"\\\"]\");");
	 }//Other Property
	 // Closes this condition's entry for every kind, so each pass of the loop leaves the brackets
	 // balanced.
	 clntconditions.append("\n\t\ttools.appendString(\"]\");");

  }

  // Closes the outer array opened with the logic marker.
  clntconditions.append("\n\t\ttools.appendString(\"]\");");

}
// we have the client conditions and the server conditions.
// take the server conditions first.
	if (((serverOnlyConditions.size() > 0) && (strLogic.equalsIgnoreCase("And")))
		||((strLogic.equalsIgnoreCase("Or")) && (clientConditions.size() == 0))
		||((strLogic.equalsIgnoreCase("Or")) && (serverOnlyConditions.size() > 0) && (clientConditions.size() > 0))
		){

	// The joining operator follows the list logic and is used by both non-grid branches below.
	String operator = " || ";
		if (strLogic.equalsIgnoreCase("AND")){
			operator = " && ";
	}
	StringBuffer actualBuff = condBuffer;
	// True for And with both kinds, or when only server conditions exist; the remaining case, Or
	// with both kinds, takes the else branch.
	boolean sendBehavior = (((strLogic.equalsIgnoreCase("And")) && (serverOnlyConditions.size() > 0) && (clientConditions.size() > 0))
		|| (clientConditions.size() == 0));

	// Grid mode emits tokens instead of Java: for an And list with When Rule W and a Required
	// condition, where strRequired is R, the emitted code prints $WHEN$AND$W,R$, and the client
	// code is returned unchanged.
	if (bOptimizeGrid){
		    tools.putParamValue("addedWhenTokens", "true");
 			int size = serverOnlyConditions.size();


			if (strLogic.equalsIgnoreCase("And")){
			assembler.addCode("tools.appendString(\"$WHEN$AND$\");");
			}
			else if (strLogic.equalsIgnoreCase("Or")){
			assembler.addCode("tools.appendString(\"$WHEN$OR$\");");
			}


        for (int i = 0; i < size; i++) {
			strCondition = ((ClipboardPage)serverOnlyConditions.get(i)).getString ("pyCondition");

			if (i>= 1){
			assembler.addCode("tools.appendString(\",\");");
		  }
		  if ("When Rule".equalsIgnoreCase(strCondition)){
			  assembler.addCode("tools.appendString(\""+(((ClipboardPage)serverOnlyConditions.get(i)).getString ("pyWhen")+"\");"));
		   }
		   else if ("Required".equalsIgnoreCase(strCondition)){
		   		assembler.addCode("tools.appendString(\""+(strRequired +"\");"));
		   }
		   else  {//Not Required
		   	 // Not Required puts ! before the value, so R becomes !R in the token text.
		   	 assembler.addCode("tools.appendString(\"!"+"\"+\""+(strRequired +"\");"));
		   }

	}
	assembler.addCode("tools.appendString(\"$\");");
	return clntconditions;
    }

	if (sendBehavior) {
		// This branch emits no closing brace for the if block it opens; the block is left open in
		// the assembler.
		tools.putParamValue("addedScriptlet", "true");

		if ((strLogic.equalsIgnoreCase("Or")) &&
		  (serverOnlyConditions.size() > 0) && (clientConditions.size() > 0)) {
			assembler.addCode("\n\t\tif(!(");
		} else {
			assembler.addCode("\n\t\tif((");
		}
		int size = serverOnlyConditions.size();

		for (int i = 0; i < size; i++) {
			if (i != 0) {
				assembler.addCode(operator);
			}
			strCondition = ((ClipboardPage)serverOnlyConditions.get(i)).getString
			                  ("pyCondition");
			if ("When Rule".equalsIgnoreCase(strCondition)) {
				// Each When Rule becomes a run-time evaluateWhen call on the rule named by pyWhen.
				assembler.addCode("com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,\"");
				assembler.addCode(((ClipboardPage)serverOnlyConditions.get (i)).getString ("pyWhen"));
				assembler.addCode("\",null,false)");

			}
			else if ("Required".equalsIgnoreCase(strCondition)) {
					// strRequired is inserted as Java source, not as a string literal, so its text
					// must be a valid expression in the emitted code.
					assembler.addCode(strRequired);

			}
			else { //Not Required
				assembler.addCode("!" +strRequired);

			}
		}

	assembler.addCode("\n\t\t)){");

	return clntconditions;
	}
	else{
		// Reached only for Or with both kinds: wrapping the server part in if(!( ... )){ means the
		// client code inside runs only when every server condition is false.
		if ((strLogic.equalsIgnoreCase("Or")) &&
		  (serverOnlyConditions.size() > 0) && (clientConditions.size() > 0)) {
			actualBuff.append("\n\t\tif(!(");
		} else {
			actualBuff.append("\n\t\tif((");
		}

		int size = serverOnlyConditions.size();

		for (int i = 0; i < size; i++) {
			if (i != 0) {
				actualBuff.append(operator);
			}

			strCondition = ((ClipboardPage)serverOnlyConditions.get(i)).getString
			                  ("pyCondition");

			if ("When Rule".equalsIgnoreCase(strCondition)) {
				actualBuff.append("com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,\"");
				actualBuff.append(((ClipboardPage)serverOnlyConditions.get (i)).getString ("pyWhen"));
				actualBuff.append("\",null,false)");
			}
			else {
				if ("Required".equalsIgnoreCase(strCondition)) {

					// Required and Not Required are fixed here by comparing strRequired with true,
					// ignoring case; for TRUE, Required adds true and Not Required adds false.
					if ("true".equalsIgnoreCase(strRequired)) {
						actualBuff.append("true");
					} else {
						actualBuff.append("false");
					}
				}
				else { //Not Required
					if (!"true".equalsIgnoreCase(strRequired)) {
						actualBuff.append("true");
					} else {
						actualBuff.append("false");
					}
				}
			}

		}

	actualBuff.append("\n\t\t)){");
	// The client code is placed inside the if block, and the block is closed here, so the returned
	// buffer carries both parts.
	actualBuff.append(clntconditions);

	actualBuff.append("\n\t\t}");

	return actualBuff;
	}

}

else{//return only client conditions

	// Reached when no server conditions exist or the logic is neither And nor Or.
	return clntconditions;

	}
} // end of method pzGenerateCondition08_04_01.

  // ------------------------------------------------------------
  // metadata section
  // ------------------------------------------------------------

  private static final String[] pzMetadataString =
    {
      "pzGenerateCondition", "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATECONDITION--(CLIPBOARDPEFCDC2BD7217D45AF6F510980B90D167 #20190829T145118.669 GMT", "08-04-01",
      "20190829T145118.669 GMT", "Pega-UIEngine", "Final"
    };

  /**
   * Returns the shared array itself, so a caller that writes into it changes what every later call
   * sees.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    // Builds a new pair from the fifth and third metadata entries.
    return new String[]{ pzMetadataString[4], pzMetadataString[2]};
  }

    // Each call site below links pega_rules_string isLiteral through its own linkage cell.
    private static boolean isAssociatedRightOperandLiteral(String literal) {
        // Cell 0 belongs to this call site; the other helpers use cells 2 to 6, and cell 1 holds
        // the bootstrap handle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Bootstraps through linkFunction with the name, the (String)boolean type and two
                // more arguments naming the library function; site rejects a result that is not a
                // CallSite or whose target type differs.
                Object value = Linkage.site(
                    linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "isLiteral",
                    isLiteralType(),
                    "pega_rules_string",
                    "isLiteral--(String)");
                linked = Linkage.keep(0,
                    value,
                    null);
            } catch (LinkageError x) {
                // A linking failure is stored as well, so every later call rethrows the same error
                // without retrying.
                linked = Linkage.keep(0, null, x);
            }
        }
        Throwable t = null;
        try {
            // invokeExact needs the call shape to match (String)boolean exactly, which the boolean
            // cast and the String argument give; a stored error is thrown by get before the call.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(
                literal);
        } catch (Throwable x) {
            t = x;
            // pass rethrows any Throwable as it is, including checked exceptions, without
            // wrapping.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle linkFunctionHandle() {
        // Cell 1 caches the handle to the static linkFunction method that all six helpers share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(
                    IdyLibraryCallLinkageHandler.class,
                    "linkFunction",
                    linkFunctionType());
                linked = Linkage.keep(1,
                    value,
                    null);
            } catch (ReflectiveOperationException x) {
                // Reflective lookup failures are turned into the matching LinkageError, so they
                // are cached and rethrown like any other linkage failure.
                linked = Linkage.keep(1, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linked = Linkage.keep(1, null, x);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkFunctionType() {
        // findStatic requires linkFunction to have exactly this signature; otherwise it fails with
        // NoSuchMethodException.
        return MethodType.methodType(CallSite.class,
            new Class[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                Object[].class});
    }

    private static MethodType isLiteralType() {
        // Every isLiteral call site must have this type; Linkage.site compares the linked target
        // against it.
        return MethodType.methodType(boolean.class,
            new Class[]{String.class});
    }

    private static boolean isAssociatedRightValueLiteral(String literal) {
        // Same lazy pattern as the first helper, on its own cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                Object value = Linkage.site(
                    linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "isLiteral",
                    isLiteralType(),
                    "pega_rules_string",
                    "isLiteral--(String)");
                linked = Linkage.keep(2,
                    value,
                    null);
            } catch (LinkageError x) {
                linked = Linkage.keep(2, null, x);
            }
        }
        Throwable t = null;
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(
                literal);
        } catch (Throwable x) {
            t = x;
            throw Linkage.pass(t);
        }
    }

    private static boolean isOtherLeftOperandLiteral(String literal) {
        // Same lazy pattern, on cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                Object value = Linkage.site(
                    linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "isLiteral",
                    isLiteralType(),
                    "pega_rules_string",
                    "isLiteral--(String)");
                linked = Linkage.keep(3,
                    value,
                    null);
            } catch (LinkageError x) {
                linked = Linkage.keep(3, null, x);
            }
        }
        Throwable t = null;
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(
                literal);
        } catch (Throwable x) {
            t = x;
            throw Linkage.pass(t);
        }
    }

    private static boolean isOtherRightOperandLiteral(String literal) {
        // Same lazy pattern, on cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                Object value = Linkage.site(
                    linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "isLiteral",
                    isLiteralType(),
                    "pega_rules_string",
                    "isLiteral--(String)");
                linked = Linkage.keep(4,
                    value,
                    null);
            } catch (LinkageError x) {
                linked = Linkage.keep(4, null, x);
            }
        }
        Throwable t = null;
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(
                literal);
        } catch (Throwable x) {
            t = x;
            throw Linkage.pass(t);
        }
    }

    private static boolean isOtherLeftValueLiteral(String literal) {
        // Same lazy pattern, on cell 5.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                Object value = Linkage.site(
                    linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "isLiteral",
                    isLiteralType(),
                    "pega_rules_string",
                    "isLiteral--(String)");
                linked = Linkage.keep(5,
                    value,
                    null);
            } catch (LinkageError x) {
                linked = Linkage.keep(5, null, x);
            }
        }
        Throwable t = null;
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(
                literal);
        } catch (Throwable x) {
            t = x;
            throw Linkage.pass(t);
        }
    }

    private static boolean isOtherRightValueLiteral(String literal) {
        // Same lazy pattern, on cell 6.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                Object value = Linkage.site(
                    linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "isLiteral",
                    isLiteralType(),
                    "pega_rules_string",
                    "isLiteral--(String)");
                linked = Linkage.keep(6,
                    value,
                    null);
            } catch (LinkageError x) {
                linked = Linkage.keep(6, null, x);
            }
        }
        Throwable t = null;
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(
                literal);
        } catch (Throwable x) {
            t = x;
            throw Linkage.pass(t);
        }
    }

 // Lazily resolved call sites and handles, one cell each; a linkage failure is kept and rethrown.
 private static final class Linkage {

        /**
         * Seven cells: 0 and 2 to 6 hold the six helpers' call sites, and 1 holds the bootstrap
         * handle; a null cell means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells
                = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps whichever thread stored first; a thread that loses the race
            // returns the winner's entry, so all callers share one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored failure on each access; otherwise returns the linked object.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] must be the expected MethodType; Errors pass through, while other
         * throwables, including the ClassCastException and WrongMethodTypeException raised here,
         * are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().
                        equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error x) {
                throw x;
            } catch (Throwable fault) {
                throw new BootstrapMethodError(fault);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters, the first a Lookup, then passes
         * its result through an identity handle for the class in arguments[2], which casts or
         * unboxes it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().
                        parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).
                        invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error x) {
                throw x;
            } catch (Throwable fault) {
                throw new BootstrapMethodError(fault);
            }
        }

        /**
         * Returns a LinkageError cause as it is; otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) {
                return (LinkageError) x.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(x.
                    getMessage());
            if (x instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(x.getMessage());
            }
            if (x instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(x.getMessage());
            }
            if (x instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(x.getMessage());
            }
            // The new error's cause is the reflective exception's own cause, or the exception
            // itself when it has none.
            linkageError.initCause(x.getCause() == null ? x : x.getCause());
            return linkageError;
        }

        /**
         * The unchecked cast to the inferred T lets checked exceptions escape undeclared; the
         * method never returns normally, and its RuntimeException return type lets callers write
         * throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable x)
                throws T {
            throw (T) x;
        }
    }
}
