/*
 * Emits, through repeated addCode calls on the assembler held in the context page, the source of
 * four cooperating methods whose names share one circumstance suffix: a child-added handler, a
 * child-removed handler, an input-change dispatcher and a delta-applying method. It first indexes
 * the case type's calculations by input class and property name; the dispatcher is built from that
 * index, while the two child handlers walk the calculations directly. In the emitted code, both
 * child handlers call the dispatcher with "0" standing in for the missing old or new value, and
 * the dispatcher calls the delta method once per target property. Library quote and unquote
 * functions are reached through call sites that are linked on first use and cached, one per cell,
 * in a shared twelve-cell array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Exposes the emitter through the Function interface, so a caller can run it with a plain argument
 * array.
 */
public class pzUpdateCalculation_080101_3271920573811169548 extends com.belvarex.generated.pega_processengine_casetypefua implements com.lanritec.belvarex.pub.runtime.Function {

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.runtime.Function#invoke(java.lang.Object[])
	 */
	public Object invoke(Object[] aArgs) throws Exception {
		// Argument 0 must be the PublicAPI and argument 1 the context page, or the casts throw
		// ClassCastException; the work is done by appending code, so null is returned.
		pzUpdateCalculation08_01_01( (PublicAPI) aArgs[0], (ClipboardPage) aArgs[1]);
		return null;
	}

