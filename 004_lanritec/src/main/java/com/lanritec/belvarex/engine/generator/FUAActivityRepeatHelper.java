/*
 * Emits Java source text, through the FirstUseAssembler's addCode chain, that calls one activity
 * step. The step may run inside a repeat: a counted loop, a loop over every clipboard page, a loop
 * over the entries of an embedded page list or group, or a loop over the properties of a value
 * list or group. appendJavaToCallStep is the entry point; when a repeat is defined it calls
 * appendJavaForRepeat, which opens the loop through doForEachPage and doForEachEmbedded, and then
 * appendJavaToCallStep emits the step call and closes the braces the chosen repeat type opened.
 * The emitted code reads and writes variables it never declares, such as status, nextBlock,
 * forEachCounter, forEachSkipClass, myPageList, pageRef, thisStepPage and nextProperty. Problems
 * found while generating are attached as messages to the step's clipboard properties, and some
 * also emit a runtime throw into the generated code.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FUAActivityRepeatHelper {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: FUAActivityRepeatHelper.java,v 1.71 2007/03/20 22:21:46 devuser Exp $");
	private static LogHelper oLog = new LogHelper(FUAActivityRepeatHelper.class);

	/**
	 * method to append the Java to call a step
	 *
	 * @param aContext
	 *            ActivityAssemblerContext
	 */
	public static void appendJavaToCallStep(ActivityAssemblerContext aContext,
			String aCircumSuffix) {
		// Emits, in order: an outer nextBlock guard and the loop header when a repeat exists, then
		// a status/nextBlock guard, the stack-frame push, the step call (one per valid class for
		// page and embedded repeats), the pop in a finally, and the closing braces for the repeat.
		// The step context must be filled in before the call; a commented-out step emits nothing.
		FirstUseAssembler theFUA = aContext.mFUA;
		ActivityAssemblerStepContext stepCtx = aContext.mCurrentStepContext;
		if (stepCtx.mIsCommentedOut)
			return;
		String mStepMethod = stepCtx.mStepMethodName;
		int mStepNum = aContext.mStepNum;
		// Built from the step number and the circumstance suffix; it names both the step method
		// that is called and the stack frame variable, so steps that differ only in circumstance
		// get distinct names.
		String stepSuffix = StringUtils.concat(0, String.valueOf(mStepNum),
				aCircumSuffix);
		String blockName = stepCtx.mStepBlockName;
		theFUA.addCode("\n// Code to call step ").append(stepSuffix).append(
				"\n");
		// status starts true so the guard below can run the step; the step call then assigns its
		// result to status.
		theFUA.addCode("status = true;\n");
		ClipboardPage repeatNode = stepCtx.mRepeatDefinition;
		boolean bResetNextBlock = false;
		String repeatBlockType = stepCtx.mRepeatTypeName;

		 // A non-null repeat type name is the only test for a repeat; repeatNode is read only on
		 // the repeat paths.
		 boolean repeatDefExists = repeatBlockType != null;		

		// First handle repeats (if any) around the step

		if (repeatDefExists) {
			// Only perform the loop if either no block name is specified on
			// this
			// step, or, if the specified block name matches the parameter block
			// name
			if (!blockName.equals("") && blockName != null ) {
				// The outer guard lets the repeat start when no block is being sought or when
				// nextBlock names this step's block; its brace stays open until the last closing
				// line of this method.
				theFUA.addCode("if ((nextBlock.equals(\"\") || nextBlock.equals(")
						.append(StringUtils.quote(blockName)).append(")))");
				theFUA.addCode(" {\n");
				// Once the named block is reached, nextBlock is cleared so the steps after it pass
				// their own empty-nextBlock tests.
				bResetNextBlock = true;
			} else { // i.e. block does not exist on the step
				theFUA.addCode("if(nextBlock.equals(\"\")) { \n");
			}
			if (bResetNextBlock)
				theFUA.addCode("nextBlock = \"\";\n");
			// Opens the loop, plus an if (pageRef != null) block for embedded, list and group
			// repeats; the matching closers are emitted near the end of this method by repeat
			// type, so the two places must stay in step.
			appendJavaForRepeat(aContext);
		}

		// Inside a loop the status test stops calling the step once an iteration has failed;
		// without a repeat only the block test is applied.
		if (repeatDefExists)
			theFUA.addCode("if (status == true && ");
		else
			theFUA.addCode("if (");
		// Reset so the inner guard decides its own nextBlock clearing independently of the outer
		// one.
		bResetNextBlock = false;
		if (!blockName.equals("") && blockName != null) { 
			theFUA
					.addCode("(nextBlock.equals(\"\") || nextBlock.equals(")
					.append(StringUtils.quote(blockName)).append("))");
			bResetNextBlock = true;
		} else
			theFUA.addCode("nextBlock.equals(\"\")");
		theFUA.addCode(") {\n");
		if (bResetNextBlock)
			theFUA.addCode("nextBlock = \"\";\n");

		// The entire instructions below are executed if the repeat block test
		// above passes

		theFUA.addCode("methodStatusUpdated = false;\n");
		// methodStatusUpdated stays false while the step runs; the finally block below sets it
		// back to true.
		theFUA.addCode("pz_CurrentStepNum = ").append(aContext.mStepNum).append(
				";\n");
		theFUA.addCode("oLog.debug(\"Running step ").append(stepSuffix).append(
				"\");\n");
		/*
		 * Calculate lazy step setup items. For a propertylist (or
		 * propertygroup) repeat the step page is assumed to be wanted, since
		 * the step definition cannot tell here whether the step uses a
		 * 'this page' reference.
		 */
		boolean newStepPage = false;
		// newStepPage decides whether the emitted pushStackFrame call is given thisStepPage; page
		// and embedded repeats assign thisStepPage on each iteration in doForEachEmbedded.
		if (repeatDefExists && // repeat step (page or embedded)
				(repeatBlockType == "embedded" || repeatBlockType == "page")) {
			newStepPage = true; // always define a new step page for (pages or
								// embedded pages)
		} else {
			String stepPage = stepCtx.mStepPageName;
			// A step page other than empty or primary (any case) needs a reference; repeat,
			// propertylist and propertygroup loops already assign thisStepPage in their own setup
			// code, so for them only the flag is set here.
			if ((stepPage.length() > 0) && !stepPage.equalsIgnoreCase("primary")) {
				 if (!repeatDefExists || (repeatBlockType != "propertylist" &&
				 repeatBlockType != "propertygroup" &&
				 repeatBlockType != "repeat")) {
					theFUA.addCode("ClipboardPage  myStepPage = tools.getStepPage();\n");
					// The last argument is true for every method except property-set.
					boolean mustHaveStepPage = stepCtx.mStepMethodNameLC.equals("property-set");
					ActivityUtilityMethods.generateStepPageReference(aContext,
							"thisStepPage", !mustHaveStepPage);
				 }		
				newStepPage = true;
			}
		}
		// Establish stack frame and push
		String frameName = StringUtils.concat(0, "pz_StackFrame", stepSuffix);
		// With stepSuffix 3, handle H and circumstance count 0 this emits PRStackFrame
		// pz_StackFrame3 = ...pushStackFrame("H Step: 3 Circum: 0", null, thisStepPage, false,
		// false); the thisStepPage argument appears only when newStepPage is set.
		theFUA.addCode("PRStackFrame ").append(frameName).append(
				" = pega.pushStackFrame(\"").append(aContext.mInsHandle)
				.append(" Step: ").append(mStepNum).append(" Circum: ").append(
						aContext.mCircumstanceCount).append("\", null");
		if (newStepPage)
			theFUA.addCode(", thisStepPage");
		theFUA.addCode(", false, false);\n");
		// The following try/finally is necessary to pop the stack frame
		theFUA.addCode("try {\n");

		// Now handle iterators (if any) for page and embedded repeats
		if (repeatDefExists && // repeat step (page or embedded)
				(repeatBlockType == "embedded" || repeatBlockType == "page")) {

			// Valid classes decide which step variant runs for each page; the list keeps only
			// non-empty pyForEachClass values.
			ClipboardProperty validClassesNode = repeatNode
					.getProperty("pyForEachValidClasses");
			List validClassesList = getValidClassesList(validClassesNode);

			int classListSize = validClassesList.size();

			if (classListSize > 0) {

				// If any listed class does not exist, no per-class calls are generated and the
				// emitted block throws an unresolved assembly error at run time instead.
				boolean continueGeneration = FUAActivityHelper
						.allListedClassesExist(theFUA, validClassesList,
								validClassesNode);

				if (continueGeneration) {
					// Emits an if / else if chain with one branch per class in list order, each
					// calling the variant named by getStepSuffixForValidClass; classes A-X and B@Y
					// with suffix 3 call step3_A_X and step3_B_Y. thisPageClass was set by
					// doForEachEmbedded from the same class list.
					for (int i = 0; i < classListSize; i++) {
						String validClass = (String) validClassesList.get(i);
						String newStepSuffix = getStepSuffixForValidClass(
								stepSuffix, validClass);

						if (i > 0)
							theFUA.addCode("else ");
						// With exactly one class no test is emitted, since doForEachEmbedded has
						// already restricted pages to that class or its descendants.
						if (classListSize != 1) {
							theFUA.addCode("if (");
							theFUA.addCode(" \"").append(validClass).append(
									"\".equals(thisPageClass)\n");
							theFUA.addCode("||").append(
									" pzDictionary.getClassInfo(\"").append(
									validClass).append(
									"\").isAncestorOf(thisPageClass)\n");
							theFUA.addCode(") {\n");
						}

						addCodeToCallStep(aContext, newStepSuffix,
								repeatBlockType, mStepMethod);

						// Only the last branch's brace is followed by a newline, so each following
						// else starts on the same line as the previous closing brace.
						if (classListSize != 1)
							theFUA
									.addCode((i == validClassesList.size() - 1)
											? "}\n"
											: "}");
					}
				} else {
					// failed on at least one rule class
					theFUA
							.addCode("{\n/*\n")
							.append("Invalid class specified in Valid Classes")
							.append("\n*/\n").append(
									"com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"")
							.append("Invalid class specified in Valid Classes")
							.append("\");\n").append("}\n");

				}
			} else {
				// if no specific pages are listed, we should fall back to default behavior
				addCodeToCallStep(aContext, stepSuffix, repeatBlockType,	mStepMethod);
			}
		} else {
			// Non-repeat steps and counted, propertylist and propertygroup repeats call the step
			// method under the unmodified suffix.
			addCodeToCallStep(aContext, stepSuffix, repeatBlockType,
					mStepMethod);
		}

		// pop stack frame
		theFUA
				.addCode("} finally {\n").append("pega.popStackFrame(").append(
						frameName).append(", false);\n").append(
						"methodStatusUpdated = true;\n");
		// The finally pops the frame pushed above and restores methodStatusUpdated even if the
		// step call throws, so an exception does not leave its frame on the stack.
		theFUA.addCode("}\n"); // end of finally

		// Closes the status/nextBlock guard opened just before the stack-frame push.
		theFUA.addCode("} // end of if(status = true and/or nextBlock\n");
		// The else attaches to that guard, so inside the loop it runs for each pass where the step
		// was skipped, counting skips in forEachSkipClass and publishing the count as the
		// pyForEachSkipClass parameter.
		if (repeatBlockType != null) { // enclose the else, with all the repeat
										// code, within the if nextBlock logic
			theFUA.addCode("else{\n");
			theFUA.addCode("forEachSkipClass = forEachSkipClass + 1;\n");
			theFUA.addCode("tools.putParamValue(\"pyForEachSkipClass\", "
					+ "Integer.toString(forEachSkipClass));\n");
			theFUA.addCode("}\n"); // the else of not nextBlock
			// Closers must match what appendJavaForRepeat opened: repeat opens one brace (for),
			// page two (while, class check), embedded three (pageRef check, while, class check),
			// propertylist and propertygroup two (pageRef check, while).
			if (repeatBlockType.equalsIgnoreCase("repeat"))
				theFUA.addCode("}//close the for loop\n");
			else if (repeatBlockType.equalsIgnoreCase("page"))
				theFUA.addCode(
						"} // close the if statement for valid class check\n")
						.append("} // close the for loop for For Each Page\n");
			else if (repeatBlockType.equalsIgnoreCase("embedded"))
				theFUA
						.addCode(
								"} // close the if statement for valid class check\n")
						.append(
								"} // close the for loop for For Each Embedded Page\n")
						.append(
								"} // close the if statement for pageRef not null\n");
			else if (repeatBlockType.equalsIgnoreCase("propertylist")
					|| repeatBlockType.equalsIgnoreCase("propertygroup")) {
				theFUA
						.addCode(
								"} // close the for loop for For Each PropertyList/Group\n")
						.append(
								"} // close the if statement for pageRef not null\n");
			}
			// Counters are reset after the loop so a later repeat starts counting from zero; the
			// final brace closes the outer nextBlock guard.
			theFUA.addCode("forEachCounter = 0;\n");
			theFUA.addCode("forEachSkipClass = 0;\n");
			theFUA.addCode("}\t// end of if (nextBlock...\n");

		}

	}

	public static void appendJavaForRepeat(ActivityAssemblerContext aContext) {
		// Emits only the opening of the loop for the step's repeat type; the body and closing
		// braces come from appendJavaToCallStep. Counted repeats build a for statement here, the
		// other known types go through doForEachPage, and an unknown type records an
		// unsupported-operation message and emits a runtime throw.
		FirstUseAssembler theFUA = aContext.mFUA;
		// Records whether myStepPage has been declared in the emitted code, so the step page setup
		// later in the loop does not declare it again.
		boolean myStepPageDeclaredInRepeat = false;
		ActivityAssemblerStepContext stepCtx = aContext.mCurrentStepContext;
		if (stepCtx.mIsCommentedOut)
			return;
		String blockName = stepCtx.mStepBlockName;
		String mStepPPageName = stepCtx.mStepPageName;
		ClipboardPage repeatNode = stepCtx.mRepeatDefinition;
		String iterationType = stepCtx.mRepeatTypeName;
		// Read for every type but passed on only for list and group repeats, where it names the
		// property whose entries are iterated.
		String forEachPropName = repeatNode.getString("pyForEachProperty")
				.trim();

		if (iterationType == "repeat") {
			theFUA.addCode("// all the steps that are defined to be in block : ").append(blockName).append(" will be defined with this repeat loop\n");
			ClipboardProperty rStartRef = repeatNode.getProperty("pyStepsRepeatDefStart");
			String rStart = rStartRef.getStringValue();
			ClipboardProperty rStopRef = null;
			// Rule-Parse-Structured activities keep the upper bound in pyStepsRepeatDefStop, all
			// other activity classes in pyStepsRepeatDefLimit.
			if (aContext.mActivityClass.equals("Rule-Parse-Structured"))
				rStopRef = repeatNode.getProperty("pyStepsRepeatDefStop");
			else
				rStopRef = repeatNode.getProperty("pyStepsRepeatDefLimit");
			String rStop = rStopRef.getStringValue();
			
			ClipboardProperty rByRef = repeatNode.getProperty("pyStepsRepeatDefIteration");
			String rBy = rByRef.getStringValue();
			//If all properties are declared integer we can generate very simple code.
			//Otherwise, use PegaEL to convert out of whatever property the integer value might be stored in.
			
			//Test to see if these values are literals:
			int increment;
			// When all three values parse as integer literals their text is emitted unchanged:
			// start 1, stop 10, by 2 gives a loop running with 1, 3, 5, 7 and 9, since the bound
			// is inclusive. A non-positive literal increment is reported as a message at
			// generation time.
			try {
				Integer.parseInt (rStart);
				Integer.parseInt (rStop);
				increment = Integer.parseInt (rBy);
				if (increment <= 0)
					rByRef.addMessage ("PegaEL-InvalidExpression\tIncrement values must be positive integers.");
			} catch (NumberFormatException nfe) {
				
				//At least one of the items is a property.				
				if (!myStepPageDeclaredInRepeat) {
					// Any value that fails to parse, including an empty one, is handled as an
					// expression, and myStepPage is declared because translated expressions can
					// refer to it.
					theFUA.addCode("ClipboardPage myStepPage = tools.getStepPage();\n");
					myStepPageDeclaredInRepeat = true;
				} else {
					theFUA.addCode("myStepPage = tools.getStepPage();\n");
				}
				
				//Spell-check the expressions for common problems
				if (rStart.trim ().length () != 0 && rStart.trim ().charAt (0) == '.') 
					rStartRef.addMessage("PegaEL-InvalidExpression\tCannot reference the step page here. Use a fully qualified property reference like aPage.aProperty");			

				// A value starting with a dot refers to the step page, which is not available
				// here, so start, stop and increment each get a message asking for a fully
				// qualified page.property reference.
				if (rStop.trim ().length () != 0 && rStop.trim ().charAt (0) == '.') 
					rStopRef.addMessage("PegaEL-InvalidExpression\tCannot reference the step page here. Use a fully qualified property reference like aPage.aProperty");			

				if (rBy.trim ().length () != 0 && rBy.trim ().charAt (0) == '.')
					rByRef.addMessage("PegaEL-InvalidExpression\tCannot reference the step page here. Use a fully qualified property reference like aPage.aProperty");			
				
				//Verify that the types of properties are integers
				if (!isInteger(rStart, theFUA)) 
					rStartRef.addMessage("PegaEL-InvalidExpression\tProperties used in this context must be of type integer. Values used must be integers.");

				// isInteger translates the expression and checks its Java type; a failing check
				// adds a message, but translation below continues either way.
				if (!isInteger(rStop, theFUA)) 
					rStopRef.addMessage("PegaEL-InvalidExpression\tProperties used in this context must be of type integer. Values used must be integers.");		
				
				if (!isInteger(rBy, theFUA)) 
					rByRef.addMessage("PegaEL-InvalidExpression\tProperties used in this context must be of type integer. Values used must be integers.");
								
				// All three expressions are translated with int as the expected Java type, and
				// each result's tertiary text replaces the raw value inside the emitted for
				// statement.
				GeneratedCode expectedType = new GeneratedCode();
				expectedType.setJavaType(TypeCodesJava.INT);
				expectedType.setGeneratedType(4);
				GeneratedCode startGenCode = FUAJavaGenerateHelper.getJavaForExpression(rStart, rStartRef, expectedType, theFUA, false);
				rStart = startGenCode.getTertiary();
	
				GeneratedCode stopGenCode = FUAJavaGenerateHelper.getJavaForExpression(rStop, rStopRef, expectedType, theFUA, false);
				rStop = stopGenCode.getTertiary();
	
				GeneratedCode incrementByGenCode = FUAJavaGenerateHelper.getJavaForExpression(rBy, rByRef, expectedType, theFUA, false);
				rBy = incrementByGenCode.getTertiary();
	
				// A property-driven increment is only known at run time, so the emitted code
				// throws when it is zero or negative rather than looping without reaching the stop
				// value.
				theFUA.addCode("if (").append(rBy).append(" <= 0").append(") {\n").append("throw " +
						"new PRRuntimeException(\"Invalid increment value - must be a positive integer\");").append("}\n");
			}
			// The condition re-tests status and nextBlock on each pass, so a failing step or a
			// jump to another block ends the loop early; the counter is published as
			// pyForEachCount at the top of each pass.
			theFUA.addCode("for (forEachCounter = ").append(rStart).append(
					";").append("(forEachCounter <= ").append(rStop).append(") && (status == true) && ((nextBlock.").append("equals(\"\")) ||").append(" (nextBlock.equals(" + StringUtils.quote(
					blockName) + ")))\n").append("; forEachCounter = forEachCounter + ").append(rBy).append(")\n");
			theFUA.addCode("{\n");
			theFUA.addCode("tools.putParamValue(\"pyForEachCount\", Integer.toString(forEachCounter));\n");

			// Generate step page if any for this repeat loop
			String stepPage = stepCtx.mStepPageName;
			// thisStepPage is resolved inside the loop body, so it is looked up again on every
			// iteration.
			if (stepPage.length() > 0) {
				if(!myStepPageDeclaredInRepeat) {
					theFUA.addCode("ClipboardPage myStepPage = tools.getStepPage();\n");
				}				
				ActivityAssembler.generatePageReference(aContext,
						"thisStepPage", stepPage,
						stepCtx.mStepPageProperty, true); 
			}			
		}

		else if (iterationType == "embedded")
			doForEachPage(aContext, iterationType, mStepPPageName, repeatNode,
					"");
		else if (iterationType == "page")
			doForEachPage(aContext, iterationType, "", repeatNode, "");
		else if (iterationType == "propertylist")
			doForEachPage(aContext, iterationType, forEachPropName, repeatNode,
					mStepPPageName);
		else if (iterationType == "propertygroup")
			doForEachPage(aContext, iterationType, forEachPropName, repeatNode,
					mStepPPageName);
		else {
			// Unknown repeat types are flagged on pyStepsRepeatDefHasRepeat with the type name,
			// and the generated code throws an unresolved assembly error carrying the same text.
			repeatNode
					.getProperty("pyStepsRepeatDefHasRepeat")
					.addMessage(
							StringUtils
									.concat(
											0,
											"UnsupportedOperation\tstep iteration generator\t",
											iterationType));
			theFUA
					.addCode(
							"FUAUtil.throwUnresolvedAssemblyError(\"UnsupportedOperation\tstep iteration generator\t")
					.append(iterationType).append("\");");
		}

	} // appendJavaForRepeat

	public static final void doForEachPage(ActivityAssemblerContext aContext,
			String aForEachType, String aForEachProp,
			ClipboardPage aRepeatNode, String aStepPage) {

		// Sets up the collection for a page, embedded, propertylist or propertygroup repeat and
		// opens the iterating while loop, either through doForEachEmbedded or inline. aForEachProp
		// is the step page name for embedded repeats and the repeat property for list and group
		// repeats; aStepPage is only used by the list and group branch.
		ClipboardProperty validClassesNode = aRepeatNode
				.getProperty("pyForEachValidClasses");
		FirstUseAssembler theFUA = aContext.mFUA;
		
		// Both embedded and propertylist entry functions need the step page
		// property reference.
		ClipboardProperty theProp = aContext.mCurrentStepContext.mStepPageProperty;
		// The step page property is translated expecting a ClipboardProperty, so its class info,
		// property name, Java type and mode can be inspected below.
		GeneratedCode genCode = new GeneratedCode();
		genCode.setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY);
		genCode.setUseIfPresent(true);
		genCode.setGeneratedType(1);
		
		GeneratedCode stepPageCode;
		stepPageCode = (GeneratedCode) theFUA.translateExpression(theProp
				.getStringValue(), null, genCode, false);
		ClassInfo propClassInfo = stepPageCode.getClassInfo();
		String propName = stepPageCode.getPropName();
		
		// A lightweight list cannot be the step page of a repeat; the message is recorded and
		// generation still continues.
		if ((propClassInfo != null) && (propName != null) && ((DictionaryImpl) theFUA.getDictionary()).isLightweight(propClassInfo.getClassName(), propName)) {
			theProp
				.addMessage("PegaEL-InvalidExpression\tCannot use a lightweight list as a step page with a repeat block");
		}

		if (aForEachType == "page") {
			// Page repeats iterate the names of every page on the thread; doForEachEmbedded looks
			// up each page by name.
			theFUA.addCode("myPageList = tools.getThread().getPageNames().iterator();\n");
			doForEachEmbedded(aContext, aForEachType, validClassesNode);

		}

		else if (aForEachType == "embedded") {
			// What is emitted depends on the translated Java type: a property or page yields
			// pageRef through generateListOrGroupReference, a plain string looks the property up
			// by name at run time, and any other type only gets a message, leaving pageRef
			// unassigned here.
			TypeCodesJava javaType = stepPageCode.getTSJavaType();

		if (javaType == TypeCodesJava.CLIPBOARD_PROPERTY) {
				generateListOrGroupReference(theFUA, stepPageCode);
			} // for embedded page list reference

			// Step page given as a plain string rather than a
			// ClipboardProperty reference.
		else if (javaType == TypeCodesJava.STRING) {
				// The message is added only when isEditing() is true; the run-time lookup is
				// emitted in both cases.
				if (theFUA.isEditing())
					theProp
							.addMessage("PegaEL-InvalidExpression\t"
									+ "When used with"
									+ " a For Each block, the Step page should reference a list or group property");

				theFUA.addCode("pageRef = tools.getProperty(").append(
						StringUtils.quote(aForEachProp)).append(");\n");
			}

			else if (javaType == TypeCodesJava.CLIPBOARD_PAGE) {
				char mode = stepPageCode.getMode();
				// Modes other than L and G get the message while editing, yet the reference is
				// still generated.
				if ((mode != 'L') && (mode != 'G') && (theFUA.isEditing()))
					theProp
							.addMessage("PegaEL-InvalidExpression\t"
									+ "When used with"
									+ " a For Each block, the Step page should reference a list or group property");
				generateListOrGroupReference(theFUA, stepPageCode);
			}

			else {
				theProp
						.addMessage("PegaEL-InvalidExpression\t"
								+ "When used with"
								+ " a For Each block, the Step page should reference a list or group property");
			}

			// Iterate only when the list or group reference resolved
			theFUA.addCode("if (pageRef != null) {\n");
			// A null pageRef means the list or group is absent; the brace opened just before stays
			// open until appendJavaToCallStep emits the pageRef closer.
			theFUA.addCode("\tmyPageList = pageRef.iterator();\n");
			doForEachEmbedded(aContext, aForEachType, validClassesNode);

		}

		else if (aForEachType == "propertylist"
				|| aForEachType == "propertygroup") {
			// A blank property name is flagged on pyForEachProperty; translation is still
			// attempted with the blank text.
			if (aForEachProp.trim().length() == 0) {
				ClipboardPage repeatNode = aContext.mCurrentStepContext.mRepeatDefinition;
				ClipboardProperty forEachPropName = repeatNode
						.getProperty("pyForEachProperty");
				forEachPropName.addMessage("FUAInstance-InvalidPropertyName");
			}
			GeneratedCode propertyNameCode;
			
			// Translated with the same expected type as the step page; the primary text is emitted
			// ahead of the pageRef assignment and the tertiary text is the value assigned.
			propertyNameCode = (GeneratedCode) theFUA.translateExpression(aForEachProp, null, genCode, false);
			String  propertyNamePrimary = propertyNameCode.getPrimary();
			String propertyNameTertiary = propertyNameCode.getTertiary();
					
			char mode = propertyNameCode.getMode();
			
			// A list repeat over a property with mode O, G, g or U, or a group repeat over mode o,
			// L, l or u, records a wrong-mode message naming the property and the expected kind.
			if (aForEachType.equalsIgnoreCase("propertylist")	&& ((mode == 'O') || (mode == 'G') || (mode == 'g') || (mode == 'U'))) {
				ClipboardPage repeatNode = aContext.mCurrentStepContext.mStepDefinition.getPage("pyStepsRepeatDef");
				ClipboardProperty forEachPropName = repeatNode.getProperty("pyForEachProperty");
				StringBuffer errorMessage = StringBufferFactory.acquire(128);
				errorMessage.append("Validate-WrongModeForRepeatType\t").append(aForEachProp).append("\t").append("Group").
				append("\t\"For Each Value in Value List\"\t").append("List");
				forEachPropName.addMessage(StringBufferFactory.exchangeForString(errorMessage));
			}
			
			else if (aForEachType.equalsIgnoreCase("propertygroup")	&& ((mode == 'o') || (mode == 'L') || (mode == 'l') || (mode == 'u'))) {
				ClipboardPage repeatNode = aContext.mCurrentStepContext.mRepeatDefinition;
				ClipboardProperty forEachPropName = repeatNode.getProperty("pyForEachProperty");
				StringBuffer errorMessage = StringBufferFactory.acquire(128);
				errorMessage.append("Validate-WrongModeForRepeatType\t").append(aForEachProp).append("\t")
						.append("List").append("\t\"For Each Value in Value Group\"\t")
						.append("Group");
						forEachPropName.addMessage(StringBufferFactory.exchangeForString(errorMessage));
			}

			// A name that translates to a plain String is looked up on the step page: the tertiary
			// becomes thisStepPage.getProperty(...), and while editing a message suggests a
			// leading dot.
			if (propertyNameCode.getTSJavaType() == TypeCodesJava.STRING) {	
				if (theFUA.isEditing()) {
					ClipboardPage repeatNode = aContext.mCurrentStepContext.mRepeatDefinition;
					ClipboardProperty forEachPropName = repeatNode.getProperty("pyForEachProperty");
					StringBuffer errorMessage = StringBufferFactory.acquire(128);
					errorMessage.append("PegaEL-InvalidExpression\t").append(aForEachProp).
					append(" is a literal String but Property Name should reference a ClipboardProperty.").
					append(" Perhaps you meant .").append(aForEachProp).append("?");
					forEachPropName.addMessage(StringBufferFactory.exchangeForString(errorMessage));
				}
			
				propertyNameTertiary = new StringBuffer().append("thisStepPage.getProperty(").append(propertyNameTertiary).
				append(")").toString();
			}

			// Determine if the property code requires a step page
			boolean isStepPageRequired = false;
		
			// Only a first segment equal to primary (any case) counts here: Primary.Items gives
			// the prefix Primary. and requires the null check, while .Items gives a lone dot and
			// does not.
			int nSepCheck = aForEachProp.indexOf('.');
			if (nSepCheck != -1)
			{
				String sPageNameCheck = aForEachProp.substring (0, nSepCheck + 1);
				isStepPageRequired = sPageNameCheck.equalsIgnoreCase("primary.");
			}
		
			// Code that refers to myStepPage is rewritten to use thisStepPage, which is assigned
			// just below, and therefore also needs the null check.
			if ((propertyNamePrimary.indexOf("myStepPage") > -1) || (propertyNameTertiary.indexOf("myStepPage") > -1)) {
				propertyNamePrimary = StringUtils.replaceAll(propertyNamePrimary, "myStepPage", "thisStepPage");
				propertyNameTertiary = StringUtils.replaceAll(propertyNameTertiary, "myStepPage", "thisStepPage");	
				isStepPageRequired = true;
			}			

			// An empty or exactly primary step page uses the primary page; otherwise thisStepPage
			// starts as the step page and generatePageReference resolves the named page, which
			// then requires the null check.
			if ((aStepPage.length() == 0) || aStepPage.equals("primary")) {
				theFUA.addCode("thisStepPage = tools.getPrimaryPage();\n");
			} else {
				theFUA.addCode("thisStepPage = tools.getStepPage();\n");
				if (aStepPage.length() > 0) {
					ActivityAssembler.generatePageReference(aContext,
							"thisStepPage", aStepPage, null, true);
					isStepPageRequired = true;
				}
			}
			
			// If a step page is required by the code, add a null check
			if (isStepPageRequired) {
			    // The emitted check throws InvalidReferenceException with the step page name, its
			    // quotes escaped by escapeQuotes so it stays a valid Java string literal.
			    theFUA.addCode("if (thisStepPage == null) {\n");
		        theFUA.addCode("throw new InvalidReferenceException(\""+escapeQuotes(aStepPage)+
			                "\", \"this step has" + " no step page and attempts to use a relative"
			                + " reference for the Repeat string list"
				+ " property\");\n");
			    theFUA.addCode("}\n");
			}
			// Emits the primary setup text and the pageRef assignment, then opens the pageRef
			// check and the while loop; appendJavaToCallStep closes both braces.
			theFUA.addCode(propertyNamePrimary).append("pageRef = ").append(propertyNameTertiary).append(";\n");
			theFUA.addCode("if (pageRef != null) {\n");
			theFUA.addCode("\tmyPageList = pageRef.iterator();\n");
			theFUA.addCode("while(myPageList.hasNext() && (status == true)) {\n");
			// Each pass increments the counter, publishes it as pyForEachCount and stores the next
			// entry in nextProperty, which addCodeToCallStep passes to the step.
			theFUA.addCode("forEachCounter = forEachCounter + 1;\n");
			theFUA.addCode("tools.putParamValue(\"pyForEachCount\", Integer.toString(forEachCounter));\n");
			theFUA.addCode("nextProperty = (ClipboardProperty) myPageList.next();\n");
			// For a group the entry's name is its subscript, published as pzForEachSubscript.
			if (aForEachType == "propertygroup") 
				theFUA.addCode("tools.putParamValue(\"pzForEachSubscript\", " +
					"nextProperty.getName());\n");
			theFUA.addCode("//nextProperty will be used as the value of parameter values that refer to the repeating parameter with (<current>) to indicate its index value\n");

		}
	}// doForEachPage

	public static void doForEachEmbedded(ActivityAssemblerContext aContext,
			String aForEachType, ClipboardProperty validClassesNode) {
		// Opens the while loop over myPageList, which the caller must assign first, and then one
		// more block: a class filter when valid classes are listed, otherwise a bare brace, so
		// appendJavaToCallStep can close a class-check brace in both cases.
		FirstUseAssembler theFUA = aContext.mFUA;

		theFUA.addCode("while (myPageList.hasNext() && (status == true)) \n");
		theFUA.addCode("{\n");
		theFUA.addCode("forEachCounter = forEachCounter + 1;\n");
		theFUA
				.addCode("tools.putParamValue(\"pyForEachCount\", Integer.toString(forEachCounter));\n");
		// Page repeats iterate page names and find each page; embedded repeats iterate properties
		// and take each one's page value through nextPage.
		if (aForEachType == "page") {
			theFUA.addCode("thisStepPage = tools.findPage((String)")
					.append("myPageList.next());\n");
		} else {
			theFUA.addCode("nextPage = (ClipboardProperty) ").append(
					"myPageList.next();\n");
			theFUA.addCode("thisStepPage = nextPage.getPageValue();\n");
		}

		List validClassesList = getValidClassesList(validClassesNode);

		if (validClassesList.size() > 0) {
			theFUA.addCode("// we need to check to see if the class of this page")
					.append(" is in the list\n");
			theFUA
					.addCode("// of valid pages for this ForEach call.\n");

			// thisPageClass is set once per page and read both by this filter and by the per-class
			// dispatch in appendJavaToCallStep.
			theFUA.addCode("thisPageClass = thisStepPage.getClassName();\n");

			theFUA.addCode("if (");
			// Exact-class tests come first and ancestor tests after; the conjunction is empty only
			// for the first test, so classes A and B give: A equals, or B equals, or A is an
			// ancestor, or B is an ancestor.
			String conjunction = "";
			Iterator myPageList = validClassesList.iterator();
			while (myPageList.hasNext()) {
				theFUA.addCode(conjunction).append(" \"").append(
						myPageList.next()).append(
						"\".equals(thisPageClass)\n");
				conjunction = "||";
			}

			myPageList = validClassesList.iterator();
			while (myPageList.hasNext()) {
				theFUA.addCode(conjunction).append(
						" pzDictionary.getClassInfo(\"").append(
						myPageList.next()).append(
						"\").isAncestorOf(thisPageClass)\n");
			}
			theFUA.addCode(") {\n");
		} else {
			// With no valid classes every page passes; the bare brace keeps the brace count equal
			// to the filtered case.
			theFUA.addCode("{\n");
		}
	}
	
    private static final String escapeQuotes(String aInputString)
    {
        // Returns null for null and the input itself when it holds no double quote; otherwise
        // copies the text before the first quote and then each remaining character, writing every
        // double quote as backslash-quote, so ab"c becomes ab\"c.
        if (aInputString == null)
        {
            return null;
        }
        String targetRef;
        int firstQuote = aInputString.indexOf('\"');
        if(firstQuote < 0){
            targetRef = aInputString;
        }
        else
        {
        	StringBuffer targetBuf = new StringBuffer(aInputString.substring(0, firstQuote));
        	for (int sourceIdx=firstQuote; sourceIdx < aInputString.length(); sourceIdx++)
        	{
        		char sourceChar = aInputString.charAt(sourceIdx);
        		if (sourceChar == '"')
        		{
        			targetBuf.append("\\\"");
        		}
        		else
        		{
        			targetBuf.append(sourceChar);
        		}
        	}
            targetRef = targetBuf.toString();
        }
        return targetRef;
    }


	/**
	 * Determine whether an expression returns an integer
	 * 
	 * @param aExpression
	 *            - the expression to be tested
	 * @param aFUA
	 *            - the FUA that is being used (may contain errors)
	 * @return whether the expression is an integer
	 */
	private static boolean isInteger(String aExpression, FirstUseAssembler aFUA) {
		// Translated with no expected type so the result carries the expression's own Java type;
		// any type other than INT returns false.
		GeneratedCode typeInfo = FUAJavaGenerateHelper.translateExpression (aExpression, null, null, aFUA, false);
		if (typeInfo.getTSJavaType() == TypeCodesJava.INT)
			return true;
		return false;		
	}

	/**
	 * Generates the assignment of the step page list or group reference to pageRef.
	 */
	private static void generateListOrGroupReference(FirstUseAssembler aFUA, GeneratedCode aStepPageCode) {
		// Emits pageRef = tertiary, preceded by the primary setup text when it is non-empty.
		String stepPagePrimary = aStepPageCode.getPrimary();
		String stepPageTertiary = aStepPageCode.getTertiary();

		boolean generatedPrimaryRef = false;
		// References to myStepPage are redirected to a new pzPrimPage variable holding the primary
		// page; the emitted code sets pageRef to null when there is no primary page and evaluates
		// the reference only in the else branch, closed at the end.
		if ((stepPagePrimary.indexOf("myStepPage") > -1) || (stepPageTertiary.indexOf("myStepPage") > -1)) {
			stepPagePrimary = StringUtils.replaceAll(stepPagePrimary, "myStepPage", "pzPrimPage");
			stepPageTertiary = StringUtils.replaceAll(stepPageTertiary, "myStepPage", "pzPrimPage");
			
			aFUA.addCode("ClipboardPage pzPrimPage = tools.getPrimaryPage();\n");
			generatedPrimaryRef = true;
		}			
		if (generatedPrimaryRef)
			aFUA.addCode("if (pzPrimPage == null) {\n").append("pageRef = ").append("null").append(";\n} else { \n");

		if ((stepPagePrimary == null) || (stepPagePrimary.length() == 0)) {
			aFUA.addCode("pageRef = ").append(stepPageTertiary).append(
			";\n");
		} else {
			aFUA.addCode(stepPagePrimary).append("pageRef = ").append(
					stepPageTertiary).append(";\n");
		}
		
		if (generatedPrimaryRef)
			aFUA.addCode("} \n");
	}

	public static List getValidClassesList(ClipboardProperty aValidClassesNode) {
		// Reads pyForEachClass from each entry's page and keeps the non-empty names in their
		// original order; duplicates are kept, and an empty property gives an empty list, which
		// the callers treat as no class restriction.
		List validClassesList = new ArrayList();
		Iterator myPageList = aValidClassesNode.iterator();
		while (myPageList.hasNext()) {
			ClipboardPage validClassPage = ((ClipboardProperty) myPageList
					.next()).getPageValue();
			String forEachClass = validClassPage
					.getString("pyForEachClass");
			if (forEachClass.length() > 0)
				validClassesList.add(forEachClass);
		}
		return validClassesList;
	}

	private static void addCodeToCallStep(ActivityAssemblerContext aContext,
			String stepSuffix, String aRepeatBlockType, String aStepMethod) {

		FirstUseAssembler theFUA = aContext.mFUA;
		// Emits status = step followed by the suffix and arguments, so the step's result becomes
		// the status that the loop and guard conditions test. List and group repeats pass the
		// current nextProperty, wrapped in a new Property when the step type is 2 and the legacy
		// API is in use.
		theFUA.addCode("status = ").append("step").append(stepSuffix);

		if (aRepeatBlockType == "propertylist"
				|| aRepeatBlockType == "propertygroup") {
			//In the case of propertylist && propertygroup, pass the current property as param;
			//with the legacy API for this step type it is wrapped in a Property
			if (((aContext.mCurrentStepContext.mStepType) == 2) && aContext.mUsesLegacyAPI)
				theFUA.addCode("(new Property(nextProperty, pega));");
			else
				theFUA.addCode("(nextProperty);\n");

		} else
			// add the method call code by using the method name found in step
			// def
			theFUA.addCode("();\n");

	}// addCodetoCallStep

	/**
	 * Create step name suffix for a step executed with a given valid class
	 */
	public static String getStepSuffixForValidClass(String aCircumSuffix, String aValidClassName) {
		// Appends an underscore and the class name with each hyphen and at sign turned into an
		// underscore: suffix 3 and class Data-Order@Sub give 3_Data_Order_Sub. All other
		// characters are left unchanged.
		StringBuffer stepSuffix = StringBufferFactory.acquire(128);
    	String validClassSuffix = StringUtils.replaceAll(aValidClassName, "-", "_");
    	validClassSuffix = StringUtils.replaceAll(validClassSuffix, "@", "_");
    	stepSuffix.append(aCircumSuffix).append("_").append(validClassSuffix);
    	return StringBufferFactory.exchangeForString(stepSuffix);
	}
}// FUAActivityRepeatHelper
