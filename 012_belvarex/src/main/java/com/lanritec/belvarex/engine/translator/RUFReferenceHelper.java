/*
 * Resolves a function call in an expression to one function rule among the candidates LibraryUtil
 * returns for the call's name and argument count. resolveMethodCall narrows that list in a fixed
 * order: ruleset and library match, Java type promotion, parameter mode, non-Java type promotion,
 * duplicate removal, then filterMethodsBasedOnPegaType, getMostSpecificMethod and a preference
 * against the "default" library. One survivor is chosen; an ambiguous tie takes the first with a
 * message, and no match attaches an error to the original call node. Unchosen candidates are freed
 * through AntlrFactory, and the chosen node takes its type from its return type.
 */
package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.translator.antlr.AntlrFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.LibraryUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Helps process Rule-Utility-Function calls.
 */
public class RUFReferenceHelper {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";

	public static final String VERSION = ModuleVersion
			.register("$Id: RUFReferenceHelper.java,v 1.34 2006/05/12 19:45:31 jdoe Exp $");

	/**
	 * Holds the Class for the logger; the field initializer below fills it through loadClass when
	 * it is still null.
	 */
	static Class rufReferenceHelperClass;

	/**
	 * Each debug call below is guarded by isDebugEnabled, so the message strings are only built
	 * when debugging is on.
	 */
	private static final LogHelper oLog = new LogHelper(
			rufReferenceHelperClass == null ? (rufReferenceHelperClass = loadClass("com.lanritec.belvarex.engine.translator.RUFReferenceHelper"))
					: rufReferenceHelperClass);