	private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);
	/**
	 * Generates the code that applies deltas to the properties calculated from the case type's 
	 * calculations when a child is added or removed or an input property changes. 
	 * 
	 * Each change is recorded on the pzChangedProperties page list of the pyCaseTypeContextOut page 
	 * when that page exists.
	 * 
	 */
	public static final void pzUpdateCalculation08_01_01( com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext)
	{
		// The assembler instance is the target of every addCode call and supplies both the case
		// type definition and the dictionary used below.
		com.lanritec.belvarex.pub.generator.FirstUseAssembler fua = (com.lanritec.belvarex.pub.generator.FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");
		com.lanritec.belvarex.pub.generator.JavaGeneratorExtended object = (com.lanritec.belvarex.pub.generator.JavaGeneratorExtended) aAssemblerContext.getObject(".pyAssembler");
		aAssemblerContext.getPage("pyAssemblerContext");
		int aCircumstanceCount = aAssemblerContext.getProperty("pyParamCircumstanceCount").toInteger();
		// With a count of 2, every emitted method becomes, for example,
		// ChildAddInvokeCalculation_circum2, and the calls between the emitted methods carry the
		// same suffix, so they link only to their own set.
		String strCircumSuffix = "_circum" + aCircumstanceCount;
		fua.isEditing();
		com.lanritec.belvarex.pub.clipboard.ClipboardPage pgCaseType = fua.getDefinition();
		// Used only to check that the class is known to the dictionary before each DeltaSumDest
		// call is emitted.
		String coverClassName = pgCaseType.getString("pyClassName");
		pgCaseType.getString(".pyCircumstanceType");

		com.lanritec.belvarex.pub.clipboard.ClipboardProperty calculations;
		Iterator<com.lanritec.belvarex.pub.clipboard.ClipboardProperty> itCalcs;
		Map<String, Map<String, ArrayList<com.lanritec.belvarex.pub.clipboard.ClipboardProperty>>> classToPropertyMap = new HashMap(); // outer = workclass, inner = propertyname, value = list of calculations.
		// Builds the index read only by the dispatcher section: class name to property name to the
		// calculations that read that property.
		Iterator<com.lanritec.belvarex.pub.clipboard.ClipboardProperty> calcIter = pgCaseType.getProperty(".pyCalculations").iterator();
		while (calcIter.hasNext()) {
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty thisCalc = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) calcIter.next();
			Iterator<com.lanritec.belvarex.pub.clipboard.ClipboardProperty> inputIter = thisCalc.getProperty(".pyInputs").iterator();
			while (inputIter.hasNext()) {
				com.lanritec.belvarex.pub.clipboard.ClipboardProperty thisInput = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) inputIter.next();
				String className = thisInput.getProperty(".pyClass").getStringValue();
				// Inputs with no class never reach the index, so they get no dispatcher branch.
				if (className.equals(""))
					continue;
				String propertyName = thisInput.getProperty(".pyPropertyName").getStringValue();
				// Property names are unquoted and then lose one leading dot, so ".Amount" is
				// stored as "Amount"; the null and length guard keeps an empty result from failing
				// on charAt.
				propertyName = unquote(propertyName);
				if (propertyName != null && propertyName.length() > 0 && propertyName.charAt(0) == '.')
					propertyName = propertyName.substring(1);

				// Get-or-create for the inner map, and below for the list, so a class or property
				// seen again extends the existing entry.
				Map<String, ArrayList<com.lanritec.belvarex.pub.clipboard.ClipboardProperty>> propertyToCalcMap = (Map<String, ArrayList<com.lanritec.belvarex.pub.clipboard.ClipboardProperty>>) classToPropertyMap.get(className);
				if (propertyToCalcMap == null) {
					propertyToCalcMap = new HashMap();
					classToPropertyMap.put(className, propertyToCalcMap);
				}
				ArrayList<com.lanritec.belvarex.pub.clipboard.ClipboardProperty> propertyCalcList = (ArrayList<com.lanritec.belvarex.pub.clipboard.ClipboardProperty>) propertyToCalcMap.get(propertyName);
				if (propertyCalcList == null) {
					propertyCalcList = new ArrayList<com.lanritec.belvarex.pub.clipboard.ClipboardProperty>();
					propertyToCalcMap.put(propertyName, propertyCalcList);
				}
				// Keeps each calculation at most once per property, even when one calculation
				// lists the same input more than once.
				if (!propertyCalcList.contains(thisCalc))
					propertyCalcList.add(thisCalc);
			}
		}

		// Create function to update calculations when a child is added
		fua.addCode("	private void ChildAddInvokeCalculation" + strCircumSuffix + "(String childClass, ClipboardPage childWorkPage) {\n");
		// The quoted text is Java source and runs inside the emitted method, not here.
		fua.addCode("		LogTraceEvent(mCaseTypeHandle, \"\", \"ChildAddInvokeCalculation Start\");\n");
		fua.addCode("\n");
		// The same calculations list is walked by both child-handler loops.
		calculations = pgCaseType.getProperty(".pyCalculations");

		// Stays true only while no calculation has a target property; in that case the updateType
		// parameter line is left out of the handler. Both loops walk the same calculations, so the
		// flag has the same value at both checks.
		boolean isSystemUpdate = true;
		// Set of "class.property" keys shared by all calculations, so an input read by several
		// calculations, or listed twice, emits its branch only once.
		HashSet hs = new HashSet();
		itCalcs = calculations.iterator();
		while (itCalcs.hasNext())
		{
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpCalc = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)itCalcs.next();
			com.lanritec.belvarex.pub.clipboard.ClipboardPage pgCalc = cpCalc.getPageValue();
			String coverProperty = pgCalc.getString(".pyPropertyToCalculate");
			// Calculations without a target are skipped and leave the flag unchanged.
			if (coverProperty.equals(""))
				continue;

			isSystemUpdate = false;
			coverProperty = unquoteName5(coverProperty);
			if (coverProperty.charAt(0) == '.')
			{
				coverProperty = coverProperty.substring(1);
			}

			com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpInputs = pgCalc.getProperty(".pyInputs");
			Iterator itInputs = cpInputs.iterator();
			while (itInputs.hasNext())
			{
				com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpInput = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)itInputs.next();
				com.lanritec.belvarex.pub.clipboard.ClipboardPage pgInput = cpInput.getPageValue();

				String strClassName = pgInput.getString(".pyClass");
				String strPropertyName = pgInput.getString(".pyPropertyName");
				// Only an empty property name is skipped here; unlike the index, an empty class
				// name still gets a branch.
				if (strPropertyName.equals(""))
					continue;
				strPropertyName = unquoteName6(strPropertyName);

				if (strPropertyName.charAt(0) == '.')
				{
					strPropertyName = strPropertyName.substring(1);
				}
				if (hs.contains(strClassName + "." + strPropertyName))
					continue;
				hs.add(strClassName + "." + strPropertyName);

				// quote turns the class name into a Java string literal for the emitted
				// comparison.
				fua.addCode("			if (childClass.equals(" + quoteName7(strClassName) + "))\n");
				fua.addCode("			{\n");
				fua.addCode("				String propName = " + quoteName8(strPropertyName) + ";\n");
				fua.addCode("				String coverPropName = " + quoteName9(coverProperty) + ";\n");
				fua.addCode("				String newValue = childWorkPage.getString(propName);\n");
				fua.addCode("				// Since we are adding the child, treat the old value as 0\n");
				// Passing "0" as the old value makes the whole new value the delta, so a child
				// with Amount 25 adds 25 to each target.
				fua.addCode("				UpdateCalculation" + strCircumSuffix + "(childClass, propName, \"0\", newValue);\n");
				// The emitted code builds a key from the cleaned property name and stores the
				// value just added on the child page under .pzCaseTypeValues with that key.
				fua.addCode("				String changePropHashKey = StringUtils.replaceAll(StringUtils.concat(StringUtils.ASIS, \"_\", new String(StringUtils.pageNameClean(propName))), \"_\", \"pz\");\n");
				fua.addCode("				String oldValRef = StringUtils.concat(StringUtils.ASIS, \".pzCaseTypeValues(\",changePropHashKey ,\")\");\n");
				fua.addCode("				childWorkPage.putString(oldValRef, newValue);\n");
				fua.addCode("			}\n");
				fua.addCode("			\n");
			}
		}

		// Added only when at least one calculation has a target.
		if (!isSystemUpdate) {
			fua.addCode("			tools.putParamValue(\"updateType\",\"calUpdate\");\n");
		}
		fua.addCode("	}\n");
		fua.addCode("\n");

		// Create function to update calculations when a child is removed
		fua.addCode("	private void ChildRemoveInvokeCalculation" + strCircumSuffix + "(String childClass, ClipboardPage childWorkPage) {\n");
		fua.addCode("		LogTraceEvent(mCaseTypeHandle, \"\", \"ChildRemoveInvokeCalculation Start\");\n");
		fua.addCode("\n");
		// A fresh set, so each class and property pair again yields exactly one branch in this
		// handler.
		hs = new HashSet();
		itCalcs = calculations.iterator();
		while (itCalcs.hasNext())
		{
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpCalc = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)itCalcs.next();
			com.lanritec.belvarex.pub.clipboard.ClipboardPage pgCalc = cpCalc.getPageValue();
			String coverProperty = pgCalc.getString(".pyPropertyToCalculate");
			if (coverProperty.equals(""))
				continue;

			isSystemUpdate = false;
			coverProperty = unquoteName1(coverProperty);
			if (coverProperty.charAt(0) == '.')
			{
				coverProperty = coverProperty.substring(1);
			}
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpInputs = pgCalc.getProperty(".pyInputs");
			Iterator itInputs = cpInputs.iterator();
			while (itInputs.hasNext())
			{
				com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpInput = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)itInputs.next();
				com.lanritec.belvarex.pub.clipboard.ClipboardPage pgInput = cpInput.getPageValue();

				String strClassName = pgInput.getString(".pyClass");
				String strPropertyName = pgInput.getString(".pyPropertyName");
				if (strPropertyName.equals(""))
					continue;
				strPropertyName = unquoteName2(strPropertyName);
				if (strPropertyName.charAt(0) == '.')
				{
					strPropertyName = strPropertyName.substring(1);
				}

				if (hs.contains(strClassName + "." + strPropertyName))
					continue;
				hs.add(strClassName + "." + strPropertyName);

				fua.addCode("			if (childClass.equals(" + quoteName3(strClassName) + "))\n");
				fua.addCode("			{\n");
				fua.addCode("				String propName = " + quoteName4(strPropertyName) + ";\n");
				fua.addCode("				String oldValue = childWorkPage.getString(propName);\n");
				fua.addCode("				// Since we are removing the child, treat the new value as 0\n");
				// With "0" as the new value the delta is minus the old value, so removing a child
				// with Amount 25 subtracts 25.
				fua.addCode("				UpdateCalculation" + strCircumSuffix + "(childClass, propName, oldValue, \"0\");\n");
				fua.addCode("			}\n");
				fua.addCode("		\n");
			}
		}

		if (!isSystemUpdate) {
			fua.addCode("			tools.putParamValue(\"updateType\",\"calUpdate\");\n");
		}
		fua.addCode("	}\n");
		fua.addCode("\n");

		// Create function to apply a changed input value to the calculations that use it
		fua.addCode("	private void UpdateCalculation" + strCircumSuffix + "(String workClass, String propName, String oldValue, String newValue) {\n");
		fua.addCode("		LogTraceEvent(mCaseTypeHandle, \"\", \"UpdateCalculation Start\");\n");
		// The emitted code strips a leading dot so incoming names match the dot-less keys used in
		// the branches below.
		fua.addCode("		if (propName.charAt(0) == '.') {propName = propName.substring(1);}\n");

		// HashMap order is unspecified, so the order of the emitted class branches can vary from
		// run to run.
		Iterator classIter = classToPropertyMap.entrySet().iterator();
		while (classIter.hasNext()) {
			Map.Entry classEntry = (Map.Entry) classIter.next();
			String className = classEntry.getKey().toString();

			// check if class is valid...
			ClassInfo ci = fua.getDictionary().getClassInfo(className);
			// Classes the dictionary does not know are skipped entirely, with no branch emitted.
			if (ci == null) {
				continue;
			}
			// The class name is placed directly between quotes, without the quote function used in
			// the child handlers.
			fua.addCode("		if(workClass.equals(\"" + className + "\")) {\n");

			Map propertyToCalcMap = (Map) classEntry.getValue();
			Iterator propertyIter = propertyToCalcMap.entrySet().iterator();
			// The first emitted property branch is a plain if and later ones are prefixed with
			// else, so a changed property matches at most one branch per class.
			boolean firstBranch = true;
			while (propertyIter.hasNext()) {
				Map.Entry propertyEntry = (Map.Entry) propertyIter.next();
				String sourcePropertyName = propertyEntry.getKey().toString();

				// Properties without terminal property info are skipped before firstBranch
				// changes, so a skipped property never leaves a dangling else.
				ImmutablePropertyInfo source_ipi = ci.getImmutableTerminalPropertyInfo(sourcePropertyName);
				if (source_ipi == null) 
					continue;

				Iterator<com.lanritec.belvarex.pub.clipboard.ClipboardProperty> calcs = ((ArrayList<com.lanritec.belvarex.pub.clipboard.ClipboardProperty>) propertyEntry.getValue()).iterator();
				if (!firstBranch) {
					fua.addCode("			else\n");
				}
				firstBranch = false;
				fua.addCode("			if(propName.equals(\"" + sourcePropertyName + "\")) {\n");
				
				while (calcs.hasNext()) {
					com.lanritec.belvarex.pub.clipboard.ClipboardProperty thisCalc = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) calcs.next();
					// Targets are normalized the same way as input names: unquote, then drop one
					// leading dot.
					String destPropertyName = thisCalc.getPageValue().getString("pyPropertyToCalculate");
					destPropertyName = unquoteName0(destPropertyName);
					if (destPropertyName != null && destPropertyName.length() > 0 && destPropertyName.charAt(0) == '.')
						destPropertyName = destPropertyName.substring(1);
					// A calculation with an empty target adds no call, which can leave an emitted
					// branch with an empty body.
					if (destPropertyName == null || destPropertyName.length() == 0)
						continue;

					// The source type character is written into the emitted call as a char
					// literal.
					char sourcePropertyType = source_ipi.getType();
					
					// If the case type's class is missing from the dictionary no call is emitted,
					// and the branch stays empty.
					ClassInfo cover_ci = fua.getDictionary().getClassInfo(coverClassName);
					if (cover_ci == null)
						continue;

					// The emitted call applies the delta to myStepPage, named as the cover page,
					// for this target.
					fua.addCode("				DeltaSumDest" + strCircumSuffix + "((com.lanritec.belvarex.priv.clipboard.PegaClipboardPage)myStepPage, \"" + destPropertyName + "\", '"+sourcePropertyType+"', oldValue, newValue);\n");					
				}

				fua.addCode("			}\n");
			}
			
			fua.addCode("		}\n");
		}

		fua.addCode("	}\n");
		if (classIter.hasNext()) {
			fua.addCode("		else\n");
		}

		fua.addCode("\n");

		// Create function to update destination
		fua.addCode("	protected void DeltaSumDest" + strCircumSuffix + "(com.lanritec.belvarex.priv.clipboard.PegaClipboardPage aCoverPage, String aTargetPropertyName, char aSourceType, String aOldValue, String aNewValue) {\n");
		// A null or empty old or new value counts as "0", so a missing value contributes nothing
		// to the delta.
		fua.addCode("		if(aOldValue == null || \"\".equals(aOldValue)) {aOldValue=\"0\";}\n");
		fua.addCode("		if(aNewValue == null || \"\".equals(aNewValue)) {aNewValue=\"0\";}\n");
		fua.addCode("		com.lanritec.belvarex.priv.clipboard.PegaClipboardProperty property = (com.lanritec.belvarex.priv.clipboard.PegaClipboardProperty)aCoverPage.getProperty(aTargetPropertyName);\n");
		// A change record is created on every call, even when no numeric branch below changes the
		// target.
		fua.addCode("		ClipboardPage changedPropertyPage = tools.createPage(\"Embed-CaseTypeContext-ChangedProperty\", \"\");\n");
		fua.addCode("		changedPropertyPage.putString(\".pyPropertyName\", aTargetPropertyName);\n");
		// The destination type comes from the cover page's class, separately from the source type
		// passed in.
		fua.addCode("		char aDestinationType = tools.getDictionary().getClassInfo(aCoverPage.getClassName()).getImmutablePropertyInfo(aTargetPropertyName).getType();\n");
		// For an integer target a double delta is truncated by the cast: going from 1.0 to 3.7
		// gives 2.7, which adds 2; a source type matching no branch leaves the delta at 0 and
		// rewrites the same value.
		fua.addCode("		if (aDestinationType == ImmutablePropertyInfo.TYPE_INTEGER) {\n");

		fua.addCode("			int delta = 0;\n");
		fua.addCode("			if (aSourceType == ImmutablePropertyInfo.TYPE_INTEGER) {delta = getDeltaInt(aNewValue, aOldValue);}\n");
		fua.addCode("			else if (aSourceType == ImmutablePropertyInfo.TYPE_DOUBLE) {delta = (int)getDeltaDouble(aNewValue, aOldValue);}\n");
		fua.addCode("			else if (aSourceType == ImmutablePropertyInfo.TYPE_DECIMAL) {delta = getDeltaDecimal(aNewValue, aOldValue).intValue();}\n");

		fua.addCode("			int oldTargetValue = aCoverPage.getInteger(aTargetPropertyName);\n");
		fua.addCode("			changedPropertyPage.getProperty(\".pzOldValue\").setValue(oldTargetValue);\n");
		fua.addCode("			int newTargetValue = oldTargetValue + delta;\n");
		fua.addCode("			changedPropertyPage.getProperty(\".pzNewValue\").setValue(newTargetValue);\n");
		// Each numeric branch sets its own entry code on the property before storing the new
		// value.
		fua.addCode("			property.setEntryCode(\"sNN\");\n");
		fua.addCode("			property.setValue(newTargetValue);\n");

		fua.addCode("		} else if (aDestinationType == ImmutablePropertyInfo.TYPE_DOUBLE) {\n");

		// For a double target, integer and decimal deltas are widened; going from "10" to "15" on
		// an integer source adds 5.0.
		fua.addCode("			double doubleDeltaValue = 0.0;\n");
		fua.addCode("			if (aSourceType == ImmutablePropertyInfo.TYPE_INTEGER) {doubleDeltaValue = getDeltaInt(aNewValue, aOldValue);}\n");
		fua.addCode("			else if (aSourceType == ImmutablePropertyInfo.TYPE_DOUBLE) {doubleDeltaValue = getDeltaDouble(aNewValue, aOldValue);}\n");
		fua.addCode("			else if (aSourceType == ImmutablePropertyInfo.TYPE_DECIMAL) {doubleDeltaValue = getDeltaDecimal(aNewValue, aOldValue).doubleValue();}\n");

		fua.addCode("			double resultDouble = aCoverPage.getDouble(aTargetPropertyName);\n");
		fua.addCode("			changedPropertyPage.getProperty(\".pzOldValue\").setValue(resultDouble);\n");
		fua.addCode("			resultDouble += doubleDeltaValue;\n");
		fua.addCode("			changedPropertyPage.getProperty(\".pzNewValue\").setValue(resultDouble);\n");
		fua.addCode("			property.setEntryCode(\"sEN\");\n");
		fua.addCode("			property.setValue(resultDouble);\n");

		fua.addCode("		} else if (aDestinationType == ImmutablePropertyInfo.TYPE_DECIMAL) {\n");

		// For a decimal target the delta stays null for an unmatched source type; the target is
		// then left untouched and the change page gets neither value.
		fua.addCode("			BigDecimal decimalDeltaValue = null;\n");
		fua.addCode("			if (aSourceType == ImmutablePropertyInfo.TYPE_INTEGER) {decimalDeltaValue = new BigDecimal(getDeltaInt(aNewValue, aOldValue));}\n");
		fua.addCode("			else if (aSourceType == ImmutablePropertyInfo.TYPE_DOUBLE) {decimalDeltaValue = new BigDecimal(getDeltaDouble(aNewValue, aOldValue));}\n");
		fua.addCode("			else if (aSourceType == ImmutablePropertyInfo.TYPE_DECIMAL) {decimalDeltaValue = getDeltaDecimal(aNewValue, aOldValue);}\n");
		fua.addCode("			if (decimalDeltaValue != null) {\n");
		fua.addCode("				BigDecimal resultDecimal = aCoverPage.getBigDecimal(aTargetPropertyName);\n");
		fua.addCode("				changedPropertyPage.getProperty(\".pzOldValue\").setValue(resultDecimal);\n");
		fua.addCode("				resultDecimal = resultDecimal.add(decimalDeltaValue);\n");
		fua.addCode("				changedPropertyPage.getProperty(\".pzNewValue\").setValue(resultDecimal);\n");
		fua.addCode("				property.setEntryCode(\"sRN\");\n");
		fua.addCode("				property.setValue(resultDecimal);\n");
		fua.addCode("			}\n");

		fua.addCode("		}\n");
		// The change record is appended only when a pyCaseTypeContextOut page exists; otherwise it
		// is dropped.
		fua.addCode("		ClipboardPage pyCaseTypeContextOut = tools.findPage(\"pyCaseTypeContextOut\");\n");
		fua.addCode("		if(pyCaseTypeContextOut != null) {\n");
		fua.addCode("			pyCaseTypeContextOut.getProperty(\".pzChangedProperties\").add(changedPropertyPage);\n");
		fua.addCode("		}\n");
		fua.addCode("		tools.getDictionary().validate(property, false);\n");							// validate property so calculations are reevaluated with recalculate
		fua.addCode("	}\n");
	}

	/**
	 * getRuleSetForUnqualifiedVersion reads entries 4 and 2 of this array.
	 */
	private static final String[] pzMetadataString = {"pzUpdateCalculation", "RULE-UTILITY-FUNCTION CASETYPEFUA PZUPDATECALCULATION #20180713T133137.495 GMT", "08-01-01", "20180713T133137.495 GMT", "Pega-ProcessEngine", "Final"};
	/**
	 * Returns the shared array itself, so every caller sees the same instance.
	 */
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	/**
	 * A new two-element array each time, holding entry 4 first and entry 2 second.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

// linked library function call sites, each cached in its own cell

private static String unquote( String operand ) {
	// The first call links the library unquote function and caches the call site in cell 0; a
	// linking failure is cached as well, so each later call rethrows the same error without trying
	// again.
	Linkage linkage = Linkage.cells.get(0);

	if (linkage == null)
	{
		try {
			// keep installs only into an empty cell, so when two threads link at once both
			// continue with the first value stored.
			linkage = 
				Linkage.keep(
					0, 
					Linkage.site(
						linkFunctionHandle(), 
						java.lang.invoke.MethodHandles.lookup(), 
						"unquote", 
						stringToStringType(), 
						"pega_rules_default", 
						"unquote--(String)"), 
					null);
		} catch (final LinkageError error) {
			linkage = Linkage.keep(0, null, error);
		}
	}
	try {
		// invokeExact needs the exact type (String)String; the cast on the result fixes the call's
		// return type, and site has already checked the target against that type.
		return (java.lang.String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(operand);
	} catch (final Throwable throwable) {
		// pass rethrows whatever the target threw, checked or not, without wrapping it.
		throw Linkage.pass(throwable);
	}
}

private static java.lang.invoke.MethodHandle linkFunctionHandle() {
	// Cell 1 holds the bootstrap handle shared by every function site in this class; a failed
	// lookup is turned into a LinkageError and cached like any other failure.
	Linkage linkage = Linkage.cells.get(1);

	if (linkage == null)
	{
		try {
			linkage = 
				Linkage.keep(
					1, 
					java.lang.invoke.MethodHandles.lookup().findStatic(
						IdyLibraryCallLinkageHandler.class, 
						"linkFunction", 
						linkFunctionType()), 
					null);
		} catch (final java.lang.ReflectiveOperationException reflectiveOperation) {
			linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperation));
		} catch (final LinkageError error) {
			linkage = Linkage.keep(1, null, error);
		}
	}
	return (java.lang.invoke.MethodHandle)linkage.get();
}

private static java.lang.invoke.MethodType linkFunctionType() {
	// The bootstrap takes a lookup, a name, a method type and an Object array, and returns a
	// CallSite.
	return 
		java.lang.invoke.MethodType.methodType(
			java.lang.invoke.CallSite.class, 
			(java.lang.Class<?>[])(new java.lang.Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class }));
}

private static java.lang.invoke.MethodType stringToStringType() {
	// The exact type each quote and unquote site must have; site compares the returned call site's
	// target against it.
	return 
		java.lang.invoke.MethodType.methodType(String.class, (java.lang.Class<?>[])(new java.lang.Class<?>[] { String.class }));
}

private static String unquoteName0( String operand ) {
	// Same linking as unquote, cached in cell 2; normalizes each calculation target in the
	// dispatcher loop.
	Linkage linkage = Linkage.cells.get(2);

	if (linkage == null)
	{
		try {
			linkage = 
				Linkage.keep(
					2, 
					Linkage.site(
						linkFunctionHandle(), 
						java.lang.invoke.MethodHandles.lookup(), 
						"unquote", 
						stringToStringType(), 
						"pega_rules_default", 
						"unquote--(String)"), 
					null);
		} catch (final LinkageError error) {
			linkage = Linkage.keep(2, null, error);
		}
	}
	try {
		return (java.lang.String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(operand);
	} catch (final Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static String unquoteName1( String operand ) {
	// Same linking as unquote, cached in cell 3; normalizes the target of each calculation in the
	// removal loop.
	Linkage linkage = Linkage.cells.get(3);

	if (linkage == null)
	{
		try {
			linkage = 
				Linkage.keep(
					3, 
					Linkage.site(
						linkFunctionHandle(), 
						java.lang.invoke.MethodHandles.lookup(), 
						"unquote", 
						stringToStringType(), 
						"pega_rules_default", 
						"unquote--(String)"), 
					null);
		} catch (final LinkageError error) {
			linkage = Linkage.keep(3, null, error);
		}
	}
	try {
		return (java.lang.String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(operand);
	} catch (final Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static String unquoteName2( String operand ) {
	// Same linking as unquote, cached in cell 4; normalizes input property names in the removal
	// loop.
	Linkage linkage = Linkage.cells.get(4);

	if (linkage == null)
	{
		try {
			linkage = 
				Linkage.keep(
					4, 
					Linkage.site(
						linkFunctionHandle(), 
						java.lang.invoke.MethodHandles.lookup(), 
						"unquote", 
						stringToStringType(), 
						"pega_rules_default", 
						"unquote--(String)"), 
					null);
		} catch (final LinkageError error) {
			linkage = Linkage.keep(4, null, error);
		}
	}
	try {
		return (java.lang.String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(operand);
	} catch (final Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static String quoteName3( String operand ) {
	// Links the library quote function into cell 5; turns class names into literals for the
	// removal handler.
	Linkage linkage = Linkage.cells.get(5);

	if (linkage == null)
	{
		try {
			linkage = 
				Linkage.keep(
					5, 
					Linkage.site(
						linkFunctionHandle(), 
						java.lang.invoke.MethodHandles.lookup(), 
						"quote", 
						stringToStringType(), 
						"pega_rules_default", 
						"quote--(String)"), 
					null);
		} catch (final LinkageError error) {
			linkage = Linkage.keep(5, null, error);
		}
	}
	try {
		return (java.lang.String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(operand);
	} catch (final Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static String quoteName4( String operand ) {
	// quote, cached in cell 6; turns property names into literals for the removal handler.
	Linkage linkage = Linkage.cells.get(6);

	if (linkage == null)
	{
		try {
			linkage = 
				Linkage.keep(
					6, 
					Linkage.site(
						linkFunctionHandle(), 
						java.lang.invoke.MethodHandles.lookup(), 
						"quote", 
						stringToStringType(), 
						"pega_rules_default", 
						"quote--(String)"), 
					null);
		} catch (final LinkageError error) {
			linkage = Linkage.keep(6, null, error);
		}
	}
	try {
		return (java.lang.String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(operand);
	} catch (final Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static String unquoteName5( String operand ) {
	// unquote, cached in cell 7; normalizes calculation targets in the add loop.
	Linkage linkage = Linkage.cells.get(7);

	if (linkage == null)
	{
		try {
			linkage = 
				Linkage.keep(
					7, 
					Linkage.site(
						linkFunctionHandle(), 
						java.lang.invoke.MethodHandles.lookup(), 
						"unquote", 
						stringToStringType(), 
						"pega_rules_default", 
						"unquote--(String)"), 
					null);
		} catch (final LinkageError error) {
			linkage = Linkage.keep(7, null, error);
		}
	}
	try {
		return (java.lang.String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(operand);
	} catch (final Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static String unquoteName6( String operand ) {
	// unquote, cached in cell 8; normalizes input property names in the add loop.
	Linkage linkage = Linkage.cells.get(8);

	if (linkage == null)
	{
		try {
			linkage = 
				Linkage.keep(
					8, 
					Linkage.site(
						linkFunctionHandle(), 
						java.lang.invoke.MethodHandles.lookup(), 
						"unquote", 
						stringToStringType(), 
						"pega_rules_default", 
						"unquote--(String)"), 
					null);
		} catch (final LinkageError error) {
			linkage = Linkage.keep(8, null, error);
		}
	}
	try {
		return (java.lang.String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(operand);
	} catch (final Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static String quoteName7( String operand ) {
	// quote, cached in cell 9; turns class names into literals for the add handler.
	Linkage linkage = Linkage.cells.get(9);

	if (linkage == null)
	{
		try {
			linkage = 
				Linkage.keep(
					9, 
					Linkage.site(
						linkFunctionHandle(), 
						java.lang.invoke.MethodHandles.lookup(), 
						"quote", 
						stringToStringType(), 
						"pega_rules_default", 
						"quote--(String)"), 
					null);
		} catch (final LinkageError error) {
			linkage = Linkage.keep(9, null, error);
		}
	}
	try {
		return (java.lang.String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(operand);
	} catch (final Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static String quoteName8( String operand ) {
	// quote, cached in cell 10; turns input property names into literals for the add handler.
	Linkage linkage = Linkage.cells.get(10);

	if (linkage == null)
	{
		try {
			linkage = 
				Linkage.keep(
					10, 
					Linkage.site(
						linkFunctionHandle(), 
						java.lang.invoke.MethodHandles.lookup(), 
						"quote", 
						stringToStringType(), 
						"pega_rules_default", 
						"quote--(String)"), 
					null);
		} catch (final LinkageError error) {
			linkage = Linkage.keep(10, null, error);
		}
	}
	try {
		return (java.lang.String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(operand);
	} catch (final Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static String quoteName9( String operand ) {
	// quote, cached in cell 11; turns target property names into literals for the add handler.
	Linkage linkage = Linkage.cells.get(11);

	if (linkage == null)
	{
		try {
			linkage = 
				Linkage.keep(
					11, 
					Linkage.site(
						linkFunctionHandle(), 
						java.lang.invoke.MethodHandles.lookup(), 
						"quote", 
						stringToStringType(), 
						"pega_rules_default", 
						"quote--(String)"), 
					null);
		} catch (final LinkageError error) {
			linkage = Linkage.keep(11, null, error);
		}
	}
	try {
		return (java.lang.String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(operand);
	} catch (final Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

/**
 * Each instance holds either a linked value or the LinkageError raised while linking it, never
 * replaced once stored.
 */
