/*
 * Generates Java source, at assembly time, for an activity step that queries instances of a class
 * into a list page, and checks the step's parameters along the way. executeActivityMethod reads
 * the step's named parameters (ObjClass, MaxRecords, UseLightWeightList or ReadOnly, Logic,
 * PageName, GetRowKey, RowKey) and its repeating rows (Label, Select, Field, Value, Condition,
 * Sort). For each row it appends code that fills a shared content page, select page and condition
 * page. It then appends code that builds SQL through the report content builder, runs it into the
 * browse page, and removes the temporary pages in a finally block. The private helpers resolve the
 * class expression, split the Logic text, map condition names and query class definitions;
 * problems are reported as messages on the parameter properties instead of being thrown.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.exec.internal.basic.RuleSetSpecificationCacheImpl;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Steps method for activity code.
 * 
 */
public class MethodObjBrowse implements ExecuteStepMethod {
	/**
	 * Registers this class's source identifier with ModuleVersion when the class is loaded.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: MethodObjBrowse.java 184140 2016-03-29 05:07:12Z devuser $");
	/**
	 * Logger used by the assembly-time database error branches below.
	 */
	private static final LogHelper oLog = new LogHelper(MethodObjBrowse.class);

	/**
	 * Appends code to aContext.mFUA in a fixed order: page setup, per-row select and condition
	 * code, fallback column selection, optional criteria resolution, then the query with its
	 * cleanup block. Outside the early return below, code is always produced, even when validation
	 * messages were added.
	 */
	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext) {
		// Set before the early return, so the flag is raised even when no code is generated.
		aContext.mMustEndConsolidatedBlock = true;

		// Don't generate any code if a required input value is not present
		// while editing
		if (aContext.mFUA.isEditing()) {
			// Only while editing does a missing required parameter stop generation; otherwise the
			// method carries on with whatever values are present.
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
				return;
		}

		Assembler aFUA = aContext.mFUA;
		// objClass is a Java expression (the tertiary form) that is pasted verbatim into the
		// emitted code; sObjClassName is a working copy that becomes the bare class name when the
		// class is constant.
		String objClass = getClassToList(aContext);
		ClipboardProperty objClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjClass");
		String sObjClassName = objClass;
		boolean isClassnameConstant = false;

		// Validation for reference and pattern property in ObjClass
		if (sObjClassName.length() > 0 && !sObjClassName.equals("\"\"") &&
				!objClassRef.toString().contains(".") &&
				(!sObjClassName.startsWith("@") || sObjClassName.startsWith("@baseclass"))) {
			// The class counts as constant only when the expression is non-empty, is not the empty
			// literal "\"\"", the ObjClass property's text has no dot, and it does not start with
			// "@" unless it starts with "@baseclass".
			isClassnameConstant = true;
			// Quotes are stripped so the bare name can be used in dictionary and class-definition
			// lookups, while objClass keeps its quotes for code emission.
			sObjClassName = StringUtils.unquote(sObjClassName);
			if (aContext.mFUA.isEditing()) {
				// Builds the instance key of the class rule named by the constant and passes it,
				// with the ObjClass property, to validateAndUpdateReferencingRules while editing.
				StringMap instancekeys = new HashStringMap();
				instancekeys.putString("pxObjClass", "Rule-Obj-Class");
				instancekeys.putString("pyClassName", sObjClassName);
				ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjClass"), sObjClassName);
			}
		}

		ClipboardProperty maxRecordsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MaxRecords");
		String maxrecords = maxRecordsRef.getStringValue();

		// A blank MaxRecords becomes the literal "10000"; otherwise the expression is translated.
		// Either way the result is appended unquoted into a putString call, so it must be a Java
		// string expression.
		if (maxrecords != null && maxrecords.trim().length() != 0) {
			CodeGenerator maxrecordsValue = aFUA.getStringForExpression(maxrecords, maxRecordsRef, true, true);
			maxrecords = maxrecordsValue.getTertiary();
		} else {
			maxrecords = "\"10000\"";
		}

		ClipboardProperty readOnlyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("UseLightWeightList");
		// UseLightWeightList takes precedence; ReadOnly is read only when it holds the empty
		// string.
		if ("".equals(readOnlyRef.getStringValue())) {// fall back to the ReadOnly parameter
			readOnlyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReadOnly");
		}
		// makeVL decides whether selected fields are also written as pyMapping entries on the
		// browse page.
		boolean makeVL = StringUtils.interpretBoolean(readOnlyRef.getStringValue());
		// When the step did not ask for a lightweight list, system settings may still enable one,
		// but only for a constant class; an explicit true is kept here and may only be turned off
		// later.
		if (false == makeVL) {
			if (isClassnameConstant) {
				boolean isPegaRuleSet = false;
				try {
					// Get the ruleset of the Activity from which this method was called
					String ruleSet = aContext.mActivityDefinition.getStringIfPresent(".pxInstanceLockedRuleSet");
					// The activity's locked ruleset is preferred; .pyRuleSet is used when that is
					// empty or absent.
					if ("".equals(ruleSet) || ruleSet == null) {
						ruleSet = aContext.mActivityDefinition.getStringIfPresent(".pyRuleSet");
					}
					isPegaRuleSet = RuleSetSpecificationCacheImpl.getCache().getInstance(null, ruleSet, null, false).isTypePega();
				} catch (BadRulesetException e) {
					// A ruleset that cannot be resolved is treated as non-core, so the
					// customer-rules setting decides.
					isPegaRuleSet = false;
				}

				// The two dynamic settings have opposite defaults: when unset, core rules get a
				// lightweight list and other rules do not; a set value is parsed by
				// PRStringFormat.pegaToBoolean.
				if (isPegaRuleSet) {// rule is in a Pega ruleset
					String strEnabledForPrpc = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RulesEngine", "clipboard/lightWeightList/enableForCorePRPCRules");
					// Lightweight list is enabled for core PRPC rules by default
					makeVL = (strEnabledForPrpc == null ? true : PRStringFormat.pegaToBoolean('T', strEnabledForPrpc, true, null));
				} else {
					String strEnabledForCustomer = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RulesEngine", "clipboard/lightWeightList/enableForCustomerrules");
					// Lightweight list is disabled for customer rules by default
					makeVL = (strEnabledForCustomer == null ? false : PRStringFormat.pegaToBoolean('T', strEnabledForCustomer, false, null));
				}
			} else {
				makeVL = false;// Class name is variable
			}
		}
		// Mapping indices start at 1 and advance only when a selected field is mapped, so they
		// stay contiguous; fields A (selected), B (not selected), C (selected) get indices 1 and
		// 2.
		int mappingIndex = 1;

		ClipboardProperty logicRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Logic");
		String strLogic = logicRef.getStringValue();

		// Logic Validation - Start
		ArrayList al_criteriaParsed = getLogicElements(strLogic);
		ArrayList al_parameterParsed = new ArrayList();
		// Logic Validation - End

		ClipboardProperty pageNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageName");
		String pageName = pageNameRef.getStringValue();
		// The emitted code first resolves PageName into browsePage; if that gives null it creates
		// a new Code-Pega-List page with that name, otherwise it clears the page and resets its
		// class so earlier results are discarded.
		aFUA.addCode("ClipboardPage browsePage = null;\n");

		AssemblerHelperImpl.generatePageReference(aFUA, "browsePage", pageName, pageNameRef, false, aContext.mCurrentStepContext.mStepPageProperty);

		aFUA.addCode("if (browsePage == null) {\n").append("browsePage = tools.getThread().createPage(\"Code-Pega-List\", \"").append(pageName).append("\");\n");
		aFUA.addCode("} else {\n").append("browsePage.clear();\n").append("browsePage.putString(\"pxObjClass\", \"Code-Pega-List\");\n}\n");

		// objClass and maxrecords are already Java expressions, so they are appended without
		// quoting.
		aFUA.addCode("browsePage.putString(\"pyObjClass\", ").append(objClass).append(");\n");
		aFUA.addCode("browsePage.putString(\"pyMaxRecords\", ").append(maxrecords).append(");\n");

		aFUA.addCode("\n");

		// The emitted code builds a temporary list-view container whose .pyContentSource page
		// carries the query definition: the raw Logic text (quoted here), the class as data
		// source, and pyTranslateFromLocale.
		aFUA.addCode("ClipboardPage cpLVContainer = tools.createPage(\"Rule-Obj-ListView\", null);\n");
		aFUA.addCode("ClipboardPage contentPage = cpLVContainer.getPage(\".pyContentSource\");\n");
		aFUA.addCode("contentPage.putString(\"pxObjClass\", \"Embed-ListParams\");\n");
		aFUA.addCode("contentPage.putString(\"pyCriteriaLogic\", ").append(StringUtils.quote(strLogic)).append(");\n");
		aFUA.addCode("contentPage.putString(\"pyDataSource\", ").append(objClass).append(");\n");
		aFUA.addCode("contentPage.putString(\"pyTranslateFromLocale\", \"true\");\n");

		boolean getRowKey = StringUtils.interpretBoolean(aContext.mCurrentStepContext.mStepNamedParm.getString("GetRowKey"));
		// The boolean is written as the literal text true or false.
		aFUA.addCode("contentPage.putString(\"pyGetRowKey\", \"").append(getRowKey).append("\");\n");

		ClipboardProperty rowKey = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RowKey");
		// GetRowKey without a RowKey only adds ValueRequired; generation continues.
		if (getRowKey && (rowKey.getStringValue() == null || "".equals(rowKey.getStringValue().trim()))) {
			rowKey.addMessage("ValueRequired");
		}
		String rowKeyString = rowKey.getStringValue();
		// A leading dot is dropped before translation, so ".pyID" is translated as "pyID" and the
		// result is stored in pyRowKey.
		if (rowKey.getStringValue().startsWith(".")) {
			rowKeyString = rowKey.getStringValue().substring(1);
		}
		CodeGenerator rowKeyGenCode = aFUA.getStringForExpression(rowKeyString, rowKey, true);
		aFUA.addCode("contentPage.putString(\"pyRowKey\", ").append(rowKeyGenCode.getTertiary()).append(");\n");

		// One selectPage is created and reused: each selected row overwrites its pyField and
		// pySort and adds it to pySelectFields again.
		aFUA.addCode("ClipboardPage selectPage = tools.createPage(\"Embed-Fields\", null);\n");
		// paramPage is created in the emitted code only on the first row with a condition, so it
		// remains null otherwise.
		aFUA.addCode("ClipboardPage paramPage = null;\n");

		boolean isConditionExist = false;
		// arrFields holds fields already selected, so a field repeated across rows is selected
		// once, with the first row's sort.
		ArrayList arrFields = new ArrayList();

		Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
		boolean isNoColumnSelected = true;
		// Set when some row's value is a list or group expression, which makes the emitted code
		// resolve conditions at runtime.
		boolean isResolveInvocationRequired = false;

		if (false == isClassnameConstant) {// Class name is variable
			// A variable class always disables the lightweight list, even when the step requested
			// it explicitly.
			makeVL = false;
		}
		// Check if it could be made a lightweight list.
        // If it contains non scalar properties then set makeVL=false
		if (isClassnameConstant && makeVL) {
            // First pass over the rows: any Field whose dictionary entry is not string mode turns
            // the lightweight list off; fields without dictionary info, or an unknown class, leave
            // it on.
            ClassInfo cInfo = aFUA.getDictionary().getClassInfo(sObjClassName);
            if (cInfo != null) {
                while (paramList.hasNext()) {
                    ClipboardProperty nextParam = (ClipboardProperty) paramList.next();
                    ClipboardPage thisParampage = nextParam.getPageValue();
                    String fieldParam = thisParampage.getString("Field");
                    ImmutablePropertyInfo info = cInfo.getImmutableTerminalPropertyInfo(fieldParam);
                    if (info != null && !info.isModeString()) {
                        makeVL = false;
                        break;
                    }
                }
            }
        }

		// A fresh iterator is needed because the first pass may have consumed the previous one.
		paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();

		// Second pass: validates each row and emits its select and condition code; rows with a
		// blank Field are skipped entirely, including their Label, Value and Sort.
		while (paramList.hasNext()) {

			ClipboardProperty nextParam = (ClipboardProperty) paramList.next();
			ClipboardPage thisParamPage = nextParam.getPageValue();

			ClipboardProperty labelParamRef = thisParamPage.getProperty("Label");
			String labelParam = labelParamRef.getStringValue();

			ClipboardProperty selectParamRef = thisParamPage.getProperty("Select");
			boolean selectParam = StringUtils.interpretBoolean(selectParamRef.getStringValue());

			ClipboardProperty fieldParamRef = thisParamPage.getProperty("Field");
			String fieldParam = fieldParamRef.getStringValue();

			ClipboardProperty valueParamRef = thisParamPage.getProperty("Value");
			String valueParam = valueParamRef.getStringValue().trim();

			if (fieldParam != null && fieldParam.trim().length() != 0) {

				// The leading dot is removed only for the identifier check; dictionary checks and
				// emitted code use fieldParam as entered.
				String tempFieldParam = fieldParam;
				if(tempFieldParam.startsWith(".")){
					tempFieldParam = tempFieldParam.substring(1);
				}

				boolean isPropExposed = true;
				boolean caseSameProp = true;
				if (tempFieldParam.trim().length() != 0) {
					if(!tempFieldParam.contains(".") && !tempFieldParam.contains("(") && !tempFieldParam.contains("")){
						boolean isPropValid = PropertyReference.isValidIdentifier(tempFieldParam);
						if (!isPropValid) {
							fieldParamRef.addMessage(StringUtils.concat(0, fieldParam, " Contains Invalid Characters"));
						}
					}
					// With a constant class, the field must resolve in the dictionary and must not
					// pass through a linked property; each failure adds a tab-separated message.
					if (isClassnameConstant) {

						// Check that the field exists in the class
						boolean isPropExist = aFUA.getDictionary().validateReference(sObjClassName, fieldParam);
						if (!isPropExist) {
							fieldParamRef.addMessage(StringUtils.concat(0, "UnknownProperty\t", sObjClassName, fieldParam));
						}

						// Make sure no linked/reference property in property reference.
						boolean isGatewayReference = aFUA.getDictionary().isThereAnyLinkedPropertyInThisPropertyReference(sObjClassName, fieldParam);
						if (isGatewayReference) {
							fieldParamRef.addMessage(StringUtils.concat(0, "LinkedPropertyCannotUse\t", sObjClassName, fieldParam));
						}
					}

					// Both helpers look up the class definition from the unquoted objClass and
					// return true when it cannot be found or the lookup fails, so no message
					// follows.
					isPropExposed = isPropertyExposed(aFUA, objClass, fieldParam);

					caseSameProp = hasSameCase(aFUA, objClass, fieldParam);
				}

				ClipboardProperty conditionParamRef = thisParamPage.getProperty("Condition");
				String conditionParam = getProperCondition(conditionParamRef.getStringValue());

				boolean isConditionValueScalar = true;
				if (!valueParam.equals("")) {
					// This code checks if constant is provided in double quotes or valuelist used for conditional operator
					if ((valueParam.startsWith("\"") && valueParam.endsWith("\"")) || valueParam.indexOf("\\") > -1) {
						valueParam = StringUtils.concat(0, "\"\\\"", StringUtils.unquote(valueParam), "\\\"\"");
					} else {
						CodeGenerator valueParamCode = aFUA.translateExpression(valueParam, valueParamRef, null, true, true);
						char mode = valueParamCode.getMode();
						// When translation reports generated type 1 with mode 'l' or 'g', the raw
						// text is quoted for runtime resolution and the row is not marked
						// singlevalue; other expressions are emitted as their translated string
						// form.
						if (valueParamCode.getGeneratedType() == 1 && (mode == 'l' || mode == 'g')) {
							valueParam = StringUtils.quote(valueParam);
							isConditionValueScalar = false;
							isResolveInvocationRequired = true;
						} else {
							valueParamCode = aFUA.getStringForExpression(valueParam, valueParamRef, true, true);
							valueParam = valueParamCode.getTertiary();
						}
					}
				}
				// The unquoted value is used only for the emptiness checks below.
				String strValueParam = StringUtils.unquote(valueParam);

				ClipboardProperty sortParamRef = thisParamPage.getProperty("Sort");
				String sortParam = sortParamRef.getStringValue();

				aFUA.addCode(StringUtils.concat(0, "\n//Code for Label : ", labelParam, "\n"));

				// A row without a condition is a pure select column: Select is forced true both
				// locally and on the step's parameter page, and any value is flagged because it
				// would go unused.
				if (conditionParam.equals("")) {
					if (!selectParam) {
						selectParam = true;
						selectParamRef.setValue(true);
					}
					if (!strValueParam.trim().equals("")) {
						valueParamRef.addMessage("ObjBrowse-ValueShouldEmpty\tValue Only");
					}
				} else { // ELSE BLOCK STARTS - Field with Condition
					// For IsNull, IsNotNull, IsTrue and IsFalse a value is an error; for every
					// other condition an empty value is an error. For example, IsNull with value 5
					// gives ValueShouldEmpty, and ">" with no value gives ValueCantEmpty.
					if (!strValueParam.trim().equals("") && (conditionParam.equals("IsNull") || conditionParam.equals("IsNotNull") || conditionParam.equals("IsTrue") || conditionParam.equals("IsFalse"))) {
						valueParamRef.addMessage(StringUtils.concat(0, "ObjBrowse-ValueShouldEmpty\t", conditionParam));
					} else if (strValueParam.trim().equals("") && !(conditionParam.equals("IsNull") || conditionParam.equals("IsNotNull") || conditionParam.equals("IsTrue") || conditionParam.equals("IsFalse"))) {
						valueParamRef.addMessage(StringUtils.concat(0, "ObjBrowse-ValueCantEmpty\t", conditionParam));
					}

					// Where-clause fields must be exposed; an exposed field whose case differs
					// from its definition gets a guardrail warning instead, and only when the
					// property sits on a page.
					if (!isPropExposed) {
						fieldParamRef.addMessage(StringUtils.concat(0, "ObjBrowse-OnlyExposed\twhere clauses\t", fieldParam));
					} else {
						if (caseSameProp == false) {
							HashStringMap msgParams = new HashStringMap();
							msgParams.put("location", "where clauses");
							msgParams.put("property", fieldParam);
							if (fieldParamRef.getParentPage() != null)
								PREngineProvider.getExec().addGuardrailMessage(fieldParamRef, "pzObjBrowse-InvalidProp", msgParams, null);
						}
					}
				} // ELSE BLOCK ENDS - Field with Condition

				// Sort fields follow the same exposure and case rules as where-clause fields, with
				// their own message keys.
				if (!sortParam.trim().equals("")) {
					if (!isPropExposed) {
						sortParamRef.addMessage(StringUtils.concat(0, "ObjBrowse-UnexposedSort\t", fieldParam));
					} else {
						if (caseSameProp == false) {
							HashStringMap msgParams = new HashStringMap();
							msgParams.put("property", fieldParam);
							if (fieldParamRef.getParentPage() != null)
								PREngineProvider.getExec().addGuardrailMessage(fieldParamRef, "pzObjBrowseInvalidPropSort", msgParams, null);
						}
					}
				}

				if (selectParam && !arrFields.contains(fieldParam)) {
					aFUA.addCode("selectPage.putString(\"pyField\", ").append(StringUtils.quote(fieldParam)).append(");\n");

					// An empty sort is written explicitly because selectPage is reused and would
					// otherwise keep the previous row's pySort.
					if (sortParam.equals("")) {
						aFUA.addCode("selectPage.putString(\"pySort\", \"\");\n");
					} else {
						aFUA.addCode("selectPage.putString(\"pySort\", ").append(StringUtils.quote(sortParam)).append(");\n");
					}

					aFUA.addCode("contentPage.getProperty(\"pySelectFields\").add(selectPage);\n");

					// Map the selected field for the lightweight list
					if (makeVL) {
                        // Each mapping gets the field name and the class expression, e.g. the
                        // third mapped field writes .pyMapping(3).pyPropertyName.
                        aFUA.addCode("browsePage.putString(\".pyMapping(").append(mappingIndex).append(").pyPropertyName\", ").append(StringUtils.quote(fieldParam)).append(");\n");
                        aFUA.addCode("browsePage.putString(\".pyMapping(").append(mappingIndex).append(").pyClassName\", ").append(objClass).append(");\n");
                        mappingIndex++;
                    }

					arrFields.add(fieldParam);
				}

				if (!conditionParam.equals("")) // PARAM BLOCK STARTS - Fields with Params
				{
					// Like selectPage, paramPage is created once and reused for every condition
					// row.
					if (!isConditionExist) {
						aFUA.addCode("paramPage = tools.createPage(\"Embed-WhenConditions\", null);\n");
						isConditionExist = true;
					}
					// A label is required only when Logic is non-blank; otherwise the trimmed
					// label, even an empty one, is collected for the Logic comparison.
					if (labelParam.trim().equals("") && !strLogic.trim().equals("")) {
						labelParamRef.addMessage("KeyRequired\tLabel");
					} else {
						al_parameterParsed.add(labelParam.trim());
					}
					aFUA.addCode("paramPage.putString(\"pyConditionLabel\", ").append(StringUtils.quote(labelParam)).append(");\n");
					aFUA.addCode("paramPage.putString(\"pyConditionFieldName\", ").append(StringUtils.quote(fieldParam)).append(");\n");
					aFUA.addCode("paramPage.putString(\"pyConditionOperation\", ").append(StringUtils.quote(conditionParam)).append(");\n");

					// List or group values get no singlevalue category, and the same value
					// expression is written to both value properties.
					if (isConditionValueScalar)
						aFUA.addCode("paramPage.putString(\"pyCondValueCategory\", \"singlevalue\");\n");
					if (!valueParam.trim().equals("")) {
						aFUA.addCode("paramPage.putString(\"pyConditionValue1\", ").append(valueParam).append(");\n");
						aFUA.addCode("paramPage.putString(\"pyConditionValue1String\", ").append(valueParam).append(");\n");
					}
					aFUA.addCode("contentPage.getProperty(\"pyParameters\").add(paramPage);\n");
				} // PARAM BLOCK ENDS - Fields with Params

				// Since rows without a condition were forced to Select, any such row also ends the
				// no-column case.
				if (selectParam) {// at least one column is selected
					isNoColumnSelected = false;
				}

			}
		}

		// When no column is selected, select pzPVStream, or all columns of an external table
		if (isNoColumnSelected) {
			if (isClassnameConstant) {
				try {
					ClassDefinition classDef = aFUA.getDatabase().getClassDef(sObjClassName);
					if (classDef != null && classDef.isMappedToExternalTable()) {
						aFUA.addCode("try { \n");
						aFUA.addCode("PegaClassDefinition classDef = (PegaClassDefinition)tools.getDatabase().getClassDef(\"" + sObjClassName + "\");\n");
						aFUA.addCode("Collection<Column> ss = classDef.getColumnsInTable();\n");
						aFUA.addCode("Iterator iter =ss.iterator();\n");
						aFUA.addCode(" while(iter.hasNext()) {\n");
						aFUA.addCode(" String colName = ((Column)iter.next()).getName();\n");
						aFUA.addCode("selectPage.putString(\"pyField\", colName);\n");
						aFUA.addCode("contentPage.getProperty(\"pySelectFields\").add(selectPage);\n");
						aFUA.addCode("}\n");
						aFUA.addCode("} catch(DatabaseException dbe){ contentPage.addMessage(dbe.getMessage());}\n");
					} else {
						aFUA.addCode("selectPage.putString(\"pyField\", \"pzPVStream\");\n");
						aFUA.addCode("contentPage.getProperty(\"pySelectFields\").add(selectPage);\n");
					}
				} catch (DatabaseException e) {
					oLog.error(e);
				}
			} else {
				aFUA.addCode("selectPage.putString(\"pyField\", \"pzPVStream\");\n");
				aFUA.addCode("contentPage.getProperty(\"pySelectFields\").add(selectPage);\n");
			}
		}

		// ****** Where Clause Logic Validation - Start
		boolean isValidLogic = ContentBuilder.isValidLogicalExpression(strLogic);

		if (!isValidLogic)
			logicRef.addMessage(StringUtils.concat(0, "ObjBrowse-NotValidExp\t", strLogic.toUpperCase()));
		else if (!strLogic.trim().equals("")) {
			String strStatus = ContentBuilder.compareCriteriaLabels(al_parameterParsed, al_criteriaParsed, "OK");
			if (strStatus.startsWith("NOTOK"))
				logicRef.addMessage(strStatus.substring(5));
		}
		// ****** Where Clause Logic Validation - End

		// Resolve list or group condition values at runtime.
		if (isResolveInvocationRequired) {
			// Emitted only when some row needed it, so list and group values are resolved before
			// the clauses are built.
			aFUA.addCode("\npega_wb_reportcontentbuilder.resolveCriteriaConditions(contentPage, false);\n");
		}

		aFUA.addCode("try {\n");
		aFUA.addCode("\nString selectablecolumns = pega_wb_reportcontentbuilder.getListSelectClause(contentPage);\n");
		aFUA.addCode("String whereClause = pega_wb_reportcontentbuilder.getWhereClause(contentPage);\n");
		aFUA.addCode("String sortClause = pega_wb_reportcontentbuilder.getSortClause(contentPage);\n");
		// The emitted statement becomes concat(ASIS, selectablecolumns, " from {CLASS:",
		// <objClass>, "} ", whereClause, sortClause), so for class "X" the SQL text reads
		// "<columns> from {CLASS:X} <where><sort>".
		String sqlQuery = "String sql = StringUtils.concat(StringUtils.ASIS, selectablecolumns, ";
		sqlQuery = StringUtils.concat(0, sqlQuery, "\" from {CLASS:\", ", objClass, ", \"} \", whereClause, sortClause)");

		aFUA.addCode(sqlQuery).append(";\n");
		// Results are loaded into browsePage, and query failures become messages on browsePage
		// instead of propagating.
		aFUA.addCode("	tools.getDatabase().executeRDB(sql , browsePage);\n");
		aFUA.addCode("}	catch (DatabaseException e) {\n		browsePage.addMessage(e.getMessage());\n		}	");
		aFUA.addCode("catch (Exception e) {\n		browsePage.addMessage(e.getMessage());\n		}\n");
		aFUA.addCode("catch (PRRuntimeError e) {\n		browsePage.addMessage(e.getMessage());\n		");
		// The finally block removes the temporary pages; paramPage cleanup is emitted only when a
		// condition row created it.
		aFUA.addCode("} finally {\n");
		aFUA.addCode("	if (contentPage != null) {\n		contentPage.removeFromClipboard();\n	}\n");
		aFUA.addCode("	if (selectPage != null) {\n		selectPage.removeFromClipboard();\n	}\n");
		if (isConditionExist) {
			aFUA.addCode("	if (paramPage != null) {\n		paramPage.removeFromClipboard();\n	}\n");
		}
		aFUA.addCode("}\n");
	}

	/**
	 * Translates ObjClass into a Java string expression and flags a missing value; the result is
	 * returned even when empty, so the caller must handle "" and "\"\"".
	 */
	private String getClassToList(ActivityAssemblerContext aContext) {
		ClipboardProperty objClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjClass");
		String objClass = objClassRef.getStringValue();
		CodeGenerator objclassValue = aContext.mFUA.getStringForExpression(objClass, objClassRef, true, true);
		objClass = objclassValue.getTertiary();
		if (objClass.length() == 0 || objClass.equals("\"\"")) {
			objClassRef.addMessage("Validate-MissingActivityParameter\tObjClass");
		}
		return objClass;
	}

	/**
	 * Splits on parentheses and spaces with the delimiters returned as tokens, then drops them and
	 * AND/OR in any case; the remaining tokens keep their order and duplicates, so "(1 and 2) OR
	 * 3" gives [1, 2, 3] and empty text gives an empty list.
	 */
	private ArrayList getLogicElements(String strExp) {
		ArrayList al_criteriaParsed = new ArrayList();

		StringTokenizer st = new StringTokenizer(strExp, "() ", true);// Parentheses and spaces are delimiters.

		String strToken = null;

		while (st.hasMoreTokens()) {// CHECK SYNTAX OF EACH TOKEN
			strToken = st.nextToken();
			if (strToken.trim().equals("(") || strToken.trim().equals(")") || strToken.trim().equals("")) {
				continue;
			} else if (strToken.trim().equalsIgnoreCase("AND") || strToken.trim().equalsIgnoreCase("OR")) {
				continue;
			} else {
				al_criteriaParsed.add(strToken);
			}
		} // while ends

		return al_criteriaParsed;
	}

	/**
	 * Maps five named comparisons, case-insensitively, to SQL operators such as IsGreaterThan to
	 * ">"; any other name, including IsNull, is returned unchanged with its original case.
	 */
	private String getProperCondition(String conditionParam) {
		if (conditionParam.equalsIgnoreCase("IsNotEqual")) {
			return "<>";
		} else if (conditionParam.equalsIgnoreCase("IsGreaterThan")) {
			return ">";
		} else if (conditionParam.equalsIgnoreCase("IsGreaterThanOrEqual")) {
			return ">=";
		} else if (conditionParam.equalsIgnoreCase("IsLessThan")) {
			return "<";
		} else if (conditionParam.equalsIgnoreCase("IsLessThanOrEqual")) {
			return "<=";
		}
		return conditionParam;
	}

	/**
	 * Returns true when the class definition is missing or the lookup throws, so in those cases no
	 * case warning is raised.
	 */
	private boolean hasSameCase(FirstUseAssembler aFUA, String strClassName, String strPropName) {
		try {
			ClassDefinition classDef = aFUA.getDatabase().getClassDef(StringUtils.unquote(strClassName));
			if (classDef == null) {
				return true;
			}
			return classDef.hasSameCaseProperty(strPropName, (aFUA.getThread().getPublicAPI()));
		} catch (DatabaseException dbe) {
			oLog.error(dbe.getMessage());
			return true;
		}

	}

	/**
	 * Strips a leading dot before asking the class definition; returns false only when the
	 * definition exists and reports the property as not exposed, and true on a missing definition
	 * or a database error.
	 */
	private boolean isPropertyExposed(FirstUseAssembler aFUA, String strClassName, String strPropName) {
		try {
			ClassDefinition cd_aClass = aFUA.getDatabase().getClassDef(StringUtils.unquote(strClassName));
			if (strPropName.startsWith(".")) {
				strPropName = strPropName.substring(1);
			}
			if (cd_aClass != null && !cd_aClass.isPropertyExposed(strPropName, (aFUA.getThread().getPublicAPI()))) {
				return false;
			}
			return true;
		} catch (DatabaseException dbe) {
			dbe.getMessage();
			return true;
		}
	}

}
