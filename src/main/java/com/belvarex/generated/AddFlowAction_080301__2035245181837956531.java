/*
 * Generates, into a first-use assembler, the Java source of a method named AddFlowAction_circumN.
 * When that method runs, it builds an assign-action page from a flow action definition and appends
 * the page to a new assignment's pyAssignActions list. invoke unpacks the argument array and calls
 * AddFlowAction08_03_01, which takes the assembler and the definition page from the context page
 * and calls addCode in order, so the emitted text follows call order. Each definition value passes
 * through one of the escapeSpecialCharsN helpers before it is spliced into the source. Each helper
 * links lazily to a library function through the shared bootstrap handle and keeps its call site
 * in its own slot of the Linkage cell array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AddFlowAction_080301__2035245181837956531 extends pega_processengine_flowactionfua implements Function
{
	/**
	 * Expects aArgs[0] to be a PublicAPI and aArgs[1] a ClipboardPage; any other shape fails with
	 * a cast or index exception. It returns null because the only result is the code added to the
	 * assembler.
	 */
	public Object invoke(Object aArgs[]) throws Exception
	{
        AddFlowAction08_03_01((PublicAPI)aArgs[0],(ClipboardPage)aArgs[1]);
	    return null;
	}

	private static final LogHelper oLog = new LogHelper(pega_processengine_flowactionfua.class);

	// --------------------------------------------------------------------- //
	// Private Rule Code                                                     //
	// --------------------------------------------------------------------- //
	public static final void AddFlowAction08_03_01 (PublicAPI tools, ClipboardPage aAssemblerContext)
	{
		// fua receives all generated text, and its getDefinition page supplies every value inlined
		// below.
		FirstUseAssembler fua = (FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");
		JavaGeneratorExtended generator = (JavaGeneratorExtended) aAssemblerContext.getObject(".pyAssembler");
		ClipboardPage pyAssemblerContext = aAssemblerContext.getPage("pyAssemblerContext");
 		// The count becomes a name suffix: with a count of 2 the code emits AddFlowAction_circum2,
 		// which calls CheckPrivileges_circum2 and CheckWhens_circum2, so those methods must be
 		// emitted with the same count.
 		int aCircumstanceCount = aAssemblerContext.getProperty("pyParamCircumstanceCount").toInteger();
		boolean aCircumstanceEdited = fua.isEditing();

		ClipboardPage pgFlowAction = fua.getDefinition();
			// The emitted body uses tools, so the class that receives this source must have tools
			// in scope.
			fua.addCode("\tprivate boolean AddFlowAction_circum" + aCircumstanceCount + "(String strActionType, ClipboardPage newAssignPage, boolean isSelectedAction, boolean displaySeparatorAbove)\n");
			fua.addCode("\t{\n");
			fua.addCode("\t\tString strActionName = \"" + pgFlowAction.getString(".pyActionName") + "\";\n");
			fua.addCode("\t\t\n");
			// This test runs at generation time: the bulk-processing guard is emitted only when
			// the definition's pyDisqualifyAction is true, and otherwise no check appears in the
			// output.
			if (pgFlowAction.getProperty(".pyDisqualifyAction").toBoolean()){
				fua.addCode("\t\t// This flow action is disqualified from bulk processing\n");
				fua.addCode("\t\tif (tools.getParamValue(\"PopulateForBulk\").equals(\"true\"))\n");
				fua.addCode("\t\t\treturn false;\n");
				fua.addCode("\t\t\n");
			}
			// isSystemFlow is set before the privilege and when checks run, so those checks can
			// read it; a null assign page yields "false".
			fua.addCode("\t\tif (newAssignPage != null)\n");
			fua.addCode("\t\ttools.putParamValue(\"isSystemFlow\",newAssignPage.getString(\"pxSystemFlow\"));\n");
			fua.addCode("\t\telse tools.putParamValue(\"isSystemFlow\",\"false\");\n");
			// Privileges are checked before whens, and a failure in either makes the emitted
			// method return false with nothing added to any list.
			fua.addCode("\t\tif (CheckPrivileges_circum" + aCircumstanceCount + "() == false)\n");
			fua.addCode("\t\t\treturn false;\n");
			fua.addCode("\t\tif (CheckWhens_circum" + aCircumstanceCount + "() == false)\n");
			fua.addCode("\t\t\treturn false;\n");
			fua.addCode("\t\t\n");
			// The null-page exit comes after the checks, so the checks still run and still see
			// isSystemFlow even when no page exists.
			fua.addCode("\t\tif (newAssignPage == null)\n");
			fua.addCode("\t\t\treturn false;\n");
			// get the pyAssignActions list and add the separator above the action when requested
			fua.addCode("\t\tClipboardProperty pyAssignActions = newAssignPage.getProperty(\".pyAssignActions\");\n");
			fua.addCode("\t\t\n");
			// The separator is added before the action page is appended, which puts it above the
			// action in the list.
			fua.addCode("\t\tif (displaySeparatorAbove)\n");
			fua.addCode("\t\t{\n");
			fua.addCode("\t\t\t// first add the divider ----\n");
			fua.addCode("\t\t\tAddActionSeparator(pyAssignActions);\n");
			fua.addCode("\t\t}\n");
			fua.addCode("\t\t\n");
			// create the assign action page and fill it from the flow action rule
			fua.addCode("\t\tClipboardPage AssignActionPage = tools.createPage(\"Embed-Pega-AssignAction\", \"\");\n");
			fua.addCode("\t\t\n");
			// Only the exact parameter value "true" sets pyUsesWhenSecurity to true; any other
			// value, including empty, sets it to false.
			fua.addCode("\t\tif (tools.getParamValue(\"bUsesWhenSecurity\").equals(\"true\"))\n");
			fua.addCode("\t\t\tAssignActionPage.getProperty(\"pyUsesWhenSecurity\").setValue(true);\n");
			fua.addCode("\t\telse\n");
			fua.addCode("\t\t\tAssignActionPage.getProperty(\"pyUsesWhenSecurity\").setValue(false);\n");
			fua.addCode("\t\t\n");
			fua.addCode("\t\t// check the help properties and set the action help present property\n");
			
			// The helper's result is spliced in with no surrounding quotes, so the library result
			// must itself be a complete Java string literal for the emitted line to compile.
			String strActionInstructions= pgFlowAction.getString(".pyActionInstructions");
		    // Escape characters like quote,double quote and any other special character like newline in the help text so that code line does not go wrong

			strActionInstructions=escapeSpecialChars0(strActionInstructions);
		 
			fua.addCode("\t\tString strActionInstructions = " + strActionInstructions + ";\n");
			
			
				String strActionHelpStream= pgFlowAction.getString(".pyHelpStream");
			    // Escape characters like quote,double quote and any other special character like newline in the help text so that code line does not go wrong

				strActionHelpStream=escapeSpecialChars1(strActionHelpStream);
			 
			// The help stream goes through the same escaping before it is inlined as the value of
			// strActionHelpStream.
			fua.addCode("\t\tString strActionHelpStream = " + strActionHelpStream + ";\n");
			
			// Both strings are constants fixed at generation time, yet the emitted code tests
			// their lengths at run time: if either is non-empty the flag is "true".
			fua.addCode("\t\tif (strActionInstructions.length() > 0 || strActionHelpStream.length() > 0)\n");
			fua.addCode("\t\t\tAssignActionPage.putString(\".pyActionHelpPresent\", \"true\");\n");
			fua.addCode("\t\telse\n");
			fua.addCode("\t\t\tAssignActionPage.putString(\".pyActionHelpPresent\", \"false\");\n");
			fua.addCode("\t\t\n");
			fua.addCode("\t\t// read the properties from the Rule-Obj-FlowAction into the assignment\n");
		

			
	// pyHTMLReference from the definition is stored under a different name, pyActionHTML, on the
	// assign action page.
	String strDataPageReference= pgFlowAction.getString(".pyHTMLReference");
	// Escape characters like quote,double quote and any other special character like newline so that code line does not go wrong

	strDataPageReference=escapeSpecialChars2(strDataPageReference);

			fua.addCode("\t\tAssignActionPage.putString(\".pyActionHTML\", " + strDataPageReference + ");\n");
			fua.addCode("\t\tAssignActionPage.putString(\".pyActionInstructions\", strActionInstructions);\n");
			
			
			
			// The caption is escaped and inlined directly into the putString call instead of
			// through a local variable.
			String strActionInstructionsCaption= pgFlowAction.getString(".pyActionInstructionsCaption");
			// Escape characters like quote,double quote and any other special character like newline  in the help text so that code line does not go wrong

			strActionInstructionsCaption=escapeSpecialChars3(strActionInstructionsCaption);


			fua.addCode("\t\tAssignActionPage.putString(\".pyActionInstructionsCaption\", " + strActionInstructionsCaption + ");\n");
		

			
			// The label is localized at run time under the key pyCaption, and the localized text
			// becomes pyActionLabel.
			String pyLabel= pgFlowAction.getString(".pyLabel");
			// Escape characters like quote,double quote and any other special character like newline so that code line does not go wrong

			pyLabel=escapeSpecialChars4(pyLabel);

			fua.addCode("\t\tString strActionLabel = tools.getLocalizedTextForString(\"pyCaption\", " + pyLabel + ");\n");
			fua.addCode("\t\tAssignActionPage.putString(\".pyActionLabel\", strActionLabel);\n");
			
			
			// The same pyLabel is read and escaped a second time through a separate helper and
			// cell, and the unlocalized literal is stored as .pyLabel.
			String pyLabel2= pgFlowAction.getString(".pyLabel");
			pyLabel2=escapeSpecialChars5(pyLabel2);

			fua.addCode("\t\tAssignActionPage.putString(\".pyLabel\", " + pyLabel2 + ");\n");
			fua.addCode("\t\tAssignActionPage.putString(\".pyActionName\", strActionName);\n");
		

			

			// The definition's pyNextAssignment is written to pyActionNextAssignment on the page.
			String strNextAssignment= pgFlowAction.getString(".pyNextAssignment");
			// Escape characters like quote,double quote and any other special character like newline so that code line does not go wrong

			strNextAssignment=escapeSpecialChars6(strNextAssignment);

			fua.addCode("\t\tAssignActionPage.putString(\".pyActionNextAssignment\", " + strNextAssignment + ");\n");
			// strActionType comes from the emitted method's parameter, not from the definition, so
			// one generated method serves any action type the caller passes.
			fua.addCode("\t\tAssignActionPage.putString(\".pyActionType\", strActionType);\n");
			

		String strHelpType= pgFlowAction.getString(".pyHelpType");
		// Escape characters like quote,double quote and any other special character like newline so that code line does not go wrong

		strHelpType=escapeSpecialChars7(strHelpType);

			fua.addCode("\t\tAssignActionPage.putString(\".pyHelpType\", " + strHelpType + ");\n");
		

		// The section reference is copied unchanged in name from the definition to the assign
		// action page.
		String strSectionReference= pgFlowAction.getString(".pySectionReference");
		// Escape characters like quote,double quote and any other special character like newline so that code line does not go wrong

		strSectionReference=escapeSpecialChars8(strSectionReference);

			fua.addCode("\t\tAssignActionPage.putString(\".pySectionReference\", " + strSectionReference + ");\n");
		
			// The current and old stream types are copied to the page as two separate escaped
			// literals.
			String pyStreamType= pgFlowAction.getString(".pyStreamType");
			// Escape characters like quote,double quote and any other special character like newline so that code line does not go wrong

			pyStreamType=escapeSpecialChars9(pyStreamType);


			fua.addCode("\t\tAssignActionPage.putString(\".pyStreamType\", " + pyStreamType + ");\n");
			
		
			String pyOldStreamType= pgFlowAction.getString(".pyOldStreamType");
			
			// Escape characters like quote,double quote and any other special character like newline so that code line does not go wrong

			pyOldStreamType=escapeSpecialChars10(pyOldStreamType);


			fua.addCode("\t\tAssignActionPage.putString(\".pyOldStreamType\", " + pyOldStreamType + ");\n");
			
		
			String pyJSRCompliant= pgFlowAction.getString(".pyJSRCompliant");
			// Escape characters like quote,double quote and any other special character like newline so that code line does not go wrong

			pyJSRCompliant=escapeSpecialChars11(pyJSRCompliant);


			fua.addCode("\t\tAssignActionPage.putString(\".pyJSRCompliant\", " + pyJSRCompliant + ");\n");
		
			// The string form of pyDisqualifyAction is copied to the page here, apart from the
			// boolean read at generation time that decides the bulk guard.
			String pyDisqualifyAction= pgFlowAction.getString(".pyDisqualifyAction");
			// Escape characters like quote,double quote and any other special character like newline so that code line does not go wrong

			pyDisqualifyAction=escapeSpecialChars12(pyDisqualifyAction);



			fua.addCode("\t\tAssignActionPage.putString(\".pyDisqualifyAction\", " + pyDisqualifyAction + ");\n");
			
			
			fua.addCode("\t\t\n");
			fua.addCode("\t\t// Now add the AssignActionPage to the pyAssignActions list\n");
			// The page is appended only after every property is set. The size is read after the
			// add, so it counts the new page: a list holding two entries before the add passes 3.
			fua.addCode("\t\tpyAssignActions.add(AssignActionPage);\n");
			fua.addCode("\t\t\n");
			fua.addCode("\t\tif (isSelectedAction) {\n");
			fua.addCode("\t\t\tpega_processengine_flowutilities.pxSetDefaultFlowAction(newAssignPage, pyAssignActions.size(), AssignActionPage);\n");
			fua.addCode("\t\t}\n");
			// true is returned only on the path where a page was appended.
			fua.addCode("\t\treturn true;\n");
			fua.addCode("\t}\n");
			fua.addCode("\n");
		}

	// --------------------------------------------------------------------- //
	// MetaData String                                                       //
	// --------------------------------------------------------------------- //
	private static final String[] pzMetadataString = new String[] {
		"AddFlowAction",
		"RULE-UTILITY-FUNCTION FLOWACTIONFUA ADDFLOWACTION #20190110T114456.482 GMT",
		"08-03-01",
		"20190110T114456.482 GMT",
		"Pega-ProcessEngine",
		"Final"
	};
   /**
    * Returns the static array itself, not a copy, so a change by a caller is seen by every later
    * call, including getRuleSetForUnqualifiedVersion.
    */
   public final String[] pzGetMetaData()
	   {
		  return pzMetadataString;
	   }

		// --------------------------------------------------------------------- //
		// Versions -- ruleset and version of this rule                          //
	    // --------------------------------------------------------------------- //

	public static String[] getRuleSetForUnqualifiedVersion()
		{
		   // Builds a new two-element array from metadata entries 4 and 2, ruleset name first and
		   // version second.
		   return new String[] {pzMetadataString[4],pzMetadataString[2]};
		}


 /**
  * Uses cell 0. On first use it links the call site and keeps it; if linking throws a LinkageError
  * it keeps that error instead, so every later call rethrows the same error without linking again.
  */
 private static String escapeSpecialChars0(String val) {
 Linkage linked = Linkage.cells.get(0);
 if (linked == null) {
  try {
   // site calls the bootstrap with the lookup, function name, expected type and two descriptor
   // strings, and accepts the result only if its target type equals stringToStringType.
   linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
  }
  catch (LinkageError lErr) {
   linked = Linkage.keep(0, null, lErr);
  }
 }
 try {
  // invokeExact needs the target type to be exactly (String)String; site checked this at link
  // time, and the String cast and argument match it.
  return (String) ((CallSite) linked.get()).getTarget().invokeExact(val);
 }
 catch (Throwable $p) {
  // pass rethrows the throwable unchanged, checked or not; the throw keyword is only there to
  // satisfy the compiler, because pass never returns.
  throw Linkage.pass($p);
 }
}
/**
 * Cell 1 holds the bootstrap handle, shared by all thirteen helpers, so linkFunction is looked up
 * at most once per successful store.
 */
private static MethodHandle bootstrapHandle() {
 Linkage linked = Linkage.cells.get(1);
 if (linked == null) {
  try {
   linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
  }
  catch (ReflectiveOperationException $p) {
   // A ReflectiveOperationException is converted to a LinkageError so it fits the cell; each later
   // call then rethrows that error from get.
   linked = Linkage.keep(1, null, Linkage.failure($p));
  }
  catch (LinkageError $p) {
   linked = Linkage.keep(1, null, $p);
  }
 }
 // get returns the handle, or throws the stored error if the lookup failed.
 return (MethodHandle) linked.get();
}

private static MethodType linkFunctionType() {
 // Must match linkFunction's signature exactly for findStatic to succeed: it returns CallSite and
 // takes Lookup, String, MethodType and Object[].
 return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
}

private static MethodType stringToStringType() {
 // The one type every helper links to, taking one String and returning one String; site compares
 // call site targets against it.
 return MethodType.methodType(String.class, String.class);
}


 /**
  * The same pattern as escapeSpecialChars0 with cell 2. Each helper has its own cell, so the same
  * library function may be linked once per helper.
  */
 private static String escapeSpecialChars1(String val) {
 Linkage linked = Linkage.cells.get(2);
 if (linked == null) {
  try {
   linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
  }
  catch (LinkageError lErr) {
   linked = Linkage.keep(2, null, lErr);
  }
 }
 try {
  return (String) ((CallSite) linked.get()).getTarget().invokeExact(val);
 }
 catch (Throwable $p) {
  throw Linkage.pass($p);
 }
}
 /**
  * Cell 3, used for the HTML reference.
  */
 private static String escapeSpecialChars2(String val) {
 Linkage linked = Linkage.cells.get(3);
 if (linked == null) {
  try {
   linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
  }
  catch (LinkageError lErr) {
   linked = Linkage.keep(3, null, lErr);
  }
 }
 try {
  return (String) ((CallSite) linked.get()).getTarget().invokeExact(val);
 }
 catch (Throwable $p) {
  throw Linkage.pass($p);
 }
}
 /**
  * Cell 4, used for the instructions caption.
  */
 private static String escapeSpecialChars3(String val) {
 Linkage linked = Linkage.cells.get(4);
 if (linked == null) {
  try {
   linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
  }
  catch (LinkageError lErr) {
   linked = Linkage.keep(4, null, lErr);
  }
 }
 try {
  return (String) ((CallSite) linked.get()).getTarget().invokeExact(val);
 }
 catch (Throwable $p) {
  throw Linkage.pass($p);
 }
}
 /**
  * Cells 5 and 6 serve the two separate escapes of pyLabel.
  */
 private static String escapeSpecialChars4(String val) {
 Linkage linked = Linkage.cells.get(5);
 if (linked == null) {
  try {
   linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
  }
  catch (LinkageError lErr) {
   linked = Linkage.keep(5, null, lErr);
  }
 }
 try {
  return (String) ((CallSite) linked.get()).getTarget().invokeExact(val);
 }
 catch (Throwable $p) {
  throw Linkage.pass($p);
 }
}
 private static String escapeSpecialChars5(String val) {
 Linkage linked = Linkage.cells.get(6);
 if (linked == null) {
  try {
   linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
  }
  catch (LinkageError lErr) {
   linked = Linkage.keep(6, null, lErr);
  }
 }
 try {
  return (String) ((CallSite) linked.get()).getTarget().invokeExact(val);
 }
 catch (Throwable $p) {
  throw Linkage.pass($p);
 }
}
 /**
  * Cell 7, used for the next assignment value.
  */
 private static String escapeSpecialChars6(String val) {
 Linkage linked = Linkage.cells.get(7);
 if (linked == null) {
  try {
   linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
  }
  catch (LinkageError lErr) {
   linked = Linkage.keep(7, null, lErr);
  }
 }
 try {
  return (String) ((CallSite) linked.get()).getTarget().invokeExact(val);
 }
 catch (Throwable $p) {
  throw Linkage.pass($p);
 }
}
 /**
  * Cells 8 to 10 serve the help type, section reference and stream type.
  */
 private static String escapeSpecialChars7(String val) {
 Linkage linked = Linkage.cells.get(8);
 if (linked == null) {
  try {
   linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
  }
  catch (LinkageError lErr) {
   linked = Linkage.keep(8, null, lErr);
  }
 }
 try {
  return (String) ((CallSite) linked.get()).getTarget().invokeExact(val);
 }
 catch (Throwable $p) {
  throw Linkage.pass($p);
 }
}
 private static String escapeSpecialChars8(String val) {
 Linkage linked = Linkage.cells.get(9);
 if (linked == null) {
  try {
   linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
  }
  catch (LinkageError lErr) {
   linked = Linkage.keep(9, null, lErr);
  }
 }
 try {
  return (String) ((CallSite) linked.get()).getTarget().invokeExact(val);
 }
 catch (Throwable $p) {
  throw Linkage.pass($p);
 }
}
 private static String escapeSpecialChars9(String val) {
 Linkage linked = Linkage.cells.get(10);
 if (linked == null) {
  try {
   linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
  }
  catch (LinkageError lErr) {
   linked = Linkage.keep(10, null, lErr);
  }
 }
 try {
  return (String) ((CallSite) linked.get()).getTarget().invokeExact(val);
 }
 catch (Throwable $p) {
  throw Linkage.pass($p);
 }
}
 /**
  * Cells 11 and 12 serve the old stream type and pyJSRCompliant.
  */
 private static String escapeSpecialChars10(String val) {
 Linkage linked = Linkage.cells.get(11);
 if (linked == null) {
  try {
   linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
  }
  catch (LinkageError lErr) {
   linked = Linkage.keep(11, null, lErr);
  }
 }
 try {
  return (String) ((CallSite) linked.get()).getTarget().invokeExact(val);
 }
 catch (Throwable $p) {
  throw Linkage.pass($p);
 }
}
 private static String escapeSpecialChars11(String val) {
 Linkage linked = Linkage.cells.get(12);
 if (linked == null) {
  try {
   linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
  }
  catch (LinkageError lErr) {
   linked = Linkage.keep(12, null, lErr);
  }
 }
 try {
  return (String) ((CallSite) linked.get()).getTarget().invokeExact(val);
 }
 catch (Throwable $p) {
  throw Linkage.pass($p);
 }
}
 /**
  * Cell 13 is the last index of the 14-cell array, so another helper would need a larger array.
  */
 private static String escapeSpecialChars12(String val) {
 Linkage linked = Linkage.cells.get(13);
 if (linked == null) {
  try {
   linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
  }
  catch (LinkageError lErr) {
   linked = Linkage.keep(13, null, lErr);
  }
 }
 try {
  return (String) ((CallSite) linked.get()).getTarget().invokeExact(val);
 }
 catch (Throwable $p) {
  throw Linkage.pass($p);
 }
}

// Lazily linked library call sites; each cell keeps either the linked value or the linkage error
private static final class Linkage {
 /**
  * Index 1 holds the bootstrap handle, and indexes 0 and 2 to 13 hold the thirteen helper call
  * sites; a null cell means not yet linked.
  */
 static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);

final Object value;
final LinkageError error;
Linkage(Object value, LinkageError error) {
 this.value = value;
this.error = error;
}

/**
 * compareAndSet installs the entry only into an empty cell. When two threads link at once, the
 * first store wins, both return the stored entry, and the loser's value or error is discarded.
 */
static Linkage keep(int i,Object v,LinkageError lErr) {
 cells.compareAndSet(i, null, new Linkage(v, lErr));
 return cells.get(i);
}

/**
 * A stored error is thrown again on every call, so a failed link keeps failing the same way.
 */
Object get() {
 if (this.error != null) {
 throw this.error;
}
return this.value;
}

/**
 * Errors pass through unchanged, and every other throwable is wrapped in a BootstrapMethodError,
 * which is a LinkageError. This includes the ClassCastException for a non-CallSite result and the
 * WrongMethodTypeException for a type mismatch, so the helpers' LinkageError catch sees every
 * failure.
 */
static Object site(MethodHandle v, Object ... args) {
 try {
 Object o = v.invokeWithArguments(args);
if (!(o instanceof CallSite)) {
 throw new ClassCastException();
}
if (!((CallSite) o).getTarget().type().equals(args[2])) {
 throw new WrongMethodTypeException();
}
return o;
}
catch (Error $p) {
throw $p;
}
catch (Throwable $p) {
throw new BootstrapMethodError($p);
}
}

static Object constant(MethodHandle v, Object ... args) {
 try {
 if ((v.type().parameterCount() < 2)||(v.type().parameterType(0) != MethodHandles.Lookup.class)) {
 throw new BootstrapMethodError();
}
return MethodHandles.identity((Class<?>) args[2]).invoke(v.invokeWithArguments(args));
}
catch (Error $p) {
throw $p;
}
catch (Throwable $p) {
throw new BootstrapMethodError($p);
}
}

/**
 * A LinkageError cause is returned as is. Otherwise the exception maps to IllegalAccessError,
 * NoSuchMethodError or NoSuchFieldError by type, defaulting to IncompatibleClassChangeError. The
 * new error's cause is the original cause, or the exception itself if there is none.
 */
static LinkageError failure(ReflectiveOperationException e) {
 if (e.getCause() instanceof LinkageError) {
 return (LinkageError) e.getCause();
}
LinkageError lErr = new IncompatibleClassChangeError(e.getMessage());
if (e instanceof IllegalAccessException) {
 lErr = new IllegalAccessError(e.getMessage());
}
if (e instanceof NoSuchMethodException) {
 lErr = new NoSuchMethodError(e.getMessage());
}
if (e instanceof NoSuchFieldException) {
 lErr = new NoSuchFieldError(e.getMessage());
}
lErr.initCause((e.getCause() != null)? e.getCause() :e);
return lErr;
}

/**
 * The cast to T is unchecked and erased, so the original throwable is thrown without wrapping and
 * the method never returns normally.
 */
@SuppressWarnings("unchecked")
static  <T extends Throwable>RuntimeException pass(Throwable $p) throws T
 {
 throw (T) $p;
}
}
}