	/**
	 * Resolves a function call to the best matching Rule-Utility-Function
	 * candidate -- it handles all the logic required to process method calls
	 */
	public static PRFunctionNodeInfo resolveMethodCall(PRFunctionNodeInfo aNodeInfo, FirstUseAssembler aFua) {
		String functionName = aNodeInfo.getFunctionName();
		String ruleset = aNodeInfo.getRuleSet();
		String library = aNodeInfo.getLibrary();
		// at this stage this is a list of the actual parameters of the function being called
		ArrayList actualParameterList = (ArrayList) aNodeInfo.getFormalParameters();
		// Later loops index this list by each candidate's formal parameter position, so they rely
		// on no candidate having more formal parameters than there are actual ones.
		int numOfParameters = actualParameterList.size();
		// Messages collected here are attached to whichever node is returned, either the chosen
		// candidate or the original call node.
		List errorMsgs = new ArrayList();
		RulesetContext rulesetContext = aFua.getEditContext();
		ArrayList candidateFunctions = (ArrayList) LibraryUtil.doLibraryCall(rulesetContext, functionName,
				numOfParameters);
		if (oLog.isDebugEnabled()) {
			oLog.debug("Call made for function:" + aNodeInfo);
			oLog.debug("Before filter - candidates are :" + candidateFunctions);
		}
		// Only a null result takes this early return; an empty list passes through the filters and
		// ends in the "No suitable instance found" branch.
		if (null == candidateFunctions) {
			// Unable to load any instances for the function [possible function
			// name, ruleset/version or number of parameter problem]
			String errorMsg = "PegaEL-InvalidExpression\t"
					+ "No candidates found [possible function name, ruleset/version or number of parameter problem]\t"
					+ " for Rule-Utility-Function";
			oLog.warn(errorMsg);
			errorMsgs.add(errorMsg);
			aNodeInfo.setErrorMessages(errorMsgs);
			return aNodeInfo;
		}
		// Note: allCandidates contains a list of all the instances (before the
		// filter has been applied)
		ArrayList allCandidates = new ArrayList();
		allCandidates.addAll(candidateFunctions);
		PRFunctionNodeInfo func = null;
		PRNodeInfo actualParam = null;
		PRReferenceNodeInfo formalParam = null;
		boolean isPromotionAllow = true;
		String methodSignature = null;
		// The first list holds the Java type of each actual parameter and is refilled later with
		// the non-Java types; the value forms in the second list serve both promotion checks.
		ArrayList charActualParam = new ArrayList();
		ArrayList formActualParam = new ArrayList();
		for (int i = 0; i < actualParameterList.size(); i++) {
			actualParam = (PRNodeInfo) actualParameterList.get(i);
			charActualParam.add(actualParam.getJavaType());
			formActualParam.add(actualParam.getValueForm());
		}
		// Filter step 1 : Retain only those candidates that are from the given
		// ruleset and library (if they were given)
		if (ruleset != null && library != null) {
			// Every filter loop advances its index only when it keeps an element, because remove
			// shifts the next element into the same index. This step runs only when both ruleset
			// and library are given, and it compares them ignoring case.
			for (int i = 0; i < candidateFunctions.size();) {
				func = (PRFunctionNodeInfo) candidateFunctions.get(i);
				if (ruleset.compareToIgnoreCase(func.getRuleSet()) != 0
						|| library.compareToIgnoreCase(func.getLibrary()) != 0) {
					// remove candidates which do not match the controlling
					// ruleset and
					// library
					candidateFunctions.remove(i);
				} else {
					i++;
				}
			}
		}
		if (oLog.isDebugEnabled()) {
			oLog.debug("After Step 1a - candidates are:" + candidateFunctions);
		}
		ArrayList formalParameterList;
		ArrayList charFormalParam;
		// Filter step 2.1a : Keep candidates whose Java parameter types accept
		// the actual parameters
		for (int i = 0; i < candidateFunctions.size();) {
			func = (PRFunctionNodeInfo) candidateFunctions.get(i);
			if (oLog.isDebugEnabled()) {
				// The signature is fetched only for debug output, so methodSignature may be null
				// or stale when debugging is off.
				methodSignature = func.getSignature();
			}
			formalParameterList = (ArrayList) func.getFormalParameters();
			charFormalParam = new ArrayList();
			for (int j = 0; j < formalParameterList.size(); j++) {
				formalParam = (PRReferenceNodeInfo) formalParameterList.get(j);
				charFormalParam.add(formalParam.getJavaType());
			}
			// The promotion check judges the whole parameter list at once; one unacceptable
			// parameter drops the candidate.
			isPromotionAllow = TypeCodesJava.isJavaPromotionAllowed(charActualParam, formActualParam, charFormalParam);
			// if the parameters are not valid then we can remove this item
			// from the list of possible candidates
			if (isPromotionAllow) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Step 2.1a- Function:" + methodSignature + " is valid");
				}
				i++;
			} else {
				// remove candidates
				candidateFunctions.remove(i);
				if (oLog.isDebugEnabled()) {
					oLog.debug("Step 2.1a - Function:" + methodSignature + " is not valid");
				}
			}
		}
		if (oLog.isDebugEnabled()) {
			oLog.debug("After Step 2.1a - candidates are:" + candidateFunctions);
		}
		// Step 2.1b - resolve for Modes
		char actualParamMode = ' ';
		char formalParamMode = ' ';
		for (int modeIndex = 0; modeIndex < candidateFunctions.size();) {
			func = (PRFunctionNodeInfo) candidateFunctions.get(modeIndex);
			formalParameterList = (ArrayList) func.getFormalParameters();
			boolean isValid = true;
			for (int j = 0; j < formalParameterList.size(); j++) {
				formalParam = (PRReferenceNodeInfo) formalParameterList.get(j);
				actualParam = (PRNodeInfo) actualParameterList.get(j);
				// A scalar actual takes its mode from its Java type; any other takes the mode set
				// on the node itself.
				if (actualParam.getJavaType().isScalar()) {
					actualParamMode = actualParam.getJavaType().getMode();
				} else {
					actualParamMode = actualParam.getMode();
				}
				formalParamMode = formalParam.getJavaType().getMode();
				if (actualParamMode == '?' || formalParamMode == '?') {
					// allowable
				} else if (actualParamMode == ' ') {
					isValid = false;
					break;
				} else if (actualParamMode == formalParamMode || ('S' == actualParamMode && 's' == formalParamMode)) {
					// allowable
				} else {
					isValid = false;
					break;
				}
			}
			if (oLog.isDebugEnabled()) {
				oLog.debug("Step 2.1b - Function:" + functionName + " is " + isValid);
			}
			if (!isValid) {
				candidateFunctions.remove(modeIndex);
			} else {
				modeIndex++;
			}
		}
		if (oLog.isDebugEnabled()) {
			oLog.debug("After Step 2.1b - number of candidates:" + candidateFunctions.size());
		}
		// Step 2.1c - Resolve for Pega Types
		charActualParam.clear();
		for (int i = 0; i < actualParameterList.size(); i++) {
			actualParam = (PRNodeInfo) actualParameterList.get(i);
			charActualParam.add(actualParam.getPegaType());
		}
		for (int i = 0; i < candidateFunctions.size();) {
			func = (PRFunctionNodeInfo) candidateFunctions.get(i);
			if (oLog.isDebugEnabled()) {
				methodSignature = func.getSignature();
			}
			formalParameterList = (ArrayList) func.getFormalParameters();
			charFormalParam = new ArrayList();
			for (int j = 0; j < formalParameterList.size(); j++) {
				formalParam = (PRReferenceNodeInfo) formalParameterList.get(j);
				charFormalParam.add(formalParam.getPegaType());
			}
			isPromotionAllow = TypeCodesPega.isPegaPromotionAllowed(charActualParam, formActualParam, charFormalParam);
			// if the parameters are not valid then we can remove this item
			// from the list of possible candidates
			if (isPromotionAllow) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Step 2.1c - Function:" + methodSignature + " is valid");
				}
				i++;
			} else {
				// remove candidates
				candidateFunctions.remove(i);
				if (oLog.isDebugEnabled()) {
					oLog.debug("Step 2.1c - Function:" + methodSignature + " is not valid");
				}
			}
		}
		if (oLog.isDebugEnabled()) {
			oLog.debug("After Step 2.1c - candidates are:" + candidateFunctions);
		}
		// Eliminate duplicates
		if (candidateFunctions.size() > 1) {
			// Keeps the first of each group of candidates with the same signature. The inner index
			// is stepped back after a removal so that the shifted element is checked too. Removed
			// duplicates stay in allCandidates and are freed at the end.
			for (int outerIndex = 0; outerIndex < candidateFunctions.size(); outerIndex++) {
				func = (PRFunctionNodeInfo) candidateFunctions.get(outerIndex);
				for (int innerIndex = outerIndex + 1; innerIndex < candidateFunctions.size(); innerIndex++) {
					PRFunctionNodeInfo innerFunc = (PRFunctionNodeInfo) candidateFunctions.get(innerIndex);
					if (func.sameFunctionSignature(innerFunc))
					{
						if (oLog.isDebugEnabled())
						{
							oLog.debug("Removing duplicate function: " + func.getSignature()
									+ " at indices: " + outerIndex + ", " + innerIndex);
						}
						candidateFunctions.remove(innerIndex);
						// the next candidate has moved into this index
						innerIndex--;
					}
				}
			}
		}
		// Filter step 2.2a : More than one candidate - given the input
		// parameters - can we filter candidates on the Type?
		if (candidateFunctions.size() > 1) {
			// apply the next filter to get the best method - we filter down
			// based on the Pega Param Type if more than one
			candidateFunctions = (ArrayList) filterMethodsBasedOnPegaType(candidateFunctions, aNodeInfo);
			if (candidateFunctions.size() > 1) {
				// If still more than one candidate -- choose most specific
				// method
				candidateFunctions = (ArrayList) getMostSpecificMethod(candidateFunctions, aNodeInfo);
			}
			if (oLog.isDebugEnabled()) {
				oLog.debug("After Step 2.2a - candidates are:" + candidateFunctions);
			}
			if (candidateFunctions.size() > 1) {
				// If more than one candidate at this point -- if it includes
				// one or more
				// 'default' library items -- prefer those from other
				// libraries..
				boolean allDefaults = true;
				boolean anyDefaults = false;
				int libIndex;
				for (libIndex = 0; libIndex < candidateFunctions.size(); libIndex++) {
					func = (PRFunctionNodeInfo) candidateFunctions.get(libIndex);
					if (func.getLibrary().equalsIgnoreCase("default")) {
						anyDefaults = true;
					} else {
						allDefaults = false;
					}
				}
				if (anyDefaults && !allDefaults) {
					// delete candidates from "default" library -- if and only
					// if there is something else to use!
					for (libIndex = 0; libIndex < candidateFunctions.size();) {
						func = (PRFunctionNodeInfo) candidateFunctions.get(libIndex);
						if (func.getLibrary().equalsIgnoreCase("default")) {
							candidateFunctions.remove(libIndex);
						} else {
							libIndex++;
						}
					}
				}
			}
			if (oLog.isDebugEnabled()) {
				oLog.debug("After Step 2.2b - candidates are:" + candidateFunctions);
			}
		}
		// Set to false only in the no-match branch, which skips both the exemption from release
		// and the rule opening below.
		boolean bSelectedInstance = true;
		if (candidateFunctions.size() == 1) {
			// From here aNodeInfo is the chosen candidate node, not the call node passed in.
			aNodeInfo = func = (PRFunctionNodeInfo) candidateFunctions.get(0);
			if (oLog.isDebugEnabled()) {
				oLog.debug("Single selected candidate:" + func);
			}
		}
		// if more than one candidate choose one based on the following rule:
		// (consider only String functions)
		else if (candidateFunctions.size() > 1) {
			func = null;
			// With exactly two candidates, the one whose library is exactly "String" (matched with
			// case, unlike "default") wins. If both or neither are from "String", func stays null.
			// Three or more candidates always fall through to the ambiguity path.
			if (candidateFunctions.size() == 2) {
				PRFunctionNodeInfo firstFunc = (PRFunctionNodeInfo) candidateFunctions.get(0);
				PRFunctionNodeInfo secondFunc = (PRFunctionNodeInfo) candidateFunctions.get(1);
				if (firstFunc.getLibrary().equals("String")) {
					func = firstFunc;
				}
				if (secondFunc.getLibrary().equals("String")) {
					if (func == null) {
						func = secondFunc;
					} else {
						func = null;
					}
				}
			}
			if (func != null) {
				aNodeInfo = func;
				if (oLog.isDebugEnabled()) {
					oLog.debug("Selected candidate from String library:" + func);
				}
			} else {
				// Multiple suitable instances found, selecting first candidate
				StringBuffer seekSignature = StringBufferFactory.acquire(256);
				StringBuffer candidateSignatures = StringBufferFactory.acquire(1024);
				buildSignatures(aNodeInfo, candidateFunctions, seekSignature, candidateSignatures);
				StringBuffer msgText = StringBufferFactory.acquire(1024);
				msgText.append("PegaEL-InvalidExpression\tMultiple suitable instances found, selecting first candidate")
						.append(PREnvironment.sLineSeparator).append("[seeking] ")
						.append(StringBufferFactory.exchangeForString(seekSignature))
						.append(PREnvironment.sLineSeparator).append("[possible candidate functions are]")
						.append(StringBufferFactory.exchangeForString(candidateSignatures));
				String theText;
				// While editing, the ambiguity message goes into the node's error messages.
				// Otherwise it is logged as a forced warning with the assembler keys, and the
				// error list set on the node stays empty.
				if (aFua.isEditing()){
					msgText.append("\tRule-Utility-Function");
					theText = StringBufferFactory.exchangeForString(msgText);
					errorMsgs.add(theText);
				}
				else {
					theText = StringBufferFactory.exchangeForString(msgText);
					oLog.warnForced(StringUtils.concat(0, aFua.getKeys().toString(), PREnvironment.sLineSeparator, theText));
				}
				// The first candidate is the first one left in lookup order after all filters.
				aNodeInfo = func = (PRFunctionNodeInfo) candidateFunctions.get(0);
				aNodeInfo.setErrorMessages(errorMsgs);
				if (oLog.isDebugEnabled()) {
					oLog.debug("Selected candidate from ambiguous choices:" + func);
				}
			}
		} else // No suitable instance found
		{
			// The message lists every candidate from before filtering. The original call node
			// carries the error and is returned, and all candidates are freed.
			bSelectedInstance = false;
			StringBuffer seekSignature = StringBufferFactory.acquire(256);
			StringBuffer candidateSignatures = StringBufferFactory.acquire(1024);
			buildSignatures(aNodeInfo, allCandidates, seekSignature, candidateSignatures);
			StringBuffer msgText = StringBufferFactory.acquire(2048);
			msgText.append("PegaEL-InvalidExpression\tNo suitable instance found")
					.append(PREnvironment.sLineSeparator).append("[seeking] ")
					.append(PREnvironment.sLineSeparator)
					.append(StringBufferFactory.exchangeForString(seekSignature))
					.append(PREnvironment.sLineSeparator).append("[candidate functions are]")
					.append(StringBufferFactory.exchangeForString(candidateSignatures))
					.append(PREnvironment.sLineSeparator).append("\tRule-Utility-Function");
			String theText = StringBufferFactory.exchangeForString(msgText);
			errorMsgs.add(theText);
			if (oLog.isDebugEnabled()) {
				oLog.debug(theText);
			}
			aNodeInfo.setErrorMessages(errorMsgs);
		}
		// The chosen node is taken out of allCandidates so the release loop does not free the node
		// being returned.
		if (aNodeInfo != null && bSelectedInstance) {
			// keep the selected function out of the release below
			allCandidates.remove(aNodeInfo);
			// while editing, open the selected function rule through the
			// first use assembler
			if (aFua.isEditing()) {
				StringMap theKeys = new HashStringMap();
				// A DatabaseException from openRule is ignored, so a failure here does not change
				// the resolved function.
				try {
					theKeys.putString("pyRuleSet", aNodeInfo.getRuleSet());
					theKeys.putString("pyLibraryName", aNodeInfo.getLibrary());
					theKeys.putString("pyFunctionName", aNodeInfo.getFunctionName());
					theKeys.putString("pxObjClass", "Rule-Utility-Function");
					aFua.openRule(theKeys, false);
				} catch (DatabaseException de) {
					// ignored
				}
			}
		}
		// release functions which were not the "right" one
		int size = allCandidates.size();
		// The loop frees everything that was not selected, including candidates dropped by any
		// filter and removed duplicates.
		for (int freeIndex = 0; freeIndex < size; freeIndex++) {
			AntlrFactory.freeNodeInfo((PRFunctionNodeInfo) allCandidates.get(freeIndex));
		}
		// use the function's return type as the type of the node
		if (aNodeInfo.getReturnType() != null) {
			aNodeInfo.setPegaType(aNodeInfo.getReturnType().getPegaType());
			aNodeInfo.setJavaType(aNodeInfo.getReturnType().getJavaType());
		}
		if (oLog.isDebugEnabled()) {
			oLog.debug("Most specific candidate:" + aNodeInfo);
		}
		return aNodeInfo;
	}

	/**
	 * Ranks candidates by summed Java conversion weight and keeps all of them that share the
	 * lowest sum, in input order. Example with costs A=2, B=1, C=1: A is taken first (prev 2), B
	 * is lower and replaces it (prev 1), and C ties and is added, giving [B, C].
	 */
	private static List getMostSpecificMethod(List aMethodList, PRFunctionNodeInfo aInvokedMthod) {
		ArrayList resultList = new ArrayList();
		ArrayList actualParamList = (ArrayList) aInvokedMthod.getFormalParameters();
		ArrayList formalParamList;
		ArrayList candidateList = new ArrayList(aMethodList);
		PRFunctionNodeInfo function = null;
		// -1 marks that no candidate has been scored yet, so the first one is always taken.
		int prevConversionCount = -1;
		int currConversionCount = 0;
		PRNodeInfo formalParamNode;
		PRNodeInfo actualParamNode;
		int candidateListSize = candidateList.size();
		for (int i = 0; i < candidateListSize; i++) {
			currConversionCount = 0;
			function = (PRFunctionNodeInfo) candidateList.get(i);
			formalParamList = (ArrayList) function.getFormalParameters();
			int formalListSize = formalParamList.size();
			for (int j = 0; j < formalListSize; j++) {
				formalParamNode = (PRNodeInfo) formalParamList.get(j);
				TypeCodesJava formalType = formalParamNode.getJavaType();
				actualParamNode = (PRNodeInfo) actualParamList.get(j);
				TypeCodesJava actualType = actualParamNode.getJavaType();
				// Java types are compared by reference. A clipboard property formal that receives
				// a property reference value form adds no cost.
				if (actualType != formalType) {
					if (formalType != TypeCodesJava.CLIPBOARD_PROPERTY ||
							(actualParamNode.getValueForm() != TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE)) {
						currConversionCount += TypeCodesJava.getConversionWeightage(actualType, formalType);
					}
				}
			} // for loop for Params
			if (oLog.isDebugEnabled()) {
				oLog.debug("Previous conversion count:" + prevConversionCount);
				oLog.debug("Current Conversion count for Function:" + function + " is:" + currConversionCount);
			}
			if (prevConversionCount == -1) // first round
			{
				resultList.add(function);
				prevConversionCount = currConversionCount;
			} else if (currConversionCount < prevConversionCount) {
				resultList.clear();
				resultList.add(function);
				prevConversionCount = currConversionCount;
			} else if (currConversionCount == prevConversionCount) {
				resultList.add(function);
			}
		}// for
		if (oLog.isDebugEnabled()) {
			oLog.debug("Number of elements of most specific function list:" + resultList.size());
			oLog.debug("Elements of most specific function list:" + resultList);
		}
		return resultList;
	}// getMostSpecificMethod

	/**
	 * Counts the positions where the non-Java type of a formal parameter differs from the actual
	 * one, adding 1 each, and keeps the candidates with the lowest count. Example: two formals
	 * matching one actual and differing on one give 1, which beats a candidate differing on both
	 * (2).
	 */
	private static List filterMethodsBasedOnPegaType(List aMethodList, PRFunctionNodeInfo aInvokedMthod) {
		ArrayList resultList = new ArrayList();
		ArrayList actualParamList = (ArrayList) aInvokedMthod.getFormalParameters();
		ArrayList formalParamList;
		// Works on a copy and returns a new list, so the caller's list is left unmodified.
		ArrayList candidateList = new ArrayList(aMethodList);
		PRFunctionNodeInfo function = null;
		int prevConversionCount = -1;
		int currConversionCount = 0;
		PRNodeInfo formalParamNode;
		PRNodeInfo actualParamNode;
		int size = candidateList.size();
		for (int i = 0; i < size; i++) {
			currConversionCount = 0;
			function = (PRFunctionNodeInfo) candidateList.get(i);
			formalParamList = (ArrayList) function.getFormalParameters();
			for (int j = 0; j < formalParamList.size(); j++) {
				formalParamNode = (PRNodeInfo) formalParamList.get(j);
				actualParamNode = (PRNodeInfo) actualParamList.get(j);
				if (actualParamNode.getPegaType() != formalParamNode.getPegaType()) {
					currConversionCount++;
				}
			}
			if (oLog.isDebugEnabled()) {
				oLog.debug("Previous conversion count:" + prevConversionCount);
				oLog.debug("Current Conversion count for Function:" + function + " is:" + currConversionCount);
			}
			if (prevConversionCount == -1) // first round
			{
				resultList.add(function);
				prevConversionCount = currConversionCount;
			} else if (currConversionCount < prevConversionCount) {
				resultList.clear();
				resultList.add(function);
				prevConversionCount = currConversionCount;
			} else if (currConversionCount == prevConversionCount) {
				resultList.add(function);
			}
		}// for
		if (oLog.isDebugEnabled()) {
			oLog.debug("Number of elements of most specific function list:" + resultList.size());
			oLog.debug("Elements of most specific function list:" + resultList);
		}
		return resultList;
	}// filterMethodsBasedOnPegaType

	private static void buildSignatures(PRFunctionNodeInfo aNodeInfo, List aCandidates, StringBuffer aSeekSignature,
			StringBuffer aCandidateSignatures) {
		// The call's own signature goes to the seek buffer; each candidate signature is preceded
		// by a line separator, so the list begins on a new line after its heading.
		aSeekSignature.append(aNodeInfo.getSignature());
		for (int i = 0; i < aCandidates.size(); i++) {
			PRFunctionNodeInfo func = (PRFunctionNodeInfo) aCandidates.get(i);
			aCandidateSignatures.append(PREnvironment.sLineSeparator).append(func.getSignature());
		}
	}

	/**
	 * Required to implement static initializer for log
	 */
	static Class loadClass(String className) {
		try {
			// A missing class is rethrown as NoClassDefFoundError, an unchecked error, so this
			// method can be called from the static field initializer.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
