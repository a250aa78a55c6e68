package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

public class pzGenerateFieldInclude_080101_874975749875753733 extends
		pega_uiengine_harness implements Function {

	/**
	 * Static logger tied to pega_uiengine_harness rather than to this class; nothing in this class
	 * writes to it.
	 */
	private static final LogHelper oLog = new LogHelper(
			pega_uiengine_harness.class);

	/**
	 * Function entry point. The argument array must hold at least six elements in a fixed order,
	 * and the result is always null because all output goes into the buffers and the assembler.
	 */
	public Object invoke(Object[] aArgs) throws Exception {
		StringBuffer aDocument;
		ClipboardProperty cp_thisCell;
		Boolean permitEditing;
		Boolean bLocalize;
		ClipboardPage pyGenJava;
		Boolean bJSRCompliance;
		// Casts follow position only, so a wrong type throws ClassCastException, and a null
		// Boolean throws NullPointerException when it is unboxed in the call below.
		aDocument = (StringBuffer) aArgs[0];
		cp_thisCell = (ClipboardProperty) aArgs[1];
		permitEditing = (Boolean) aArgs[2];
		bLocalize = (Boolean) aArgs[3];
		pyGenJava = (ClipboardPage) aArgs[4];
		bJSRCompliance = (Boolean) aArgs[5];
		// Arguments pass by position: element 2 (permitEditing) fills the bLocalize parameter and
		// element 3 (bLocalize) fills aUseJSPSyntax.
		pzGenerateFieldInclude08_01_01(aDocument,cp_thisCell,permitEditing,bLocalize,pyGenJava,bJSRCompliance);
		return null;
	}

	public static final void pzGenerateFieldInclude08_01_01(StringBuffer aDocument, ClipboardProperty cp_thisCell, boolean bLocalize, boolean aUseJSPSyntax, ClipboardPage pyGenJava, boolean bJSRCompliance) {
		ClipboardPage pg_thisCell;
		String strType;
		boolean isRequired;
		boolean bInputFormat;
		String strFormat;
		boolean isField;
		boolean isReadOnly;
		ClipboardProperty cpPyCells;
		ClipboardProperty cp_thisRow;
		ClipboardProperty cp_pyRows;
		ClipboardProperty cp_pyTable;
		ClipboardProperty cp_pySectionBody;
		ClipboardPage pg_pySectionBody;
		String strEditOptions;
		IAssemblyStreamSupport assembler;
		String strReadOnlyWhen;
		ClipboardProperty cp_userData;
		ClipboardPage pg_userData;
		String strClientEvent;
		StringBuffer controlMarkup = null;
		
		String bodyType = "";
		// The public API of the current thread supplies the parameter page and param values that
		// decide auto-generation, control-header mode and the controlMarkup buffer.
		PRThread thrHandle = ThreadContainer.get();
		PublicAPI tools=thrHandle.getPublicAPI();
		// The assembler is stored on pyGenJava under pyFUAInstance; every emit, addCode and
		// createMethod call below writes through it.
		assembler
		= (IAssemblyStreamSupport) pyGenJava
		.getObject("pyFUAInstance");
	
		pg_thisCell = cp_thisCell.getPageValue();
		strType = pg_thisCell.getString("pyType");
		isRequired = pg_thisCell.getProperty("pyRequired").toBoolean();
		bInputFormat = pg_thisCell.getProperty("pyInputFormat").toBoolean();
		strFormat = pg_thisCell.getString("pyFormat");
		// The type test is case-sensitive, so only the exact value FIELD enables the
		// parentLayouttype code and the RequiredField wrapper.
		isField = strType.equals("FIELD");
		isReadOnly = pg_thisCell.getProperty("pyReadOnly").toBoolean();
		strEditOptions = "";

		// A non-empty pyEditOptions replaces the pyReadOnly flag: it becomes true only for the
		// value Read-only, in any case.
		if ((pg_thisCell.getIfPresent("pyEditOptions") != null)
				&& (!pg_thisCell.getString("pyEditOptions").equals(""))) {
			strEditOptions = pg_thisCell.getString("pyEditOptions");
			boolean isEditable = strEditOptions.equalsIgnoreCase("editable");
			isReadOnly = strEditOptions.equalsIgnoreCase("Read-only");
		}
		cpPyCells = cp_thisCell.getParentProperty();
		// Walks four levels up from the cells list (row, rows, table, section body) to read
		// pyBodyType; any failure on the way leaves bodyType as the empty string.
		try {
			cp_thisRow = cpPyCells.getParentProperty();
			cp_pyRows = cp_thisRow.getParentProperty();
			cp_pyTable = cp_pyRows.getParentProperty();
			cp_pySectionBody = cp_pyTable.getParentProperty();

			pg_pySectionBody = cp_pySectionBody.getPageValue();
			bodyType = pg_pySectionBody.getString("pyBodyType");
	
		}
		catch (Exception e) {

		}

		// The trimmed value is the property reference; when it is empty, no control is produced at
		// all.
		String strValue = pg_thisCell.getString("pyValue").trim();
		String labelFor = "";

		// Generated code saves the layout type of the parent so later rendering can read
		// parentLayouttype.
		if (isField) {
		assembler.addCode("tools.putSaveValue(\"parentLayouttype\",\""+bodyType+"\");");
		}

			// A simple layout takes its label from the cell itself: pyLabelFor when pyUseLabelDesc
			// is exactly true in any case, otherwise pyLabelFieldValue.
			if ("SIMPLELAYOUT".equalsIgnoreCase(bodyType)) {
			String val = "true";
			boolean useLabelDesc = val
			.equalsIgnoreCase(pg_thisCell.getStringIfPresent("pyUseLabelDesc"));

			if (useLabelDesc) {
				labelFor = pg_thisCell.getStringIfPresent("pyLabelFor");
			} else {
				labelFor = pg_thisCell.getStringIfPresent("pyLabelFieldValue");
			}

				if (labelFor == null) {
					labelFor = "";
			}

			} else {
			// Other layouts look at neighbouring cells. The index is 1-based, so cell 2 of 3
			// checks cell 1 and then cell 3, and the first cell has no previous neighbour.
			int size = cpPyCells.size();
				int cellNumber = cp_thisCell.indexOf();

				if (cellNumber > 1) {
					ClipboardPage prevpage = cpPyCells
							.getPageValue(cellNumber - 1);

						if ("LABEL".equals(prevpage.getString("pyType"))) {
							labelFor = prevpage.getString("pyValue");
				}
			}

				// A following LABEL cell wins over a preceding one, but only if its pyLabelFor
				// equals this cell's untrimmed pyValue.
				if (cellNumber < size) {
					ClipboardPage nextpage = cpPyCells
							.getPageValue(cellNumber + 1);

						if ("LABEL".equals(nextpage.getString("pyType"))) {
							if (nextpage.getString("pyLabelFor").equals(
									pg_thisCell.getString("pyValue"))) {
								labelFor = nextpage.getString("pyValue");
				}
			}
			}
		}

		// The JSP check uses the raw label before escaping, and a label that fails it is cleared
		// after escaping.
		boolean isNotJSP = pega_procom_harness.IsNotJSP(labelFor);

		labelFor = StringUtils.escapeIntoJavaString(labelFor);
		
		if(!isNotJSP)
			labelFor="";

		// The read-only condition comes from the pyUserData page; a non-empty value turns a
		// read-only cell into a runtime choice between display and input.
		cp_userData = pg_thisCell.getProperty("pyUserData");
		pg_userData = cp_userData.getPageValue();

		strReadOnlyWhen = pg_userData.getProperty("pyReadOnlyCondition")
		.getStringValue();
		// The controlMarkup buffer may be absent from the parameter page; the POSTCELL test later
		// checks it for null before use.
		controlMarkup = (StringBuffer)tools.getParameterPage().getObject("controlMarkup");
		strClientEvent = pg_thisCell.getString("pyClientEvent");
		String clientEventType = pg_thisCell.getString("pyClientAction");
		if(tools.getParamValue("isControlHeader").equals("true")) {
			// Cell headers in a control form are always rendered read-only and optional
			isReadOnly = true;
			strReadOnlyWhen = "";
			isRequired = false;
		}

		if (!(strValue.equals(""))) {

			// aUseJSPSyntax chooses between generated JSP code and the compact brace token in the
			// else branch.
			if (aUseJSPSyntax) {

				// pyAutoHTML counts only when a format is set; with no format, auto-generation is
				// decided by pzCheckAutoGenControl through the isAutoGenControl param.
				boolean isAutoGenControl = pg_thisCell.getBoolean("pyAutoHTML");
				if (isAutoGenControl && strFormat.equals(""))
					isAutoGenControl = false;

				// checkAutogenControl - Start
				ClipboardPage controlPage = null;
				if (!isAutoGenControl && strFormat.equals("")) {

					controlPage = pega_uiengine_pzcontrol.pzCheckAutoGenControl(cp_thisCell);

					if (tools.getParamValue("isAutoGenControl").equals("true")) {
						isAutoGenControl = true;
					}
				}
				// checkAutogenControl - Finish

				if (isAutoGenControl) {
					StringBuffer autoGenBuffer = new StringBuffer();
					pega_uiengine_pzcontrol.pzGenerateControl(pg_thisCell, autoGenBuffer, controlPage,
							bLocalize, pyGenJava);
					tools.putParamValue("controlName", "");
					tools.putParamValue("isAutoGenControl", "");
			
					// The <% and %> delimiters are removed before the control text is emitted. The
					// two params are cleared first so the next cell does not inherit this
					// control's values.
					assembler
							.emitln(autoGenBuffer.toString().replaceAll("<%",
									"").replaceAll("%>", ""));
					// In simple layouts the unstripped buffer also goes into aDocument.
					if ("SIMPLELAYOUT".equalsIgnoreCase(bodyType))
						aDocument.append(autoGenBuffer);

				} else {
					// Not Auto Generate control

					String methodName = "";
					IGeneratedMethod field = null;

					// Suffix the generated method name with the cell format
					String methodSuffix = "";
					// The method name suffix keeps only word characters of the format, so format
					// Date Time gives field_DateTime, and an empty format gives field_.
					if (pg_thisCell != null
							&& pg_thisCell.getString("pyFormat") != null) {
						methodSuffix = "_" + pg_thisCell.getString("pyFormat");
						methodSuffix = methodSuffix.replaceAll("[^\\w]", "");
					}
					// Each focusOnSupport and createMethod pair must end with close and then
					// restoreFocus, so code emitted afterwards goes back to where the call is
					// made.
					assembler.focusOnSupport();
					field = assembler.createMethod("field" + methodSuffix, true);

					assembler.emit("\n\npublic void ");
					field.insertMethodName(field.put(""));

					assembler.emitln("() { ");

						String strActionsType = pg_thisCell.getString("pyActionsType");
						// Standard actions generate one method for each of modes 1 and 2, read
						// from pyModes. The field method stores each result as mode1Action or
						// mode2Action.
						if("standard".equals(strActionsType)) {
							for(int i = 1;i<=2;i++)
						{	
							ClipboardPage currentModePage = pg_thisCell.getProperty("pyModes").getPageValue(i);
							assembler.focusOnSupport();
							IGeneratedMethod controlActionMethod = assembler.createMethod("getActionsForCustomControls", true);

							assembler.emitln("public String ");
							controlActionMethod.insertMethodName(controlActionMethod.put(""));
							assembler.emitln("() {");
							// The generated method pauses direct streaming and notes the current
							// stream. After the action markup it reads the stream again and
							// appends back the earlier value, then restores direct streaming if it
							// was on.
							assembler.increaseIndent()
							.emitln("boolean directStream = ((PegaStreamAPI)tools).isDirectStreaming();");
							
							assembler.emitln("if(directStream) {");
							assembler.increaseIndent().emitln("((PegaStreamAPI)tools).disableDirectStreaming();");
							assembler.decreaseIndent().emitln("}");
							assembler.emitln("String currentStream = tools.getCurrentStream();");
							
							
							pega_uiengine_pzcontrol.pzGenerateControlAction(pg_thisCell,
									currentModePage, bLocalize, pyGenJava);
							
							assembler.emitln("String returnString = tools.getCurrentStream();");
							assembler.emitln("tools.appendString(currentStream);");
							
							
							assembler.emitln("if(directStream) {");
							assembler.increaseIndent().emitln("((PegaStreamAPI)tools).forceDirectStreaming();");
							assembler.decreaseIndent().emitln("}");

							// Add data-ctl attribute to indicate auto or non-auto generated controls to client side
							assembler.emitln("returnString = \" data-ctl='non-auto' \"+returnString;");

							assembler.emitln("return returnString;");
							assembler.decreaseIndent().emitln("}");

							// close returns the final method name, and the call to that method is
							// emitted into the field method after focus comes back.
							String controlActionMethodName = controlActionMethod.close();
							assembler.restoreFocus();
							assembler.emitln("String "+("mode"+i)+" = "+controlActionMethodName+"();");
							assembler.emitln("tools.putSaveValue(\"mode" + i + "Action\",mode" + i + ");");
						}
						}

						// Mirroring into controlMarkup happens only for POSTCELL cells whose
						// parameter page carries the buffer.
						boolean genControlMarkup = clientEventType != null && clientEventType.equals("POSTCELL") &&
							 controlMarkup != null;
						if(genControlMarkup){
							controlMarkup.append("<%");
							// The buffer equals <% only if it was empty before, so the first cell
							// opens with if and later cells chain with else if, keyed on
							// pyPropertyTarget.
							if(!controlMarkup.toString().equals("<%")){
								controlMarkup.append("else ");	
							}
							
							controlMarkup.append("if(tools.getParamValue(\"pyPropertyTarget\").equals(tools.getStepPage().getProperty(\""+strValue+"\").getEntryHandle())){%>");
						}
						// AutoComplete cells save the escaped label as ariaLabelForAC before the
						// reference tag is emitted.
						if ("AutoComplete".equals(strFormat)) {
								assembler
											.addCode("tools.putSaveValue(\"ariaLabelForAC\",\"");
								assembler.addCode(labelFor);
								assembler.addCode("\"); ");
								if(genControlMarkup){
									assembler
											.addCode("tools.putSaveValue(\"ariaLabelForAC\",\"");
								assembler.addCode(labelFor);
								assembler.addCode("\"); ");
								}
						}

						// The hidden property parameters filled by GenerateHTMLPropertyParams are
						// collected here and emitted after the reference tags.
						StringBuffer hiddenPropParamString = StringBufferFactory
								.acquire(1024);
						StringBuffer referenceTagBuffer = new StringBuffer();

						// A conditional read-only cell emits an if on the read-only condition. Its
						// true branch holds a display-mode reference, and the else opened below
						// holds the input reference built next.
						if (isReadOnly && !strReadOnlyWhen.equals("")) {
							assembler
							.emitln("if(pzAuto.handleEvaluateWhen("
									+ assembler.getStreamWhenExpressionCode(
											null, strReadOnlyWhen) + ",\""
											+ StringUtils
											.escapeIntoJavaString(strReadOnlyWhen)
											+ "\", \"cell\", \"readonly\" )){");

						// In controlMarkup the same choice is written as pega:choose with a
						// pega:when test on the escaped condition.
						referenceTagBuffer = new StringBuffer();
						referenceTagBuffer.append("<pega:reference name=\"")
						.append(strValue).append("\" mode=\"");
						referenceTagBuffer.append("display");
						if (genControlMarkup) {
							controlMarkup.append("<pega:choose>");
							controlMarkup.append("<pega:when test=\"").append(
									StringUtils
									.escapeIntoJavaString(strReadOnlyWhen))
									.append("\">");

							controlMarkup.append("<pega:reference name=\"")
							.append(strValue).append("\" mode=\"");
							controlMarkup.append("display");
							controlMarkup.append("\"");
						}
						referenceTagBuffer.append("\"");
						if (!strFormat.equals("")) {
							referenceTagBuffer.append(" format=\"").append(
									strFormat).append("\"");
						}
						if (genControlMarkup) {
							if (!strFormat.equals("")) {
								controlMarkup.append(" format=\"")
								.append(strFormat).append("\"");
							}
							controlMarkup.append(">");
						}
						referenceTagBuffer.append(">");

						if (!strFormat.equals("")) {
							GenerateHTMLPropertyParams(referenceTagBuffer,
									pg_thisCell,
									hiddenPropParamString );
							if (genControlMarkup) {
								GenerateHTMLPropertyParams(controlMarkup,
										pg_thisCell,
										hiddenPropParamString);
							}
						}

						if (!strClientEvent.equals("") || bInputFormat) {
							GenerateClientEventParams(referenceTagBuffer,
									pg_thisCell, false);
							if (genControlMarkup) {
								GenerateClientEventParams(controlMarkup,
										pg_thisCell, false);
							}
						}

						// The validation param joins required and auto_format. For example, a
						// required cell with input formatting gets value required, auto_format,
						// and a cell with neither flag gets no param.
						if (isRequired && bInputFormat) {
							referenceTagBuffer
							.append(
									"<pega:param name=\"pega_validation\" value=\"required, auto_format\"/>");
							if (genControlMarkup) {
								controlMarkup
								.append(
										"<pega:param name=\"pega_validation\" value=\"required, auto_format\"/>");
							}
						} else if (isRequired && !bInputFormat) {
							if (genControlMarkup) {
								controlMarkup
								.append("<pega:param name=\"pega_validation\" value=\"required\"/>");
							}
							referenceTagBuffer
							.append("<pega:param name=\"pega_validation\" value=\"required\"/>");
						} else if (!isRequired && bInputFormat) {
							referenceTagBuffer
							.append("<pega:param name=\"pega_validation\" value=\"auto_format\"/>");
							if (genControlMarkup) {
								controlMarkup
								.append("<pega:param name=\"pega_validation\" value=\"auto_format\"/>");
							}
						}
						referenceTagBuffer.append("</pega:reference>");
						assembler.generateJSPFragment(referenceTagBuffer
								.toString());
						// Closes the display branch and opens the else branch, which the brace
						// emitted for conditional read-only cells after the second reference
						// closes.
						assembler.emitln(" } ");
						assembler.emit(" else {");

						if (genControlMarkup) {
								controlMarkup.append("</pega:reference>");
								controlMarkup.append("</pega:when>");
								controlMarkup.append("<pega:otherwise>");
						}
					}

					// The RequiredField div opens under the same test that closes it later, so the
					// emitted div stays balanced.
					if (!strEditOptions.equals("Editable")
							&& (!isReadOnly || strReadOnlyWhen.equals(""))) {
						if (isRequired && isField && !isReadOnly
								&& !strValue.startsWith("param.")) {
							assembler
							.emitASconst("<div class=\"RequiredField\">");
							if (genControlMarkup) {
								controlMarkup
								.append("<div class=\"RequiredField\">");
							}
						}
					}

					else if (isRequired && isField) {
						assembler.emitASconst("<div class=\"RequiredField\">");
						if (genControlMarkup) {
								controlMarkup.append("<div class=\"RequiredField\">");
						}
					}

					// The mode is chosen in order: Editable, then conditional read-only (input,
					// because display was handled above), then plain read-only (display). An
					// editable value gets input mode unless it starts with param., which leaves
					// the mode attribute out.
					referenceTagBuffer = new StringBuffer();
					referenceTagBuffer.append("<pega:reference name=\"")
					.append(strValue).append("\"");
					if (genControlMarkup) {
						controlMarkup.append("<pega:reference name=\"")
						.append(strValue).append("\"");
					}
					if (strEditOptions.equals("Editable")) {
						referenceTagBuffer.append(" mode =\"editable\"");
						if (genControlMarkup) {
							controlMarkup.append(" mode =\"editable\"");
						}
					}

					else if ((isReadOnly && !strReadOnlyWhen.equals(""))) {
						referenceTagBuffer.append(" mode =\"input\"");
						if (genControlMarkup) {
							controlMarkup.append(" mode =\"input\"");
						}
					}

					else if (isReadOnly) {

						referenceTagBuffer.append(" mode =\"display\"");
						if (genControlMarkup) {
							controlMarkup.append(" mode =\"display\"");
						}
					}

					else if (!strValue.startsWith("param.")) {
						referenceTagBuffer.append(" mode =\"input\"");
						if (genControlMarkup) {
							controlMarkup.append(" mode =\"input\"");
						}
					}

					if (!strFormat.equals("")) {

						referenceTagBuffer.append(" format=\"").append(strFormat).append(
									"\"");
							if (genControlMarkup) {
								controlMarkup.append(" format=\"").append(strFormat).append("\"");
						}

					}
					if (genControlMarkup) {
							controlMarkup.append(">");
						}
					referenceTagBuffer.append(">");

					if (!strFormat.equals("")) {

						GenerateHTMLPropertyParams(referenceTagBuffer,
									pg_thisCell, hiddenPropParamString);
							if (genControlMarkup) {
								GenerateHTMLPropertyParams(controlMarkup,
										pg_thisCell, hiddenPropParamString);
						}
					}

					if (!strClientEvent.equals("") || bInputFormat) {

						GenerateClientEventParams(referenceTagBuffer,
									pg_thisCell, false);
							if (genControlMarkup) {
								GenerateClientEventParams(controlMarkup,
										pg_thisCell, false);
						}

					}

					if (isRequired && bInputFormat) {

						referenceTagBuffer
						.append(
								"<pega:param name=\"pega_validation\" value=\"required, auto_format\"/>");
							if (genControlMarkup) {
								controlMarkup
								.append("<pega:param name=\"pega_validation\" value=\"required, auto_format\"/>");
							}
					}

					else if (isRequired && !bInputFormat) {

						referenceTagBuffer
						.append("<pega:param name=\"pega_validation\" value=\"required\"/>");

							if (genControlMarkup) {
								controlMarkup
								.append("<pega:param name=\"pega_validation\" value=\"required\"/>");
							}
					} else if (!isRequired && bInputFormat) {
						referenceTagBuffer
						.append("<pega:param name=\"pega_validation\" value=\"auto_format\"/>");
							if (genControlMarkup) {
								controlMarkup
								.append("<pega:param name=\"pega_validation\" value=\"auto_format\"/>");
						}
					}

					referenceTagBuffer.append("</pega:reference>");
					assembler.generateJSPFragment(referenceTagBuffer.toString());

						if (genControlMarkup) {
							controlMarkup.append("</pega:reference>");
					}

					if (!strEditOptions.equals("Editable")
							&& (!isReadOnly || strReadOnlyWhen.equals(""))) {
						if (isRequired && isField && !isReadOnly
								&& !strValue.startsWith("param.")) {
							assembler.emitASconst("</div>");
								if (genControlMarkup) {
									controlMarkup.append("</div>");
							}

						}
					}

					else if (isRequired && isField) {
						assembler.emitASconst("</div>");
							if (genControlMarkup) {
								controlMarkup.append("</div>");
						}

					}

						// In controlMarkup the choose element closes only for conditional
						// read-only cells. The hidden params follow, and the branch of the
						// if/else-if chain is then closed.
						if (genControlMarkup) {
							if ((isReadOnly && !strReadOnlyWhen.equals(""))) {
									controlMarkup.append("</pega:otherwise>");
									controlMarkup.append("</pega:choose>");
							}
							controlMarkup.append(hiddenPropParamString
									.toString());
					}

					// Closes the else branch opened for conditional read-only cells.
					if (isReadOnly && !strReadOnlyWhen.equals("")) {
						assembler.emitln(" } ");
					}
					assembler.generateJSPFragment(hiddenPropParamString
							.toString());
						if (genControlMarkup)
							controlMarkup.append("<%}%>");

					assembler.emitln("}");

						// Ends the field method and returns emission to the caller location.
						methodName = field.close();
					assembler.restoreFocus();

					// Call the generated field method inside a non-template component of the context tree
						assembler
								.addCode("if (pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate("
										+ assembler.getUIAssembly()
												.getStreamUniqueID() + ")) {");
						// The method call sits inside the beginNonTemplate test, while
						// endNonTemplateComponent follows the closing brace, so it runs whatever
						// begin returned.
						assembler.emit(methodName + "();");
						assembler
								.addCode("} pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();");
				}

					// With JSR compliance a non-breaking space follows the control in both syntax
					// modes.
					if (bJSRCompliance)
						assembler.emitASconst("&nbsp;");
			} else {
			// Builds a token such as {.Name display Text} for a read-only cell with format Text;
			// without a format it is {.Name display }.
			aDocument.append("{").append(strValue);
				if (isReadOnly) {
				aDocument.append(" display ");
			} else {
				aDocument.append(" input ");
			}
				if (!strFormat.equals(""))
					aDocument.append(strFormat);
				aDocument.append("}");
				if (bJSRCompliance)
					aDocument.append("&nbsp;");
			}
		}
	}

	/**
	 * Fixed six-entry rule metadata returned by the two accessors below.
	 */
	private static final String[] pzMetadataString = { "pzGenerateFieldInclude",
		"RULE-UTILITY-FUNCTION HARNESS PZGENERATEFIELDINCLUDE "
				+ "#20180713T133339.748 GMT", "08-01-01",
		"20180713T133339.748 GMT", "Pega-UIEngine", "Final" };

	/**
	 * This method returns the rule key of this rule.
	 * 
	 * @return java.lang.String[]
	 */
	public final String[] pzGetMetaData() {
		// Returns the shared array itself rather than a copy.
		return pzMetadataString;
	}

	/**
	 * This method returns the unqualified resolution key components of this
	 * rule.
	 * 
	 * @return The String[] holding the unqualified resolution key components of
	 *         this rule.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new array from the fifth and third metadata entries, in that order.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
