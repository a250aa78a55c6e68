/*
 * Generates code that fills in default values for a section's cells, writing either Java for a
 * helper method or template markup. It walks sectionPage's pySections, then each section's
 * pySectionBody layouts, then each layout's pyTable rows and pyCells. For every FIELD cell with
 * both a property and a default, it translates the default through a first-use assembler taken
 * from the enclosing section or harness page, and adds guarded set statements to innerBuffer. Each
 * layout's snippets then go into mainBuffer, wrapped in a loop for repeating layouts. Finally
 * mainBuffer is wrapped in an input-enabled check and a forwardChain call. In JSP mode that
 * wrapper becomes a generated sectionDefaultValues method that aDocument calls; otherwise it
 * becomes WHEN directives in aDocument.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Acts as a callable Function; all the work happens in static members, so instances hold no state
 * of their own.
 */
public class GenerateSetDefaultValues_080401__8331128190759624090 extends
		pega_uiengine_harness implements Function {
	private static final LogHelper oLog = new LogHelper(
			pega_uiengine_harness.class);

	/**
	 * Expects four arguments in this order: section page, output buffer, JSP-syntax flag and reset
	 * flag. A null in either Boolean slot throws NullPointerException when unboxed. Output goes to
	 * the buffer and the assembler, so the result is always null.
	 */
	public Object invoke(Object[] aArgs) throws Exception {
		GenerateSetDefaultValues08_04_01((ClipboardPage) aArgs[0],
				(StringBuffer) aArgs[1], (Boolean) aArgs[2], (Boolean) aArgs[3]);
		return null;
	}

	/**
	 * Needs a parameter page with a pyGenJava page whose pyFUAInstance is an
	 * IAssemblyStreamSupport. When reset is true, the generated code clears non-empty properties
	 * instead of filling empty ones, except in the JSP branch for cells whose translation has no
	 * primary code.
	 */
	public static final void GenerateSetDefaultValues08_04_01(
			ClipboardPage sectionPage, StringBuffer aDocument,
			boolean aUseJSPSyntax, boolean reset) {
		PRThread thrHandle = ThreadContainer.get();
		PublicAPI tools = thrHandle.getPublicAPI();
		ClipboardPage pyGenJava = (ClipboardPage) tools.getParameterPage().getObject(
				"pyGenJava");
		// This single assembler receives every repeat-layout helper method and the final
		// sectionDefaultValues method.
		IAssemblyStreamSupport assembler = (IAssemblyStreamSupport) pyGenJava
				.getObject("pyFUAInstance");
		ClipboardProperty cp_sections = sectionPage.getProperty("pySections");
		Iterator sectionsIter = cp_sections.iterator();
		IGeneratedMethod mBmethod = null;
		String mBmethodName = null;
		String methodName = "";
		// readOnlyCond and strReadOnlyWhen are shared across the loops, and each cell overwrites
		// them before they are used.
		boolean readOnlyCond = false;
		String strReadOnlyWhen = "";
		String strSectionClass = "";
		boolean bDeclarePage = false;
		// A table-cell section takes its class from the primary page. The class becomes the
		// step-page class for translation and is where repeating-layout properties are looked up.
		if (sectionPage.getProperty("pxObjClass").toString().equals(
				"Embed-Display-Table-Cell"))
			strSectionClass = tools.getPrimaryPage().getString(
					"pyClassName");
		else
			strSectionClass = sectionPage.getString("pyClassName");
		// Set for any cell that gets as far as translation, even if read-only filtering then emits
		// nothing. That alone is enough to produce the final wrapper and the forwardChain call.
		boolean bPropertySetAdded = false;
		StringBuffer innerBuffer = new StringBuffer();
		StringBuffer mainBuffer = new StringBuffer();
		while (sectionsIter.hasNext()) {
			ClipboardProperty cp_thisSection = (ClipboardProperty) sectionsIter
					.next();
			ClipboardPage pg_thisSection = cp_thisSection.getPageValue();
			ClipboardProperty cp_sectionBody = pg_thisSection
					.getProperty("pySectionBody");
			Iterator sectionBodyIter = cp_sectionBody.iterator();
			// Becomes true when a repeating layout's page-list property is in string-list or
			// string-group mode. It is declared per section, so it can carry over between layouts
			// of the same section.
			boolean bIsVLOrVG = false;
			while (sectionBodyIter.hasNext()) {
				String strPageListProperty = "";
				ClipboardProperty cp_thisSectionBody = (ClipboardProperty) sectionBodyIter
						.next();
				ClipboardPage pg_thisSectionBody = cp_thisSectionBody
						.getPageValue();
				String strBodyType = pg_thisSectionBody.getString("pyBodyType");
				ClipboardProperty pyGridProps = pg_thisSectionBody
						.getIfPresent("pyGridProps");

				boolean bReportDef = false;
				// Reset for each layout so that one grid's Data Object source does not enable
				// parameter emission for the next layout.
				bDeclarePage = false;
				if (pyGridProps != null) {
					if (pyGridProps.getPageValue().getString("pySourceType")
							.equals("Report Definition"))
						bReportDef = true;
					if (pyGridProps.getPageValue().getString("pySourceType")
							.equals("Data Object"))
						bDeclarePage = true;
				}
				// A report-definition source is skipped whether it is set on the grid properties
				// or on the layout itself.
				if (pg_thisSectionBody.getString("pySourceType").equals(
						"Report Definition"))
					bReportDef = true;
				if (bReportDef) {
					continue;
				}
				// Only these body types are read for a pyTable of rows and cells; an empty body
				// type is treated like DEFINE, and any other type is passed over.
				if ((strBodyType.equals("DEFINE"))
						|| (strBodyType.equals("")) || (strBodyType.equals("SIMPLELAYOUT"))
						|| (strBodyType.equals("REPEATING")) || (strBodyType.equals("FREEFORM")))
				{
					ClipboardProperty cp_pyTable = pg_thisSectionBody
							.getProperty("pyTable");
					ClipboardProperty cp_pyRows = cp_pyTable.getPageValue()
							.getProperty("pyRows");
					Iterator iter_pyRows = cp_pyRows.iterator();
					while (iter_pyRows.hasNext()) {
						ClipboardProperty cp_thisRow = (ClipboardProperty) iter_pyRows
								.next();
						ClipboardPage pg_thisRow = cp_thisRow.getPageValue();
						ClipboardProperty cp_pyCells = pg_thisRow
								.getProperty("pyCells");
						Iterator iter_pyCells = cp_pyCells.iterator();
						while (iter_pyCells.hasNext()) {
							ClipboardProperty cp_thisCell = (ClipboardProperty) iter_pyCells
									.next();
							ClipboardPage pg_thisCell = cp_thisCell
									.getPageValue();
							String strType = pg_thisCell.getString("pyType");
							// strValue is the property reference the generated code sets, and
							// strDefaultValue is the expression it is set to.
							String strValue = pg_thisCell.getString("pyValue");
							boolean isReadOnly = pg_thisCell.getProperty(
									"pyReadOnly").toBoolean();
							ClipboardPage pg_userData = pg_thisCell
									.getProperty("pyUserData").getPageValue();

							strReadOnlyWhen = pg_userData.getProperty(
									"pyReadOnlyCondition").getStringValue();
							ClipboardProperty cp_pyDefaultValue = pg_userData
									.getProperty("pyDefaultValue");
							String strDefaultValue = cp_pyDefaultValue
									.getStringValue();
							String format = pg_thisCell.getString("pyFormat");
							String dateType = pg_thisCell
									.getString("pyDateType");

							// The do-while runs once for an ordinary cell and twice for a
							// date-range cell.
							boolean continueLoop = true;

							// A date range cell is processed twice: once for the from date, once for the to date
							String currentIteration = "";
							boolean dateRange = false;
							do {
								// Date-range trace: on the first pass currentIteration goes from
								// "" to "fromDate" and the from-date value and default are read.
								// At the bottom it becomes "toDate", and the second pass reads the
								// to-date properties and clears continueLoop.
								if ((format.equals("pxDateTime"))
										&& (dateType.equals("daterange"))) {
									dateRange = true;

									if (currentIteration.equals("")) {
										currentIteration = "fromDate";
									}
									if (currentIteration.equals("fromDate")) {
										strValue = pg_thisCell
												.getString("pyFromDateValue");
										cp_pyDefaultValue = pg_userData
												.getProperty("pyFromDateDefaultValue");
										strDefaultValue = cp_pyDefaultValue
												.getStringValue();
									}
									if (currentIteration.equals("toDate")) {
										strValue = pg_thisCell
												.getString("pyToDateValue");
										cp_pyDefaultValue = pg_userData
												.getProperty("pyToDateDefaultValue");
										strDefaultValue = cp_pyDefaultValue
												.getStringValue();
										continueLoop = false;
									}

									// Literal date values are quoted so they translate as strings
									String[] validFormats = {
											"yyyyMMdd'T'HHmmss.SSS 'GMT'",
											"yyyyMMdd" };
									// Patterns are tried in order, and the first one that parses
									// the default wraps it in double quotes and stops. For
									// example, an eight-digit year-month-day value fails the first
									// pattern, matches the second and is emitted as a string
									// literal. If neither matches, the default stays an
									// expression. parse(String) needs only a parsable prefix.
									String[] formats = validFormats;
									int length = formats.length;
									int index = 0;
									while (index < length) {
										String validformat = formats[index];
										try {
											SimpleDateFormat gmtFormat = new SimpleDateFormat(
													validformat);
											gmtFormat.parse(strDefaultValue);
											strDefaultValue = '"'
													+ strDefaultValue + '"';
											break;
										} catch (ParseException localParseException) {
											index++;
										}
									}
								} else {
									continueLoop = false;
								}
								// Only a FIELD cell that names a property and has a non-empty
								// default produces code; any other cell just moves on to the next
								// pass or cell.
								if (strType.equals("FIELD")
										&& (!strValue.equals(""))
										&& (!strDefaultValue.equals(""))) {
									String strPrimary = null;
									String strTertiary = null;

									bPropertySetAdded = true;

									ClipboardPage topLevelPage = sectionPage;
									String ObjClassValue = topLevelPage
											.getProperty("pxObjClass")
											.toString();

									// Climbs parent pages until it reaches a Rule-HTML-Section or
									// Rule-HTML-Harness page, or a page with no parent. The
									// expression assembler is then obtained from that page.
									while (((!ObjClassValue
											.equals("Rule-HTML-Section")) && (!ObjClassValue
											.equals("Rule-HTML-Harness")))
											&& (topLevelPage.getParentPage() != null)) {
										topLevelPage = topLevelPage
												.getParentPage();
										ObjClassValue = topLevelPage
												.getProperty("pxObjClass")
												.toString();
									}

									ClipboardPage pg_returnValue = ((PegaAPI) tools)
											.getExpressionFUA(topLevelPage,
													"Stream", false);
									FirstUseAssembler aFUA = (FirstUseAssembler) pg_returnValue
											.getObject(".pyFUAInstance");
									JavaGeneratorExtended jge = (JavaGeneratorExtended) pg_returnValue
											.getObject(".pyAssembler");
									jge.setPagesAndClassesName("pyPagesAndClasses");
									// The pushed step page sets the class the default is
									// translated against. It is popped below after every branch,
									// including cells skipped by the read-only test, so the push
									// and pop stay balanced.
									aFUA.pushStepPage("CodeGeneration",
											strSectionClass, true, true);

									// Translation runs twice: the first call has no expected type,
									// and its result is passed as the expected type to the second.
									// As used below, the primary is emitted as statements before
									// the set, and the tertiary is the value given to setValue.
									CodeGenerator expectedType = aFUA
											.translateExpression(strDefaultValue,
													cp_pyDefaultValue, null,
													true);
									CodeGenerator propertyType = aFUA
											.translateExpression(strDefaultValue,
													cp_pyDefaultValue,
													expectedType, true);
									strPrimary = propertyType.getPrimary();
									strTertiary = propertyType.getTertiary();

									// Editable cells always get code. A read-only cell gets code
									// only if it has a read-only condition.
									if ((!isReadOnly)
											|| (!strReadOnlyWhen.equals(""))) {
										if (aUseJSPSyntax) {
											// True only for a read-only cell with a condition; the
											// snippet is then wrapped in a negated when-test. For
											// example, isReadOnly true with condition "X" gives a
											// wrapper, while isReadOnly false gives none even if a
											// condition is present.
											readOnlyCond = (isReadOnly)
													&& (!strReadOnlyWhen
															.equals(""));

											// With no primary code, reset is not consulted: the
											// property is set whenever it is empty. Under
											// templating status 'Y', the set value is then saved
											// into tempDefault, the property is cleared and the
											// value is recorded in the runtime context tree. The
											// two closing braces end the templating block and then
											// the empty-check block.
											if (strPrimary.equals("")) {
												if (readOnlyCond) {
													innerBuffer
															.append("if(!pzAuto.handleEvaluateWhen("
																	+ assembler
																			.getStreamWhenExpressionCode(
																					null,
																					strReadOnlyWhen)
																	+ ",\""
																	+ StringUtils
																			.escapeIntoJavaString(strReadOnlyWhen)
																	+ "\", \"cell\", \"active\" )) {");
												}

												innerBuffer
														.append("if(pzAuto.handleEvaluateWhen("
																+ assembler
																		.getStreamWhenExpressionCode(
																				null,
																				new StringBuilder()
																						.append(strValue)
																						.append(" == \"\"")
																						.toString())
																+ ",\""
																+ StringUtils
																		.escapeIntoJavaString(strValue)
																+ "\", \"cell\", \"active\" )) {");

												innerBuffer
														.append("\n\t\t tools.getProperty(\""
																+ strValue
																+ "\").setValue("
																+ strTertiary
																+ ");");
												innerBuffer
														.append("if (pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'){");
												innerBuffer
														.append("String tempDefault=tools.getProperty(\""
																+ strValue
																+ "\").toString();");
												innerBuffer
														.append("\n\t\t tools.getProperty(\""
																+ strValue
																+ "\").setValue("
																+ "\"\"" + ");");

												innerBuffer
														.append("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addDefaultValue(\"" + strValue + "\",tempDefault);");
												innerBuffer.append("}");
												innerBuffer.append("\n}");

												if (readOnlyCond)
													innerBuffer.append("\n}");
											} else {
												if (readOnlyCond) {
													innerBuffer
															.append("if(!pzAuto.handleEvaluateWhen("
																	+ assembler
																			.getStreamWhenExpressionCode(
																					null,
																					strReadOnlyWhen)
																	+ ",\""
																	+ StringUtils
																			.escapeIntoJavaString(strReadOnlyWhen)
																	+ "\", \"cell\", \"active\" )) {");
												}

												// reset picks the runtime test: without reset, the
												// code runs when the property is empty; with reset,
												// it runs when the property has a value.
												if (!reset) {
													innerBuffer
															.append("if(pzAuto.handleEvaluateWhen("
																	+ assembler
																			.getStreamWhenExpressionCode(
																					null,
																					new StringBuilder()
																							.append(strValue)
																							.append(" == \"\"")
																							.toString())
																	+ ",\""
																	+ StringUtils
																			.escapeIntoJavaString(strValue)
																	+ "\", \"cell\", \"active\" )) {");
												} else {
													innerBuffer
															.append("if(pzAuto.handleEvaluateWhen("
																	+ assembler
																			.getStreamWhenExpressionCode(
																					null,
																					new StringBuilder()
																							.append(strValue)
																							.append(" != \"\"")
																							.toString())
																	+ ",\""
																	+ StringUtils
																			.escapeIntoJavaString(strValue)
																	+ "\", \"cell\", \"active\" )) {");
												}

												innerBuffer.append("\n\t");
												// Without reset, the primary statements come first
												// because the tertiary expression can depend on
												// them. With reset, the property is simply set to an
												// empty string.
												if (!reset) {
													innerBuffer.append("\n\t\t"
															+ strPrimary);
													innerBuffer
															.append("\n\t\t tools.getProperty(\""
																	+ strValue
																	+ "\").setValue("
																	+ strTertiary
																	+ ");");
												} else {
													innerBuffer
															.append("\n\t\t tools.getProperty(\""
																	+ strValue
																	+ "\").setValue(\"\");");
												}

												innerBuffer.append("\n}");
												if (readOnlyCond)
													innerBuffer.append("\n}");
											}
										} else {
											// Template syntax puts a Java block inside a WHEN
											// directive and declares myStepPage for the emitted
											// statements. The primary line is added only when it
											// is non-empty.
											if (!reset)
												innerBuffer
														.append("\n{WHEN "
																+ strValue
																+ "==\"\"}");
											else {
												innerBuffer
														.append("\n{WHEN "
																+ strValue
																+ "!=\"\"}");
											}
											innerBuffer.append("\n\t{%");
											innerBuffer
													.append("ClipboardPage myStepPage = tools.getPrimaryPage();");
											if (!reset) {
												if (!strPrimary.equals("")) {
													innerBuffer.append("\n\t\t"
															+ strPrimary);
												}
												innerBuffer
														.append("\n\t\t tools.getProperty(\""
																+ strValue
																+ "\").setValue("
																+ strTertiary
																+ ");");
											} else {
												innerBuffer
														.append("\n\t\t tools.getProperty(\""
																+ strValue
																+ "\").setValue(\"\");");
											}

											innerBuffer.append("\n\t%}");

											innerBuffer.append("\n{/WHEN}");
										}

									}

									aFUA.popStepPage();
								}

								if (dateRange) {
									// Switches the second pass of a date-range cell over to the
									// to-date properties.
									currentIteration = "toDate";
								}
							} while (continueLoop);
						}

					}

					// Runs once per layout after all its rows are done, and only if some cell
					// emitted code.
					if (innerBuffer.length() > 0) {
						boolean isRepeatingLayout = strBodyType.equals("REPEATING");

						if ((!bReportDef) && (isRepeatingLayout)) {
							strPageListProperty = pg_thisSectionBody.getString("pyPageListProperty");

							// If the class or the property is not found, bIsVLOrVG keeps its
							// previous value.
							ClassInfo classInfo = tools.getDictionary().getClassInfo(strSectionClass);
							if (classInfo != null) {
								ImmutablePropertyInfo propertyInfo = classInfo.getImmutableTerminalPropertyInfo(strPageListProperty);
								if (propertyInfo != null)
									bIsVLOrVG = (propertyInfo.isModeStringList()) || (propertyInfo.isModeStringGroup());
							}
						}

						if (aUseJSPSyntax) {
							if (isRepeatingLayout) {
								// A repeating layout in JSP mode gets its own generated support
								// method, and mainBuffer receives only a call to it.
								assembler.focusOnSupport();
								mBmethod = assembler.createMethod(
										"repeatLayoutDefaultValues", true);
								assembler.emit("public void ");
								mBmethod.insertMethodName(mBmethod.put(""));
								assembler
										.emitln("(String strPageListProperty, boolean isRepeatingLayout,boolean bIsVLOrVG){");
								assembler.increaseIndent();
								assembler
										.emitln("ClipboardPage myStepPage = tools.getPrimaryPage();");
								// bDeclarePage is set only when pyGridProps is present, so
								// pyGridProps is non-null here. Data-page parameters are emitted
								// only when the current parameter page is not passed through.
								if (bDeclarePage) {
									ClipboardProperty dpParams = null;

									boolean bPassCurrentParamPage = pyGridProps.getProperty("pyPassCurrentParameterPage").toBoolean();

									if (!bPassCurrentParamPage) {
										dpParams = pyGridProps
												.getProperty("pyDPParams");
										Iterator propertiesIter = dpParams.iterator();
										while (propertiesIter.hasNext()) {
											ClipboardProperty cp_thisProperty = (ClipboardProperty) propertiesIter
													.next();
											String propertyName = cp_thisProperty
													.getName();
											String propertyValue = cp_thisProperty.getStringValue();

											// Rules for each parameter: a non-empty value, other
											// than the placeholder, is handled here. An empty
											// value, placeholder included, is emitted as an empty
											// string. A non-empty placeholder is dropped.
											if ((!propertyValue.equals(""))
													&& (!propertyName.equalsIgnoreCase("pyTempPlaceHolder"))) {

												// A value that isLiteral reports as literal loses
												// one pair of surrounding quotes, so "\"abc\"" is
												// emitted as the string abc.
												if (isLiteral(propertyValue)) {

													if ((propertyValue
															.charAt(0) == '"')
															&& (propertyValue
																	.charAt(propertyValue
																			.length() - 1) == '"')) {

														propertyValue = propertyValue
																.substring(
																		1,
																		propertyValue
																				.length() - 1);
													}

													assembler.emitln("tools.putParamValue(\""
															+ propertyName
															+ "\",\""
															+ propertyValue
															+ "\");");
												} else {

													int dotIndex = propertyValue
															.indexOf(".");

													// A value containing a dot is treated as a property
													// reference and read at runtime. The emitted if has
													// no braces, so it guards only the putParamValue
													// line that follows.
													if (dotIndex != -1) {

														assembler.emitln("if(tools.getIfPresent(\""
																+ propertyValue
																+ "\") != null)");

														propertyValue = "tools.getProperty(\""
																+ propertyValue
																+ "\").getStringValue()";

														assembler.emitln("tools.putParamValue(\""
																+ propertyName
																+ "\","
																+ propertyValue
																+ ");");
													} else {
														// A non-literal value without a dot is passed
														// through as a plain quoted string.
														assembler.emitln("tools.putParamValue(\""
																+ propertyName
																+ "\",\""
																+ propertyValue
																+ "\");");
													}

												}

											} else if (propertyValue.equals(""))

											{
												assembler.emitln("tools.putParamValue(\""
														+ propertyName
														+ "\",\""
														+ propertyValue
														+ "\");");
											}

										}

									}

								}

								// The generated loop walks the page-list property on the step
								// page. Page entries each get their own stack frame and become
								// active while the snippets run; string-list and string-group
								// entries run the snippets with no frame. The snippets appear in
								// both branches.
								assembler
										.emit("Iterator itr_1 = tools.getStepPage().getProperty(\""
												+ strPageListProperty
												+ "\").iterator(); "
												+ "while(itr_1.hasNext()){ ClipboardProperty cp_eachProp_1 = (ClipboardProperty)itr_1.next();");
								assembler.emitln("if(!bIsVLOrVG){");
								assembler.increaseIndent();
								assembler
										.emit(" ClipboardPage pg_eachProp_1 = cp_eachProp_1.getPageValue();");
								assembler
										.emit(" PRStackFrame frame_1 = pega.pushStackFrame(\"RepeatValues\", null, pg_eachProp_1, false, false);");
								assembler.emit("tools.putActive(cp_eachProp_1);");
								assembler.emit(innerBuffer.toString());
								assembler
										.emit("pega.popStackFrame(frame_1, false);");
								assembler.decreaseIndent();
								assembler.emitln("}else{");
								assembler.increaseIndent();
								assembler
										.emit(StringBufferFactory
												.exchangeForString(innerBuffer));
								assembler.decreaseIndent();
								assembler.emitln("}");
								// Brace count: the method, while and if each open one. "}else{"
								// swaps the if for the else, and the three closers then end the
								// else, the while and the method.
								assembler.decreaseIndent();

								assembler.emitln("}");
								assembler.decreaseIndent().emitln("}");
								mBmethodName = mBmethod.close();
								assembler.restoreFocus();
								// The call passes literal arguments, for example
								// name("Orders",true,false), where name is whatever
								// mBmethod.close() returned.
								mainBuffer
										.append(mBmethodName
												+ "(\""
												+ StringUtils
														.escapeIntoJavaString(strPageListProperty)
												+ "\"," + isRepeatingLayout
												+ "," + bIsVLOrVG + ");");
							} else {
								// A non-repeating JSP layout has its snippets inlined into
								// mainBuffer.
								mainBuffer.append(StringBufferFactory
										.exchangeForString(innerBuffer));
							}
						} else {
							// strPageListProperty is filled above only for repeating layouts,
							// which are also the only ones that get this foreach and with
							// wrapping.
							if (strBodyType.equals("REPEATING")) {
								mainBuffer.append("\n{foreach in="
										+ strPageListProperty + "}");
								mainBuffer.append("\n{with embeddedPage $this}");
							}
							mainBuffer.append(StringBufferFactory
									.exchangeForString(innerBuffer));

							if (strBodyType.equals("REPEATING")) {
								mainBuffer.append("\n{/with}");
								mainBuffer.append("\n{/foreach}");
							}

						}

					}
				}
			}

		}

		IGeneratedMethod method = null;

		// The wrapper is produced if any layout emitted code or any cell reached translation.
		if ((mainBuffer.length() > 0) || (bPropertySetAdded)) {
			if (aUseJSPSyntax) {
				assembler.focusOnSupport();
				method = assembler.createMethod("sectionDefaultValues", true);

				assembler.emitln("public void ");
				method.insertMethodName(method.put(""));
				assembler.emitln("() {");
				assembler.increaseIndent();
				// isInputEnabled stays true under templating status 'Y' and is otherwise taken
				// from hasInputEnabled. The if opened after that check stays open until the
				// closing emit below.
				assembler.emitln("boolean isInputEnabled=true;");
				assembler
						.emitln("if (pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y'){");
				assembler.emitln("isInputEnabled=tools.hasInputEnabled();");
				assembler.emit("}");
				assembler.emitln("if(isInputEnabled){");
				assembler
						.emitln("ClipboardPage myStepPage = tools.getPrimaryPage();");
				assembler.emitln(StringBufferFactory
						.exchangeForString(mainBuffer));
			} else {
				// This is the template counterpart of the input-enabled guard, and it is closed by
				// the {/WHEN} appended at the end.
				aDocument.append("\n{WHEN $input-enabled}");
				aDocument.append(StringBufferFactory
						.exchangeForString(mainBuffer));
			}

			// forwardChain runs after the defaults are set and inside the input-enabled guard.
			if (bPropertySetAdded) {
				if (aUseJSPSyntax)
					assembler
							.emitln("tools.getInfEngUtils().forwardChain(tools);");
				else {
					aDocument.append("\n{%");
					aDocument
							.append("tools.getInfEngUtils().forwardChain(tools);");
					aDocument.append("%}");
				}
			}
			if (aUseJSPSyntax) {
				// The first brace closes the isInputEnabled block and the second closes the
				// method. The method must be closed to get its name before the scriptlet call is
				// added and focus is restored.
				assembler.emit("}");
				assembler.decreaseIndent().emitln("}");
				methodName = method.close();
				aDocument.append("<%" + methodName + "();" + "%>");
				assembler.restoreFocus();
			} else
				aDocument.append("\n{/WHEN}");
		}
	}

	/**
	 * getRuleSetForUnqualifiedVersion returns the entries at index 4 and index 2, in that order.
	 */
	private static final String[] pzMetadataString = {
			"GenerateSetDefaultValues",
			"RULE-UTILITY-FUNCTION HARNESS GENERATESETDEFAULTVALUES--(CLIPBBDB0FDAA1582A08C0911BE4E853713C8 #20191129T095927.918 GMT",
			"08-04-01", "20191129T095927.918 GMT", "Pega-UIEngine", "Final" };

	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

	// Calls the library function pega_rules_string isLiteral through a lazily linked call site
	private static boolean isLiteral(String value) {
		// Cell 0 caches the isLiteral call site. The first caller links it, and a failure is
		// stored too, so every later call rethrows the same LinkageError instead of linking again.
		// If two threads link at once, keep retains the first result and both use it.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try { 
				// The arguments are lookup, name and type followed by the library and signature
				// strings. A missing bootstrap handle surfaces here as a LinkageError and is
				// cached in cell 0 as well.
				linked = Linkage.keep(0, Linkage.site(GenerateSetDefaultValues_080401__8331128190759624090.bootstrapHandle(), MethodHandles.lookup(), "isLiteral", GenerateSetDefaultValues_080401__8331128190759624090.isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			}
			catch (LinkageError e) { linked = Linkage.keep(0, null, e); }
		}
		// invokeExact needs the exact (String)boolean type, which site checked against
		// isLiteralType when linking. Any Throwable is rethrown unchanged and unwrapped.
		try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value); }
		catch (final Throwable e) { throw Linkage.pass(e); }
	}

	/**
	 * Cell 1 caches a handle to the static linkFunction. Reflective lookup failures are turned
	 * into matching LinkageErrors and cached, so get() rethrows them on each call.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try { 
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", GenerateSetDefaultValues_080401__8331128190759624090.linkFunctionType()), null);
			}
			catch (final ReflectiveOperationException e) { linked = Linkage.keep(1, null, Linkage.failure(e)); }
			catch (LinkageError e) { linked = Linkage.keep(1, null, e); }
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType linkFunctionType() {
		return MethodType.methodType(CallSite.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class });
	}

	private static MethodType isLiteralType() {
		return MethodType.methodType(boolean.class, new Class<?>[]{ String.class });
	}

	private static final class Linkage {
		/**
		 * Two slots: index 0 holds the isLiteral call site and index 1 holds the bootstrap handle.
		 * A null slot means nothing has been linked yet.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) { 
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first store into a slot wins. The caller always receives whatever ended up
		 * stored, which may be another thread's result.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A cached failure is rethrown on every access rather than cleared.
		 */
		Object get() { 
			if (error != null) { throw error; }
			return value;
		}

		static Object site(final MethodHandle bootstrap, Object... arguments) {
			// Runs the bootstrap and accepts only a CallSite whose target type equals the
			// requested type, found at arguments[2]. Errors pass through unchanged. Any other
			// Throwable, including the ClassCastException and WrongMethodTypeException raised
			// here, becomes a BootstrapMethodError.
			try { final Object made = bootstrap.invokeWithArguments(arguments); if (!(made instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite)made).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); } return made; } 
			catch (final Error e) { throw e; } 
			catch (final Throwable e) { throw new BootstrapMethodError(e); }
		}

		static Object constant(final MethodHandle bootstrap, Object... arguments) {
			try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } 
			catch (final Error e) { throw e; } 
			catch (final Throwable e) { throw new BootstrapMethodError(e); } 
		}

		/**
		 * Mapping: a LinkageError cause is returned as is. Otherwise IllegalAccessException
		 * becomes IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
		 * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
		 * IncompatibleClassChangeError. The cause is set to the original cause, or to the
		 * exception itself when it has none.
		 */
		static LinkageError failure(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) { return (LinkageError)e.getCause(); }
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) { error = new IllegalAccessError(e.getMessage()); }
			if (e instanceof NoSuchMethodException) { error = new NoSuchMethodError(e.getMessage()); }
			if (e instanceof NoSuchFieldException) { error = new NoSuchFieldError(e.getMessage()); }
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * T is inferred as RuntimeException, so checked exceptions escape without being declared.
		 * The return type lets callers write throw Linkage.pass(e), although the method never
		 * returns.
		 */
		@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T)e; }
	}
}