private static final class Linkage {
	
	/**
	 * Twelve cells: cell 1 holds the bootstrap handle and cells 0 and 2 to 11 each hold one
	 * function call site.
	 */
	final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(12);
	
	final Object value;
	
	final LinkageError error;
	
	/**
	 * compareAndSet writes only into an empty cell and the method returns whatever the cell then
	 * holds, so the first stored result wins, even when a later attempt succeeded where the first
	 * failed.
	 */
	static Linkage keep( final int cell, final Object value, final LinkageError error ) {
		cells.compareAndSet(
			cell, 
			null, 
			new Linkage(
				value, 
				error));
		return cells.get(cell);
	}
	
	Linkage( final Object value, final LinkageError error ) {
		this.value=value;
		this.error=error;
	}
	
	/**
	 * A cached failure is thrown again on every call, so one failed link makes that call point
	 * fail each time it is used.
	 */
	Object get() {
		if (error != null) {
			throw error;
		} else {
			return value;
		}
	}
	
	static Object constant( final MethodHandle target, final Object... argumentSite ) {
		try {
			if ((target.type().parameterCount() < 2) || (target.type().parameterType(0) != MethodHandles.Lookup.class)) {
				throw new BootstrapMethodError();
			} else {
				return MethodHandles.identity((java.lang.Class<? extends Object>)argumentSite[2]).invoke(target.invokeWithArguments(argumentSite));
			}
		} catch (final Error error) {
			throw error;
		} catch (final Throwable throwable) {
			throw new BootstrapMethodError(throwable);
		}
	}
	
	/**
	 * argumentSite[2] is the requested method type, because the arguments run lookup, name, type
	 * and then the extra strings.
	 */
	static Object site( final MethodHandle target, final Object... argumentSite ) {
		try {
			Object result;
			result = target.invokeWithArguments(argumentSite);
			// A result that is not a CallSite, or whose target type differs, raises a runtime
			// exception that the catch below wraps in BootstrapMethodError, a LinkageError, so
			// callers catching LinkageError cache it.
			if ((result instanceof CallSite)) {
				if (((CallSite)result).getTarget().type().equals(argumentSite[2])) {
					return result;
				} else {
					throw new WrongMethodTypeException();
				}
			} else {
				throw new ClassCastException();
			}
		} catch (final Error error) {
			throw error;
		} catch (final Throwable throwable) {
			throw new BootstrapMethodError(throwable);
		}
	}
		
		/**
		 * Uses the exception's cause when it is already a LinkageError; otherwise it maps the
		 * exception to the matching error, for example a NoSuchMethodException without a cause
		 * becomes a NoSuchMethodError whose cause is that exception.
		 */
		static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError)error.getCause();
			} else {
				LinkageError initialized;
				// IncompatibleClassChangeError is the default for reflective exceptions that match
				// none of the three checks below.
				initialized = new IncompatibleClassChangeError(error.getMessage());
				if (error instanceof IllegalAccessException) {
					initialized = new IllegalAccessError(error.getMessage());
				}
				if (error instanceof NoSuchMethodException) {
					initialized = new NoSuchMethodError(error.getMessage());
				}
				if (error instanceof NoSuchFieldException) {
					initialized = new NoSuchFieldError(error.getMessage());
				}
				initialized.initCause((error.getCause() == null) ? error : error.getCause());
				return initialized;
			}
		}
	
	/**
	 * T is inferred as RuntimeException at each call site, so checked exceptions escape
	 * undeclared; the declared return type lets callers write throw Linkage.pass(...), although
	 * the method never returns.
	 */
	static <T extends Throwable> RuntimeException pass( final Throwable throwable ) throws T {
		throw ((T)throwable);
	}
}
}
