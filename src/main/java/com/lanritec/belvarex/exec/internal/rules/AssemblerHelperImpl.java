package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.basic.AppCentricRulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.rules.AssemblerHelper;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesJava;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesPega;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AssemblerHelperImpl implements AssemblerHelper {
	private static final String VERSION = ModuleVersion
			.register("$Id: AssemblerHelperImpl.java 165057 2015-11-24 06:50:23Z jdoe $");

	private static final LogHelper oLog = new LogHelper(AssemblerHelperImpl.class);

	private final static boolean gUseB22490 = PREngineProvider.getExec().getSettings()
			.getAsBoolean("Compatibility/UseIfPresentTagForParameters", true);

	private static final AssemblerHelper gInstance = new AssemblerHelperImpl();

	public static final AssemblerHelper getInstance() {
		return gInstance;
	}

	private AssemblerHelperImpl() {
	}

	public static void collectParameters(ActivityAssemblerContext aContext, ClipboardPage aClipboardPage,
			String aOpType, int aCircumstanceCount) {
		ClipboardPage thisParamPage = null;
		ClipboardProperty nextProperty = null;
		ClipboardProperty pageRef = aClipboardPage.getProperty(".pyParameters");
		Iterator myPageList = pageRef.iterator();
		while (myPageList.hasNext()) {
			nextProperty = (ClipboardProperty) myPageList.next();
			thisParamPage = nextProperty.getPageValue();
			// Only the Declare operation adds variables; other operations just iterate.
			if (aOpType.equals("Declare")) {
				addParameterVariables(aContext, thisParamPage, aCircumstanceCount == 0);
			}
		}
	}

	public static void addParameterVariables(ActivityAssemblerContext aContext, ClipboardPage aClipboardPage,
			boolean aIsFirstCircumstance) {
		String paramName = aClipboardPage.getString(".pyParametersParamName");
		String paramType = aClipboardPage.getString(".pyParametersParamType");

		if ("PAGE".equals(paramType)) {
			aContext.mPageParamList.add(StringUtils.concat(0, "pageParam_", paramName));

			// Only the first circumstance defines the PAGE parameters; later circumstances must
			// declare the same names or get a message.
			if (aIsFirstCircumstance) {
				aContext.mParameterVariables.put(paramName, paramType);
			} else if (!aContext.mParameterVariables.containsKey(paramName)) {
				aClipboardPage.addMessage("Rule-Message\tCircumstance instances should have the same number of parameters");
				oLog.error("Rule-Message\tCircumstance instances should have the same number of parameters");
			}
		}
	}

	public static void generateJavaForPageCopy(ClipboardProperty aCopyFromRef, ClipboardProperty aCopyIntoRef,
			String aMethodActionName, Assembler aFUA) {
		generateJavaForPageCopy(aCopyFromRef, aCopyIntoRef, aMethodActionName, null, null, null, null, aFUA);
	}

	/**
	 * aPrimaryPageClass and aStepPageClass are used to check that a Data
	 * Transform given in aModelRef fits the class of the source page.
	 */
	public static void generateJavaForPageCopy(ClipboardProperty aCopyFromRef, ClipboardProperty aCopyIntoRef,
			String aMethodActionName, ClipboardProperty aModelRef, ClipboardProperty aStepPageProperty,
			String aStepPageClass, String aPrimaryPageClass, Assembler aFUA) {
		String strCopyFromPageName = aCopyFromRef.getStringValue();
		String strCopyIntoPageName = aCopyIntoRef.getStringValue();
		String strCopyFromVar = "sourcePage";
		String strCopyIntoVar = "targetPage";

		aFUA.addCode("ClipboardPage sourcePage = null;\n" + "ClipboardPage targetPage = null;\n");

		// An empty page name means the step page and "primary" means the primary page; any other
		// name goes through generatePageReference, where the source is looked up if present only.
		if (strCopyFromPageName.length() <= 0) {
			aFUA.addCode("sourcePage = tools.getStepPage();\n");
		} else if (strCopyFromPageName.equalsIgnoreCase("primary")) {
			aFUA.addCode("sourcePage = tools.getPrimaryPage();\n");
		} else {
			generatePageReference(aFUA, strCopyFromVar, strCopyFromPageName, aCopyFromRef, true, aStepPageProperty);
		}

		if (strCopyIntoPageName.length() <= 0) {
			aFUA.addCode("targetPage = tools.getStepPage();\n");
		} else if (strCopyIntoPageName.equalsIgnoreCase("primary")) {
			aFUA.addCode("targetPage = tools.getPrimaryPage();\n");
		} else {
			generatePageReference(aFUA, strCopyIntoVar, strCopyIntoPageName, aCopyIntoRef, false, aStepPageProperty);
		}

		// Generated code skips the whole copy when source and target are the same page, since
		// clearing the target would erase the source.
		aFUA.addCode("if (!(targetPage != null && sourcePage != null && targetPage == sourcePage)) {\n");
		aFUA.addCode("if (targetPage != null) {\n");

		// utilize sourceClass if present, else use targetclass
		aFUA.addCode("String pageClass = sourcePage != null ? sourcePage.getClassName() : targetPage.getClassName();\n");

		aFUA.addCode("targetPage.clear();\n");

		aFUA.addCode("targetPage.putString(\"pxObjClass\", pageClass);\n");

		aFUA.addCode("}\n\n");

		if (aModelRef != null) {
			String strModelName = aModelRef.getStringValue(); // Data Transform name

			// An empty name or the literal "" means no Data Transform is applied.
			if (strModelName.length() > 0 && (!strModelName.equals("\"\""))) {
				aFUA.addCode("// apply Data Transform : " + strModelName + "\n");

				// create token, check if modelref is constant
				CodeGenerator strModelNameValue = aFUA.getStringForExpression(strModelName, aModelRef, true);

				strModelName = strModelNameValue.getTertiary();
				// validate the Data Transform against the class of the source page
				String classToCheck = aStepPageClass;

				if (!strCopyFromPageName.equals("")) {
					if (strCopyFromPageName.equalsIgnoreCase("primary")) {
						classToCheck = aPrimaryPageClass;
					} else {
						classToCheck = PREngineProvider.getGen().getClassForReferenceToPage(aFUA.getBug11518Handle(),
								strCopyFromPageName, false, false);// step
																	// page
																	// ref
					}
				}

				// only a quoted constant name can be checked at assembly time
				if (strModelName.startsWith("\"")
						&& !aFUA.checkModelInstance(classToCheck, aPrimaryPageClass, StringUtils.unquote(strModelName),
								aModelRef)) {
					aFUA.addCode("/* Could not find valid Data Transform instance: ").append(strModelName)
							.append("; deferring to runtime */\n");
				}

				// The Data Transform runs on the cleared target before the source is copied in, so
				// copied values override transform defaults (PUTALL_KEEPNEW).
				aFUA.addCode("tools.applyModel(" + strCopyIntoVar + ", null, " + strModelName + ");\n");
			}
		}

		aFUA.addCode("if ((" + strCopyIntoVar + " != null) && (" + strCopyFromVar + " != null)) {\n");
		aFUA.addCode(strCopyIntoVar + ".putAll(" + strCopyFromVar + ", ClipboardPage.PUTALL_KEEPNEW);\n");
		aFUA.addCode(strCopyIntoVar + ".addMessages(" + strCopyFromVar + ");\n");

		// To prevent NullPointerException for a page copy of the source or
		// target
		// pages are null
		aFUA.addCode("}\n");
		aFUA.addCode("} // end self-ref check;\n");

	}

	public static void generateJavaForPropertyRemove(ClipboardProperty aProp, Assembler aFUA, int aStepNumber) {
		if (aProp.getStringValue().trim().equals("")) {
			aProp.addMessage("InvalidReference\t\"\"\tEmpty String.");
		} else {
			String prm1 = null;
			GeneratedCode expectedType = aFUA.createGeneratedCode();
			expectedType.setUseIfPresent(true);
			expectedType.setJavaType((TypeCodesJava) null);
			expectedType.setPegaType((TypeCodesPega) null);
			CodeGenerator generatedCode = aFUA.getJavaForExpression(aProp.getStringValue(), aProp, expectedType, true);
			prm1 = generatedCode.getTertiary();
			aFUA.addCode("try {");
			aFUA.addCode("if (").append(prm1).append("!= null) {\n");
			// Generated type 1 means the expression yields a property object, which removes
			// itself; otherwise the value is taken as a name removed from the step page.
			if (generatedCode.getGeneratedType() == 1) {
				aFUA.addCode(prm1).append(".removeFromClipboard();\n");
			} else {
				aFUA.addCode("myStepPage.remove(" + prm1 + ");\n");
			}
			aFUA.addCode("}\n");
			aFUA.addCode("} catch (Exception ex ) {\n");
			// The step number is omitted from the generated message when it is -1.
			aFUA.addCode("	String strErrMessage = \"Exception caught in \"+ pz_CurrentRuleKey +\""
					+ (aStepNumber == -1 ? "" : " at Step " + aStepNumber) + ".\";\n");
			aFUA.addCode("	oLog.error(strErrMessage);\n");
			aFUA.addCode("	 throw new PRRuntimeException(strErrMessage,ex);\n");
			aFUA.addCode("}\n");

		}
	}

	public static void generateJavaForPageRemove(ClipboardProperty aProp, boolean aIsLoadActivity, Assembler aFUA,
			boolean aUseHelperMethod) {
		String propName = aProp.getStringValue();
		if ((propName.length() > 0) && (!propName.equals("\"\""))) {
			String pageName = null;
			String genPropName = null;
			char propMode = '?';
			String pageExpr = null;
			boolean isJustDataPageRef = isJustDeclarativePageReference(propName);
			if (isJustDataPageRef) {
				GeneratedCode expectedType = aFUA.createGeneratedCode();
				expectedType.setMustHaveVariable(true);
				expectedType.setUseIfPresent(true);
				expectedType.setJavaType((TypeCodesJava) null);
				GeneratedCode prmValue = (GeneratedCode) aFUA.translateExpression(propName, aProp, expectedType, true);
				String primary = prmValue.getPrimary();
				// Rewrites the generated data page lookup into a removal: the findPage declaration
				// becomes a removeDataPage call, and everything from its ", true);" argument on is
				// replaced by ");" because removeDataPage takes different parameters.
				if (primary.indexOf("tools.findPage(") >= 0) {
					String dpVarName = prmValue.getTertiary();
					// Assumes the translated variable starts with pzDeclPage_; its suffix names
					// the generated boolean so it stays unique per data page.
					String varSuffix = dpVarName.substring("pzDeclPage_".length());
					primary = StringUtils.replaceAll(primary, "ClipboardPage " + dpVarName + " = tools.findPage(",
							"boolean pzPageRemoved_" + varSuffix + " = tools.removeDataPage(");
					// start to strip away after the direct removeDataPage call
					int startStrippingAt = primary.indexOf(", true);", primary.indexOf("removeDataPage"));
					primary = primary.substring(0, startStrippingAt);
					primary = primary + ");\n"; // removeDataPage()
												// has
												// different
												// method
												// parameters
					aFUA.addCode(primary);
				} else if (primary.indexOf("pega.findDataPage(") >= 0) {
					primary = StringUtils.replaceAll(primary, "pega.findDataPage(", "pega.removeDataPage(");
					// start to strip away after first occurrence of removeDataPage() call
					int stopStrippingAt = primary.indexOf("pega.removeDataPage(", 0);
					// Code generated before the first removeDataPage call is dropped, leaving only
					// the removal.
					primary = primary.substring(stopStrippingAt);
					aFUA.addCode(primary);
				} else {
					aFUA.addCode("tools.removeDataPage(\"" + propName + "\");\n");
				}
				// A pure data page reference is fully handled here; the ordinary page removal
				// below is never generated for it.
				return;
			}
			CodeGenerator prm1Value = aFUA.getJavaForExpression(propName, aProp, true, true);
			if (prm1Value.getGeneratedType() == 1) {
				genPropName = prm1Value.getTertiary();
				propMode = prm1Value.getMode();
			} else {
				pageName = prm1Value.getTertiary();
			}
			boolean havePage = true;
			// Primary cannot be removed from a load activity; the message is added but pageExpr
			// stays null, so the removal code is still generated with a null expression.
			if (propName.equalsIgnoreCase("primary")) {
				if (aIsLoadActivity) {
					// Cannot remove page Primary while in the DeclarePages
					// method
					aProp.addMessage("DeclarePages-CannotRemove");
				} else {
					pageExpr = "tools.getPrimaryPage()";
				}
			} else if (pageName != null && pageName.startsWith("\"prompt")) {
				// Directly used %...% entry in Page Name field
				aProp.addMessage("Activity-PromptPageNotValidHere");
				havePage = false;
			} else if (pageName != null) {
				String unquotedPageName = StringUtils.unquote(pageName);
				if (aIsLoadActivity && isDeclarativePageReference(aFUA, unquotedPageName)) {
					// Cannot remove page while in the DeclarePages method
					aProp.addMessage("DeclarePages-CannotRemove");
					return;
				}
				pageExpr = "tools.findPage(" + pageName + ")";
			} else if (propMode == 's' || propMode == 'r') {
				pageExpr = "tools.findPage(" + genPropName + ".getStringValue())";
			} else {
				// A Page List without a selector is reported only while editing and when no
				// earlier message exists; otherwise the whole list's page value is used.
				if ((aFUA.isEditing()) && (!aFUA.getDefinition().hasMessages()) && (propMode == 'L')) {
					aProp.addMessage(
							"PegaEL-InvalidExpression\t No valid selector provided for the PageList'" + propName
									+ "'\n[EXAMPLE: " + propName + "(<CURRENT>)  OR  " + propName + "(1)]");
				} else {
					pageExpr = genPropName + ".getPageValue()";
				}
			}
			if (havePage) {
				if (aUseHelperMethod) {
					aFUA.addCode("pageRemove(").append(pageExpr).append(");\n");
				} else// inline implementation
				{
					aFUA.addCode("myStepPage = ").append(pageExpr).append(";\n");
					aFUA.addCode("if (myStepPage != null) {\n");
					// Removing through the parent property detaches an embedded page from its
					// owner; a top-level page has no parent property and removes itself.
					aFUA.addCode("ClipboardProperty parentProp = myStepPage.getParentProperty();\n");
					aFUA.addCode("if (parentProp != null) {\n");
					aFUA.addCode("parentProp.removeFromClipboard();\n");
					aFUA.addCode("} else {\n");
					aFUA.addCode("myStepPage.removeFromClipboard();\n");
					aFUA.addCode("}\n"); // End if not at top level
					aFUA.addCode("}\n"); // end if myStepPage non-null
				}
			}
		}
	}

	/**
	 * Returns false if neither a CopyInto nor a CopyFrom page is given, or if
	 * the step page would be copied into a new embedded page appended to
	 * itself, which would loop forever.
	 */
	public static boolean validatePageCopyParameters(ClipboardProperty aCopyFromRef, ClipboardProperty aCopyIntoRef,
			String aMethodActionName, Assembler aFUA) {
		String strCopyFromPageName = aCopyFromRef.getStringValue();
		String strCopyFromName = aCopyFromRef.getName();
		String strCopyIntoPageName = aCopyIntoRef.getStringValue();
		String strCopyIntoName = aCopyIntoRef.getName();

		if (strCopyFromPageName.length() == 0 && strCopyIntoPageName.length() == 0) {
			aFUA.addCode("// ERROR : at least one CopyInto or CopyFrom page has to be provided.\n");
			aCopyFromRef.addMessage("InvalidParameter\tAt least one CopyInto or CopyFrom page has to be provided\t"
					+ strCopyFromName + "\t" + aMethodActionName);
			aCopyIntoRef.addMessage("InvalidParameter\tAt least one CopyInto or CopyFrom page has to be provided\t"
					+ strCopyIntoName + "\t" + aMethodActionName);

			return false;
		}

		// Copying the step page into ".X(<APPEND>)" on itself would append to the list being
		// copied, so it loops forever. The check uses index > 0, and a leading "." guarantees the
		// tag never sits at index 0.
		if (strCopyIntoPageName.startsWith(".")
				&& StringUtils.toLowerCase(null, strCopyIntoPageName).indexOf("<append>") > 0
				&& strCopyFromPageName.length() == 0) {
			aCopyIntoRef.addMessage(
					"InvalidParameter\tCopying from a page to a new embedded page on that original page will result in an infinite loop\t"
							+ strCopyIntoName + "\t" + aMethodActionName);

			return false;
		}

		return true;
	}

	public static String addModelActionProlog(Assembler aFUA, String stepIndex, String traceMessage, String source,
			String target, Map optionalProperties) {
		StringBuilder builder = null;
		String code = null;
		try {
			builder = StringBuilderFactory.acquire();
			// Source and target are inserted as Java text; only the trace message is escaped. The
			// optional map is emitted as an anonymous LinkedHashMap so entries keep insertion
			// order.
			builder.append("actionProlog(pz_CurrentTraceInfo,\"" + stepIndex + "\", \""
					+ StringUtils.escapeIntoJavaString(traceMessage) + "\", " + source + ", " + target);
			if (optionalProperties != null) {
				builder.append(", new LinkedHashMap() {\n");
				builder.append("{\n");
				for (Object opnProp : optionalProperties.keySet()) {
					builder.append("put(\"" + (String) opnProp + "\", \"" + optionalProperties.get(opnProp) + "\");\n");
				}
				builder.append("}\n");
				builder.append("}\n");
			}
			builder.append(");\n");
		} finally {
			// The builder is returned to the factory even if appending throws.
			code = StringBuilderFactory.exchangeForString(builder);
		}
		// Without an Assembler the code is returned; otherwise it is added and "" returned.
		if (aFUA == null) {
			return code;
		}
		aFUA.addCode(code);
		return "";
	}

	/**
	 * Generates code for an actionProlog call.
	 * 
	 * @param aFUA
	 *            - the Assembler the code is added to, or null
	 * @param stepIndex
	 *            - the step index
	 * @param traceMessage
	 *            - the trace message
	 * @param source
	 * @param target
	 * @return the generated code if aFUA is null, otherwise an empty string
	 */
	public static String addModelActionProlog(Assembler aFUA, String stepIndex, String traceMessage, String source,
			String target) {
		return addModelActionProlog(aFUA, stepIndex, traceMessage, source, target, null);
	}

	public static String addModelActionEpilog(Assembler aFUA, String stepIndex, String traceMessage, String source,
			String target, Map optionalProperties) {
		StringBuilder builder = null;
		String code = null;
		try {
			builder = StringBuilderFactory.acquire();
			builder.append("actionEpilog(pz_CurrentTraceInfo,\"" + stepIndex + "\", \""
					+ StringUtils.escapeIntoJavaString(traceMessage) + "\", " + source + ", " + target);
			if (optionalProperties != null) {
				builder.append(", new LinkedHashMap() {\n");
				builder.append("{\n");
				for (Object opnProp : optionalProperties.keySet()) {
					builder.append("put(\"" + (String) opnProp + "\", \"" + optionalProperties.get(opnProp) + "\");\n");
				}
				builder.append("}\n");
				builder.append("}\n");
			}
			builder.append(");\n");
		} finally {
			code = StringBuilderFactory.exchangeForString(builder);
		}
		if (aFUA == null) {
			return code;
		}
		aFUA.addCode(code);
		return "";
	}

	/**
	 * Generates code for an actionEpilog call.
	 * 
	 * @param aFUA
	 *            - the Assembler the code is added to, or null
	 * @param stepIndex
	 *            - the step index
	 * @param traceMessage
	 *            - the trace message
	 * @param source
	 * @param target
	 * @return the generated code if aFUA is null, otherwise an empty string
	 */
	public static String addModelActionEpilog(Assembler aFUA, String stepIndex, String traceMessage, String source,
			String target) {
		return addModelActionEpilog(aFUA, stepIndex, traceMessage, source, target, null);
	}

	public static String addActionEnd(String aActionName) {
		StringBuilder builder = StringBuilderFactory.acquire();
		builder.append("traceActionEnd(pz_CurrentTraceInfo, ").append(aActionName).append(", null);\n");
		return StringBuilderFactory.exchangeForString(builder);
	}

	/**
	 * Generates code that assigns the page named aPageName to the variable
	 * aRefName and returns the expression used for the page name.
	 */
	public static String generatePageReference(Assembler aFUA, String aRefName, String aPageName,
			ClipboardProperty aFlagPropertyIfError, boolean aIfPresent, ClipboardProperty aStepPageProperty) {
		ClipboardProperty mActParm = aFUA.getParameters();
		if (mActParm != null) {
			String paramName = aPageName;
			// "param." is matched case-insensitively and the six characters are dropped, so
			// "Param.MyPage" looks up parameter "MyPage".
			if (StringUtils.toLowerCase(null, paramName).startsWith("param.")) {
				paramName = paramName.substring(6); // ...without the "param."
			}
			Iterator paramItr = mActParm.iterator();
			while (paramItr.hasNext()) {
				ClipboardPage cp = ((ClipboardProperty) paramItr.next()).getPageValue();
				// A PAGE parameter is resolved at run time from its value; the if-present flag is
				// passed only when the compatibility setting is on.
				if (cp.getString("pyParametersParamName").equals(paramName)
						&& cp.getString("pyParametersParamType").equalsIgnoreCase("PAGE")) {
					aFUA.addCode(aRefName).append(" = ").append("tools.findPage(tools.getParamValue(")
							.append(StringUtils.quote(paramName));
					if (gUseB22490) {
						aFUA.addCode("), ").append(aIfPresent).append(");\n");
					} else {
						aFUA.addCode("));\n");
					}
					return "tools.getParamValue(" + StringUtils.quote(paramName) + ")";
				}
			}
		}

		String pageRef = null;
		String actualPageName = "";
		GeneratedCode genCode = aFUA.createGeneratedCode();
		String usePageName = aPageName;
		String pageNameLC = StringUtils.toLowerCase(null, aPageName);
		// references like "Local.test" or "Param.test" are not handled as
		// Page.Property
		if ((aPageName.indexOf(".") >= 0) && (!pageNameLC.startsWith("param")) && (!pageNameLC.startsWith("local"))) {
			genCode.setJavaType(aFUA.getJavaTypeCodeClipboardPage());
			boolean allowReferencedProperties = false;
			if ("sourcePage".equalsIgnoreCase(aRefName)) {
				allowReferencedProperties = true;
			}

			GeneratedCode newCode = aFUA.getJavaForExpression(usePageName, aFlagPropertyIfError, genCode, true,
					allowReferencedProperties);
			pageRef = newCode.getTertiary();
			actualPageName = pageRef;
			if (newCode.getTSJavaType() == aFUA.getJavaTypeCodeClipboardPage()) {
				aFUA.addCode(aRefName).append(" = ").append(pageRef).append(";\n");
			} else {
				if (aFlagPropertyIfError != null) {
					aFlagPropertyIfError.addMessage("Invalid_PageReference\tReference must be of type PAGE");
				}

				if (aStepPageProperty != null && aFUA.isEditing()) {
					if (aFlagPropertyIfError == null) {
						aStepPageProperty.addMessage("Invalid_PageReference\tReference must be of type PAGE");
					}
				}
			}

			if (aFUA.isEditing()) {
				if (!aFUA.getDefinition().hasMessages()) {
					// A Page List without a selector is flagged only while editing and when no
					// earlier message exists, and thisStepPage is exempt.
					if ((newCode.getMode() == 'L') && (!aRefName.equals("thisStepPage"))) {
						aFlagPropertyIfError
								.addMessage("PegaEL-InvalidExpression\tNo valid selector provided for the PageList '"
										+ aFlagPropertyIfError + "'\n[EXAMPLE: " + aFlagPropertyIfError
										+ "(<CURRENT>)  OR  " + aFlagPropertyIfError + "(1)]");
					}
					if (aStepPageProperty != null) {
						if ((newCode.getMode() != 'S') && (newCode.getMode() != 'g') && (newCode.getMode() != 'G')
								&& (newCode.getMode() != 'O') && (newCode.getMode() != 'U')
								&& (aRefName.equals("thisStepPage"))) {

							aStepPageProperty
									.addMessage("PegaEL-InvalidExpression\t" + newCode.getPropName()
											+ " is not a Page property and cannot be used as a step page.");
						}
					}
				}
			}
		} else {
			genCode.setJavaType(aFUA.getJavaTypeCodeString());
			GeneratedCode genCodeActual = aFUA.getJavaForExpression(usePageName, aFlagPropertyIfError, genCode, true);
			pageRef = genCodeActual.getTertiary();
			actualPageName = pageRef;
			if (genCodeActual.getTSJavaType() == aFUA.getJavaTypeCodeClipboardPage()) {
				aFUA.addCode(aRefName).append(" = ").append(pageRef).append(";\n");
			} else {
				// A quoted constant name is checked for validity, but the findPage call is
				// generated regardless.
				if (pageRef.startsWith("\"") && (!pageRef.equals("\"\""))
						&& (!PropertyReference.validPageName(StringUtils.unquote(pageRef)))) {
					if (aFlagPropertyIfError == null) {
						oLog.error("InvalidPageName \"" + pageRef + "\"");
					} else {
						aFlagPropertyIfError.addMessage("InvalidPageName\t" + pageRef);
					}
				}
				aFUA.addCode(aRefName).append(" = ").append("tools.findPage(").append(pageRef).append(", ")
						.append(aIfPresent).append(");\n");
			}
		}
		return actualPageName;
	}

	/**
	 * Determine if a reference is a top level page. Top level pages are data
	 * pages, Primary, Top, Parent or one of the pages known to this assembly
	 * operation.
	 * 
	 * @param aReference
	 *            - the reference to check
	 * @return true - if is a top level page
	 */
	public static boolean isReferenceATopLevelPage(ClipboardProperty aReference, Assembler aAssembler) {
		String propertyReference = aReference.getStringValue();
		if (isJustDeclarativePageReference(propertyReference)) {
			return true;
		}
		// Only a dotless name can be Primary, Top, Parent or a declared page; the comparison with
		// declared page names is case-sensitive.
		if (!propertyReference.equals("") && !propertyReference.contains(".")) {
			if (propertyReference.equalsIgnoreCase("Primary") || propertyReference.equalsIgnoreCase("Top")
					|| propertyReference.equalsIgnoreCase("Parent")) {
				return true;
			}
			if (aAssembler.getNormalizePagesAndClasses().getPageNames().contains(propertyReference)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Is the string aStringToCheck found in this assemblers Parameter list?
	 */
	public static boolean isInParametersList(String aStringToCheck, Assembler aAssembler) {
		return isInPageList(aStringToCheck, "pyParametersParamName", aAssembler.getParameters());
	}

	/**
	 * Returns true if aLookFor matches the value of the property aLookAt on
	 * one of the pages in aLookIn. aLookIn is generally the property
	 * pyParameters or pyProperties or pyPagesAccessed.
	 * 
	 * @param aLookFor
	 *            - the value to look for
	 * @param aLookAt
	 *            - the property compared on each page
	 * @param aLookIn
	 *            - the page list to search
	 * @return true if a match was found
	 */
	public static boolean isInPageList(String aLookFor, String aLookAt, ClipboardProperty aLookIn) {
		// Null, blank or empty arguments return false rather than throw.
		if ((aLookFor == null) || (aLookAt == null) || (aLookIn == null) || (aLookFor.trim().length() == 0)
				|| (aLookAt.trim().length() == 0) || (aLookIn.isEmpty())) {
			return false;
		}
		Iterator<ClipboardProperty> aLookInIter = aLookIn.iterator();
		while (aLookInIter.hasNext()) {
			ClipboardProperty next = aLookInIter.next();
			ClipboardPage nextPage = next.getPageValue();
			ClipboardProperty prop = nextPage.getIfPresent(aLookAt);
			if ((prop != null) && (prop.getStringValue().equals(aLookFor))) {
				return true;
			}
		}// end while
		return false;
	}

	@Override
	public String[] generateStepPageReference(Assembler mFUA, ClipboardProperty theProp, boolean isNestedStep,
			String aRepeatTypeName, String aVarName, boolean aIfPresent) {
		// Defaults for allNames: the name expression "\"\"", the display name "null", and an empty
		// found flag.
		String[] allNames = { "\"\"", "null", "" };
		mFUA.addCode(generateStepPageReferenceWithoutAppend(mFUA, theProp, isNestedStep, aRepeatTypeName, aVarName,
				aIfPresent, allNames));
		return allNames;
	}

	@Override
	public String[] generateStepPageReference(Assembler mFUA, ClipboardProperty theProp, boolean isNestedStep,
			String aRepeatTypeName, String aVarName, boolean aIfPresent, boolean aSkipPageLoadIfDataPage) {
		String[] allNames = { "\"\"", "null", "" };
		mFUA.addCode(generateStepPageReferenceWithoutAppend(mFUA, theProp, isNestedStep, aRepeatTypeName, aVarName,
				aIfPresent, allNames, aSkipPageLoadIfDataPage));
		return allNames;
	}

	/**
	 * Appends code that assigns the page found by tools.findPage to the page
	 * variable.
	 */
	private static void generateFindPageCode(StringBuilder aJavaCodeBuffer, String aPageVarName, String aPageName,
			int aGeneratedType, boolean aIfPresent) {
		// tools.findPage is required to load the page when not already present
		aJavaCodeBuffer.append(aPageVarName).append(" = ").append("tools.findPage(").append(aPageName);
		// Generated type 1 yields a property object, so its string form is the page name.
		if (aGeneratedType == 1) {
			aJavaCodeBuffer.append(".toString()");
		}
		aJavaCodeBuffer.append(", ").append(aIfPresent).append(");\n");
	}

	@Override
	public final String guessPageClass(Assembler aFUA, String aReference, boolean aNestedStep, String aDefaultClass) {
		return aFUA.getBug11518Handle().guessPageClass(aFUA, aReference, aNestedStep, aDefaultClass);
	}

	@Override
	public String guessPageClassReturningNullOnUnknown(Assembler aFUA, String aReference, boolean aNestedStep,
			String aDefaultClass) {
		return aFUA.getBug11518Handle().guessPageClassReturningNullOnUnknown(aFUA, aReference, aNestedStep,
				aDefaultClass);
	}

	/**
	 * Returns true if the reference is a data page name, possibly with
	 * parameters in brackets, but no property on it.
	 */
	public static boolean isJustDeclarativePageReference(String aReference) {
		// A data page name alone, or with bracketed parameters before any dot, counts; e.g. "D_X"
		// and "D_X[a:1]" do, "D_X.Prop" does not. A "]" not at the end also gives false.
		aReference = aReference.trim();
		boolean isDataPageRef = PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(aReference);
		if (isDataPageRef) {
			int dotAt = aReference.indexOf('.');
			if (dotAt == -1) {
				return true; // just the Data Page ref
			}
			int sqrtBrktIndex = aReference.indexOf('[');
			if (sqrtBrktIndex != -1 && sqrtBrktIndex < dotAt) {
				if (aReference.charAt(aReference.length() - 1) == ']') {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isReadOnlyDeclarativePageReference(Assembler aFUA, String aReference) {
		try {
			PageDescriptor pageResult = aFUA.detectPageInPagesAndClasses(PropertyReferencePool.get(aReference));
			// Match type 'N' means no matching page was found in the pages and classes.
			if (pageResult == null || pageResult.getMatchType() == 'N') {
				return false;
			}
			return ((IPRThread) aFUA.getThread()).isReadOnlyDeclarativePageName(pageResult.getPageName());
		} catch (InvalidReferenceException e) {
			// The invalid reference has been recorded on the step status; backing it out keeps a
			// failed lookup from failing the assembly, and the reference is then treated as not
			// declarative.
			aFUA.getThread().getStepStatus().backoutWorst();
			if (oLog.isDebugEnabled()) {
				oLog.debug("Error while checking declarative page", e);
			}
		}
		return false;
	}

	public static boolean isDeclarativePageReference(Assembler aFUA, String aReference) {
		try {
			PageDescriptor pageResult = aFUA.detectPageInPagesAndClasses(PropertyReferencePool.get(aReference));
			if (pageResult == null || pageResult.getMatchType() == 'N') {
				return false;
			}
			return ((IPRThread) aFUA.getThread()).isDeclarativePageName(pageResult.getPageName());
		} catch (InvalidReferenceException e) {
			aFUA.getThread().getStepStatus().backoutWorst();
			if (oLog.isDebugEnabled()) {
				oLog.debug("Error while checking declarative page", e);
			}
		}
		return false;
	}

	@Override
	public String generateStepPageReferenceWithoutAppend(Assembler mFUA, ClipboardProperty theProp,
			boolean isNestedStep, String aRepeatTypeName, String aVarName, boolean aIfPresent) {
		return generateStepPageReferenceWithoutAppend(mFUA, theProp, isNestedStep, aRepeatTypeName, aVarName, aIfPresent,
				new String[] { "\"\"", "null", "" });
	}

	/**
	 * Generates and returns the Java code that sets the step page variable.
	 */
	private String generateStepPageReferenceWithoutAppend(Assembler mFUA, ClipboardProperty theProp,
			boolean isNestedStep, String aRepeatTypeName, String aVarName, boolean aIfPresent, String[] allNames) {
		return generateStepPageReferenceWithoutAppend(mFUA, theProp, isNestedStep, aRepeatTypeName, aVarName,
				aIfPresent, allNames, false);
	}

	private String generateStepPageReferenceWithoutAppend(Assembler mFUA, ClipboardProperty theProp,
			boolean isNestedStep, String aRepeatTypeName, String aVarName, boolean aIfPresent, String[] allNames,
			boolean aSkipPageLoadIfDataPage) {
		/*
		 * allNames is a String[] of length 3, which contains on return:
		 * 1. the page name expression, when the step page is named by a string.
		 * 2. the name of the step page, for display or messaging purposes.
		 * 3. "X" when a named step page was found.
		 */

		StringBuilder javaCode = null;
		String refName = aVarName;

		String theName = theProp != null ? theProp.getStringValue() : "";
		String theNameLC = StringUtils.toLowerCase(null, theName);
		// Names other than empty or Primary are resolved first as PAGE parameters, then as
		// expressions; Primary short-circuits to the primary page.
		if ((theName.length() > 0) && (!theNameLC.equals("primary"))) {
			boolean locateComplete = false;
			javaCode = StringBuilderFactory.acquire(2048);
			// FIRST look for a page parameter, i.e. the name could be
			// "Param.myPage"
			ClipboardProperty mActParm = mFUA.getParameters();
			if (mActParm != null) {
				Iterator paramItr = mActParm.iterator();
				while (paramItr.hasNext()) {
					ClipboardPage cp = ((ClipboardProperty) paramItr.next()).getPageValue();
					String paramName = theName;
					if (theNameLC.startsWith("param.")) // allows us to test
														// [0,6] against
														// "PARAM.", a case
														// insensitive test
					{
						paramName = theName.substring(6); // ...without the
															// "param."
					}
					if (cp.getString("pyParametersParamName").equals(paramName)
							&& cp.getString("pyParametersParamType").equalsIgnoreCase("PAGE")) {
						// With aSkipPageLoadIfDataPage, a parameter naming a valid data page is
						// removed instead of loaded.
						if (aSkipPageLoadIfDataPage) {
							javaCode.append("if (").append("!tools.isValidDataPage(tools.getParamValue(")
									.append(StringUtils.quote(paramName)).append("))) {\n");
						}
						javaCode.append(refName).append(" = ").append("tools.findPage(tools.getParamValue(")
								.append(StringUtils.quote(paramName)).append("), true);\n");
						if (aSkipPageLoadIfDataPage) {
							javaCode.append("}else{\n");
							javaCode.append("tools.removeDataPage(tools.getParamValue(")
									.append(StringUtils.quote(paramName)).append("));\n");
							javaCode.append("}\n");
						}
						// if the page is missing, create it with the declared class
						if (!aIfPresent) {
							PageDescriptor descriptor = mFUA.getPageDescriptor(paramName, false);
							String pageClass = descriptor != null ? descriptor.getClassName() : null;
							if (pageClass != null && pageClass.length() > 0) {
								javaCode.append("if (").append(refName).append(" == null) {\n");
								javaCode.append(refName).append(" = ").append("tools.findPage(tools.getParamValue(")
										.append(StringUtils.quote(paramName)).append("), false);\n");
								// read-only pages keep their class
								javaCode.append("if (").append(refName).append(" != null && !").append(refName)
										.append(".isReadOnly()) {\n");
								javaCode.append(refName).append(".putString(\"pxObjClass\", \"").append(pageClass)
										.append("\");\n");
								javaCode.append("}\n");
								javaCode.append("}\n");
							}
						}
						allNames[1] = StringUtils.concat(0, "tools.getParamValue(", StringUtils.quote(paramName), ")");
						// turn the parameter "BloblPtr" into something like
						// "tools.getParamValue(\"BloblPointer\")". this is the
						// actual name of the page
						locateComplete = true;
						break;
					}
				}
			}

			if (!locateComplete) {
				String useName = theName;
				boolean isPrimaryRef = false;
				// In a top-level step a leading-dot name refers to the primary page; the marker
				// prefix lets it be stripped again below.
				if (theName.startsWith(".") && !isNestedStep) {
					isPrimaryRef = true;
					useName = StringUtils.concat(0, "PrImArYpAgE", theName);
				} else if (theNameLC.startsWith("primary.")) {
					isPrimaryRef = true;
				}
				GeneratedCode expectedType = mFUA.createGeneratedCode();
				expectedType.setMustHaveVariable(true);
				expectedType.setUseIfPresent(aIfPresent);
				expectedType.setJavaType((TypeCodesJava) null);
				GeneratedCode newCode = (GeneratedCode) mFUA.translateExpression(useName, theProp, expectedType, false);
				String evalPrimary = newCode.getPrimary(); // the Java line that
															// set up the
															// property
				String evalTertiary = newCode.getTertiary(); // the explicit
																// name
				String evalDiagnosticPrimary = newCode.getDiagnosticPrimary();
				int generatedType = newCode.getGeneratedType();
				TypeCodesJava evalType = newCode.getTSJavaType();
				newCode.setRefNameOnly(true);
				// Translated twice: the first result yields the value, the second (reference-only)
				// yields the reference text used for the page name.
				CodeGenerator refOnlyCode = mFUA.translateExpression(useName, theProp, newCode, false);
				String refPrimary = refOnlyCode.getPrimary();
				String refTertiary = refOnlyCode.getTertiary(); // the explicit
																// name
				String refDiagnosticPrimary = refOnlyCode.getDiagnosticPrimary();

				// A top-level step has no step page yet, so myStepPage is rewritten to the primary
				// page in all generated text.
				if (!isNestedStep && ((evalPrimary.indexOf("myStepPage") > -1)
						|| (evalTertiary.indexOf("myStepPage") > -1) || (refPrimary.indexOf("myStepPage") > -1)
						|| (refTertiary.indexOf("myStepPage") > -1))) {
					evalPrimary = StringUtils.replaceAll(evalPrimary, "myStepPage", "tools.getPrimaryPage()");
					evalTertiary = StringUtils.replaceAll(evalTertiary, "myStepPage", "tools.getPrimaryPage()");
					evalDiagnosticPrimary = StringUtils.replaceAll(evalDiagnosticPrimary, "myStepPage",
							"tools.getPrimaryPage()");

					refPrimary = StringUtils.replaceAll(refPrimary, "myStepPage", "tools.getPrimaryPage()");
					refTertiary = StringUtils.replaceAll(refTertiary, "myStepPage", "tools.getPrimaryPage()");
					refDiagnosticPrimary = StringUtils.replaceAll(refDiagnosticPrimary, "myStepPage",
							"tools.getPrimaryPage()");
				}

				if (evalType == mFUA.getJavaTypeCodeClipboardPage()) {
					if (isPrimaryRef) {
						int nSepIndex = refTertiary.indexOf('.');
						if (nSepIndex != -1) {
							String sPrimaryCheck = refTertiary.substring(0, nSepIndex + 1);
							// Drops the quoted "primary." (8 characters) or marker prefix (12
							// characters) so the name is relative to the primary page; e.g.
							// "\"primary.X" becomes "\"X".
							if (sPrimaryCheck.equalsIgnoreCase("\"primary.")) {
								refTertiary = StringUtils.concat(0, "\"", refTertiary.substring(8));
							} else if (sPrimaryCheck.equalsIgnoreCase("\"PrImArYpAgE.")) {
								refTertiary = StringUtils.concat(0, "\"", refTertiary.substring(12));
							}
						}
						// if there is no primary page, the step page is null
						javaCode.append("if (tools.getPrimaryPage() == null) {\n").append(refName).append(" = ")
								.append("null").append(";\n} else { \n");
						// When the diagnostic form equals the reference, no setup code is needed.
						if (refDiagnosticPrimary.equals(refTertiary)) {
							// no need to add anything
						} else {
							// embedded property or whatever; add the set up
							// code
							javaCode.append(refPrimary);
						}
						if (aIfPresent) {
							javaCode.append("ClipboardProperty embeddedPageProp = tools.getPrimaryPage().getIfPresent(")
									.append(refTertiary).append(");\n");
							// Rule-Obj-Validate rules can be called where
							// the current step page is relevant, so if the
							// embedded page wasn't found on the primary page,
							// the step page is checked as well

							if ((mFUA.getDefinition().getString("pxObjClass")).equals("Rule-Obj-Validate")) {
								javaCode.append("if( embeddedPageProp == null && myStepPage != null )")
										.append("embeddedPageProp = myStepPage.getIfPresent(").append(refTertiary)
										.append(");\n");
							}

							javaCode.append(refName).append(" = ")
									.append("embeddedPageProp == null ? null : embeddedPageProp.getPageValue();\n");
						} else {
							// it is important to generate "getPage()" over
							// "getPageValue()" the former will allocate a page
							// if it doesn't exist while the latter helper
							// returns null

							javaCode.append(refName).append(" = ");
							javaCode.append("tools.getPrimaryPage().getPage(").append(refTertiary).append(");\n");
						}
						javaCode.append("}\n");
					} else { // a data page reference is assigned directly
						// A data page lookup expression is assigned directly without the null
						// guard.
						if (!refTertiary.startsWith("\"") && refTertiary.indexOf("pega.findDataPage(") >= 0) {
							javaCode.append(refName).append(" = ").append(refTertiary);
						} else {
							javaCode.append(evalPrimary).append(refName).append(" = ").append(evalTertiary)
									.append(" == null ? null : ").append(evalTertiary);
							// Param, Local and data page variables are already pages; other values
							// are properties whose page value is needed.
							if (!theNameLC.startsWith("param.") && !theNameLC.startsWith("local.")
									&& !evalTertiary.startsWith("pzDeclPage_")) {
								javaCode.append(".getPageValue()");
							}
						}
						javaCode.append(";\n");
					}
					allNames[1] = refTertiary;
					if (evalTertiary.startsWith("pzDeclPage_")
							|| evalPrimary.indexOf("pega.findDataPage(") > 0) {
						allNames[1] = StringUtils.concat(0, evalTertiary, ".getName()");
					}
				} else if (evalType == mFUA.getJavaTypeCodeString()) {
					if (evalTertiary.startsWith("\"")
							&& (!PropertyReference.validPageName(StringUtils.unquote(evalTertiary)))) {
						if (theProp == null) {
							oLog.error(StringUtils.concat(0, "InvalidPageName \"", evalTertiary, "\""));
						} else {
							theProp.addMessage(StringUtils.concat(0, "InvalidPageName\t", evalTertiary));
						}
					}
					if (generatedType == 1) {
						if (theProp == null) {
							oLog.error(StringUtils.concat(0, "InvalidPageName \"", theName,
									" - property must be of mode Page"));
						} else {
							theProp.addMessage(StringUtils.concat(0, "InvalidPageName\t", theName,
									" - property must be of mode Page"));
						}
					}
					if (evalDiagnosticPrimary.equals(evalTertiary)) {
						// no need to add anything
					} else {
						// embedded property or something else etc, anyway,
						// something has to be added
						javaCode.append(evalPrimary);
					}
					if (!aIfPresent) {
						PageDescriptor descriptor = mFUA.getPageDescriptor(theName, false);
						String pageClass = descriptor != null ? descriptor.getClassName() : null;
						if (pageClass != null && pageClass.length() > 0) {
							// look the page up first; if it is missing,
							// create it and set the expected class
							generateFindPageCode(javaCode, refName, evalTertiary, generatedType, !aIfPresent);
							javaCode.append("if (").append(refName).append(" == null) {\n");
							generateFindPageCode(javaCode, refName, evalTertiary, generatedType, aIfPresent);
							javaCode.append(refName).append(".putString(\"pxObjClass\", \"").append(pageClass)
									.append("\");\n");
							javaCode.append("}\n");
						} else {
							generateFindPageCode(javaCode, refName, evalTertiary, generatedType, aIfPresent);
						}
					} else {
						generateFindPageCode(javaCode, refName, evalTertiary, generatedType, aIfPresent);
					}
					int genType = newCode.getGeneratedType();
					// Generated types 2 and 3 are expressions rather than a named page, so the
					// found flag is not set.
					if (genType != 3 && genType != 2) {
						allNames[0] = evalTertiary; // name of the step page
						// An empty quoted name is not treated as a found page.
						if (!evalTertiary.equals("\"\"")) {
							allNames[1] = refTertiary; // name of the step page
							allNames[2] = "X"; // found (at least in some sense)
						}
					} else {
						allNames[1] = refTertiary; // name of the expression
					}
				} else {
					String propertyUsage = mFUA instanceof ModelAssembler ? "Data Transform argument" : "step page";
					if (evalType == mFUA.getJavaTypeCodeClipboardProperty()) {
						switch (newCode.getMode()) {
							case 'G':
							case 'L':
							case 'O':
							case 'U':
							case 'g':
							case 'l':
							case 'o':
							case 'u':
							case 'y':
								// List and Group properties need a repeat definition; while
								// editing this is a rule message, otherwise the generated code
								// throws at run time.
								if (aRepeatTypeName == null) {
									StringBuilder errorMsg = StringBuilderFactory.acquire(256);
									errorMsg.append("PegaEL-InvalidExpression\t").append(newCode.getPropName())
											.append(" is a List/Group property and cannot be used as a ")
											.append(propertyUsage).append(" without a repeat definition.");
									if (mFUA.isEditing()) {
										theProp.addMessage(StringBuilderFactory.exchangeForString(errorMsg));
									} else {
										javaCode.append(
												"{ com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"")
												.append(StringBuilderFactory.exchangeForString(errorMsg))
												.append("\",this);\n}");
									}
								}
								break;
						}
					}
					// is there something peculiar about the parameter?
					String xlateErrors = newCode.getErrorMessagesAsString(false, false);
					String xlateErrorsQuoted = xlateErrors.length() == 0 ? null
							: newCode.getErrorMessagesAsString(false, true);

					String propMessage = null;
					String embedMessage = null;

					// With no translator messages, a generic "not a Page property" message is
					// used; otherwise the translator's messages are reported, quoted for embedding
					// in Java.
					if (xlateErrorsQuoted == null) {
						StringBuilder errorMsg = StringBuilderFactory.acquire(256);
						errorMsg.append("PegaEL-InvalidExpression\t").append(newCode.getPropName())
								.append(" is not a Page property and cannot be used as a ").append(propertyUsage)
								.append(".");
						propMessage = StringBuilderFactory.exchangeForString(errorMsg);
						embedMessage = propMessage;
					} else {
						// the translator reported its own messages
						propMessage = xlateErrors;
						embedMessage = xlateErrorsQuoted;
					}
					if (mFUA.isEditing()) {
						theProp.addMessage(propMessage);
					} else {
						javaCode.append("{ com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"")
								.append(embedMessage).append("\",this);\n}");
					}
					oLog.error("Unexpected datatype for step page \"" + theName + "\": " + evalType.getName());
				}
			}
		} else if (theNameLC.equals("primary")) {
			// 26 reserves room for " = tools.getPrimaryPage();".
			javaCode = StringBuilderFactory.acquire(refName.length() + 26);
			javaCode.append(refName).append(" = tools.getPrimaryPage();");
		}
		if (javaCode != null) {
			return StringBuilderFactory.exchangeForString(javaCode);
		}
		// An empty name yields no code.
		return "";
	}

	public enum ActualTypeOfExpectedPageListOrGroupExpression {
		PAGE_GROUP("Page Group"), PAGE_LIST("Page List"), PROP_OF_WRONG_MODE(""), PAGE_OF_WRONG_MODE(""), STRING_REFERENCE(
				"String Reference"), UNKNOWN("");
		private String prettyName;

		private ActualTypeOfExpectedPageListOrGroupExpression(String prettyName) {
			this.prettyName = prettyName;
		}

		public String getPrettyName() {
			return this.prettyName;
		}
	}

	/**
	 * Classifies a translated expression expected to be a Page List or Page Group; a property is
	 * judged by its dictionary mode, a page by its translated mode.
	 */
	public static ActualTypeOfExpectedPageListOrGroupExpression determineTypeOfPageListOrGroupExpression(
			GeneratedCode aGeneratedType, Assembler aAssembler) {
		TypeCodesJava javaType = aGeneratedType.getTSJavaType();
		if (javaType != null) {
			if (javaType == aAssembler.getJavaTypeCodeClipboardProperty()) {
				ImmutablePropertyInfo propInfo = aGeneratedType.getPropInfo();
				if (propInfo != null) {
					if (propInfo.getMode() == 'L') {
						return ActualTypeOfExpectedPageListOrGroupExpression.PAGE_LIST;
					} else if (propInfo.getMode() == 'G') {
						return ActualTypeOfExpectedPageListOrGroupExpression.PAGE_GROUP;
					}
				}
				// A clipboard property without property info also lands here.
				return ActualTypeOfExpectedPageListOrGroupExpression.PROP_OF_WRONG_MODE;
			} else if (javaType == aAssembler.getJavaTypeCodeString()) {
				return ActualTypeOfExpectedPageListOrGroupExpression.STRING_REFERENCE;
			} else if (javaType == aAssembler.getJavaTypeCodeClipboardPage()) {
				char mode = aGeneratedType.getMode();
				if (mode == 'L') {
					return ActualTypeOfExpectedPageListOrGroupExpression.PAGE_LIST;
				} else if (mode == 'G') {
					return ActualTypeOfExpectedPageListOrGroupExpression.PAGE_GROUP;
				} else {
					return ActualTypeOfExpectedPageListOrGroupExpression.PAGE_OF_WRONG_MODE;
				}
			}
		}
		return ActualTypeOfExpectedPageListOrGroupExpression.UNKNOWN;
	}

	public static Map createForEachParamsMap(String aForEachProperty, String aRepeatType, String aStepPageName,
			boolean aQuoteStepPageName) {
		HashMap forEachParamMap = null;
		// Returns null when there is no repeat type. Keys and values are Java source text, already
		// quoted, for the generated actionProlog map.
		if (aRepeatType != null) {
			forEachParamMap = new HashMap();
			forEachParamMap.put("\"pyForEachCount\"", "Integer.toString(forEachCounter)");
			forEachParamMap.put("\"pyIterationType\"", StringUtils.quote(aRepeatType));
			// Repeat types are compared by reference, so callers must pass these exact string
			// literals (or interned strings); an equal but distinct string falls to the
			// property-name branch.
			if (aRepeatType == "embedded") {
				forEachParamMap.put("\"pyIterationTarget\"",
						aQuoteStepPageName ? StringUtils.quote(aStepPageName) : aStepPageName);
			} else if (aRepeatType == "page" || aRepeatType == "repeat") {
				forEachParamMap.put("\"pyIterationTarget\"", "\"\"");
			} else {
				forEachParamMap.put("\"pyIterationTarget\"", StringUtils.quote(aForEachProperty));
			} // List/Group property name
			forEachParamMap.put("\"pyHowInvoked\"", "\"ForEach\"");
			if (aRepeatType == "propertylist" || aRepeatType == "propertygroup") {
				String propertyValue = "";
				if (aRepeatType == "propertylist") {
					// Generates a lookup of the list element by the runtime forEachCounter, e.g.
					// "Items" gives tools.getProperty("Items(" + forEachCounter +
					// ")").getStringValue().
					propertyValue = StringUtils.concat(0, "tools.getProperty(\"", aForEachProperty,
							"(\" + forEachCounter + \")\").getStringValue()");
				} else if (aRepeatType == "propertygroup") {
					propertyValue = "currentProperty.getStringValue()";
				}
				forEachParamMap.put("\"pyPropertyValue\"", propertyValue); // String
																			// value
																			// for
																			// the
																			// property
				forEachParamMap.put("\"pyPropertyReference\"", "\"???\""); // don't
																			// have
																			// the
																			// information
				forEachParamMap.put("\"pyPropertyType\"", "\"???\""); // don't
																		// have
																		// the
																		// information
			}
		}
		return forEachParamMap;
	}

	/**
	 * Creates a new Warning from a Rule-Message and adds it to the top level
	 * page of aStepPage, of the current step page, or of aAddToProperty.
	 * 
	 * @param aAddToProperty
	 *            - is the property to which to attach the Warning.
	 * @param aRuleMessageName
	 *            - the name of the Rule-Message; its class is taken from
	 *            aAddToProperty, aStepPage or the current step page.
	 * @param aMessageParameters
	 *            - is the (possibly null) map of parameters for this rule
	 *            message. These may be Java objects, their toString() values
	 *            will be used in calculating the actual message.
	 * @param aTools
	 *            - is the PublicAPI; if null, it is taken from the current
	 *            thread.
	 * @param aStepPage
	 *            - the page to add the warning to, or null
	 */
	public static void addGuardrailMessage(ClipboardProperty aAddToProperty, String aRuleMessageName,
			StringMap aMessageParameters, PublicAPI aTools, ClipboardPage aStepPage) {
		if (aTools == null) {
			PRThread thisThread = ThreadContainer.get();
			if (thisThread != null) {
				aTools = thisThread.getPublicAPI();
			}
			if (aTools == null) {
				throw new PRRuntimeException("Can't get a PublicAPI reference.");
			}
		}
		// The target is aStepPage itself, else the top-level page of the current step page, else
		// the top-level page of aAddToProperty; note aStepPage is used as given, not its top-level
		// page.
		ClipboardPage pageToAddWarningTo = aStepPage; // start by assuming it
														// was passed in
		if (pageToAddWarningTo == null && aTools.getStepPage() != null) // otherwise
																			// the
																			// current
																			// step
																			// page
		{
			pageToAddWarningTo = aTools.getStepPage().getTopLevelPage();
		}
		if (pageToAddWarningTo == null && aAddToProperty != null) // otherwise
																	// the
																	// page of
																	// the
																	// property
		{
			pageToAddWarningTo = aAddToProperty.getTopLevelPage();
		}
		if (pageToAddWarningTo == null) {
			throw new PRRuntimeException(
					"Page to add warning to, should never be NULL. Either a non null property should be provided as argument to this method or a non null step page should be present in the current context, if not provided in the argument explicitely");
		}

		// The message class follows the same priority order as the target page: property's parent
		// page, given step page, current step page, then @baseclass.
		String strClassName = "@baseclass";
		if (aAddToProperty != null) {
			strClassName = aAddToProperty.getParentPage().getClassName();
		} else if (aStepPage != null) {
			strClassName = aStepPage.getClassName();
		} else if (aTools.getStepPage() != null) {
			strClassName = aTools.getStepPage().getClassName();
		}
		// the Rule-Message rule
		ClipboardPage unlocalizedMessagePage = getUnlocalizedRuleMessage(strClassName, aRuleMessageName, aTools);
		if (unlocalizedMessagePage == null) {
			return;
		}
		String ruleMessageDetails = getStringFormOfRuleMessage(unlocalizedMessagePage, aMessageParameters);
		String strWarningMessage = ruleMessageDetails;
		String strWarningDetails = ruleMessageDetails;

		String strWarningName = unlocalizedMessagePage.getString("pyLabel");

		String ruleSetName = unlocalizedMessagePage.getString("pyRuleSet");

		// get the type of the message's ruleset

		String strWarningRuleSetType = "";

		try {
			RuleSetSpecification rss = PREngineProvider.getExec().getRuleSetSpecificationCache()
					.getInstance(ruleSetName);

			if (rss != null) {
				strWarningRuleSetType = rss.getRuleSetType();
			}

		} catch (BadRulesetException ex) {

			oLog.error("The rule set" + ruleSetName + " is not valid ", ex);

			// An unknown ruleset aborts adding the warning rather than leaving the ruleset type
			// blank.
			throw new PRAppRuntimeException("Pega-RulesEngine", 0.0, ruleSetName + " is not valid", ex);

		}

		String strWarningType = unlocalizedMessagePage.getString("pyPotentialImpact");

		// Severity comes from pySeverity, else from pyCategory, else stays 4; a non-numeric value
		// throws NumberFormatException.
		int nSeverity = 4; // default severity

		String severity = unlocalizedMessagePage.getString("pySeverity");
		if (severity == null || "".equals(severity)) {
			String category = unlocalizedMessagePage.getString("pyCategory");
			if (category != null && !("".equals(category))) {
				nSeverity = Integer.parseInt(category);
			}
		} else {
			nSeverity = Integer.parseInt(severity);
		}

		String strListPageName = "";

		addWarning(strWarningName, strWarningMessage, strWarningDetails, strWarningType, strWarningRuleSetType,
				nSeverity, pageToAddWarningTo, strListPageName, aTools);
	}

	public static String getStringFormOfRuleMessage(ClipboardPage aMessagePage,
			com.lanritec.belvarex.pub.util.StringMap aMessageParameters) {
		ClipboardProperty messageParams = aMessagePage.getProperty("pyMessageParms");
		String strClassName = aMessagePage.getString("pyClassName");
		String ruleMessageName = aMessagePage.getString("pyMessageName");
		String ruleMessageDetails = "(" + strClassName + ")" + ruleMessageName;

		// Parameters are appended only when the message declares some, excluding a single
		// parameter with an empty label. Each value is tab-separated, e.g. "(Rule-X)MyMsg\tA\tB".
		if (messageParams != null && messageParams.size() != 0
				&& !(messageParams.size() == 1 && "".equals(messageParams.getPageValue(1).getString("pyLabel", true)))) {
			Iterator messageParamsItr = messageParams.iterator();
			if (aMessageParameters == null) {
				aMessageParameters = new ParameterPage();
			}
			while (messageParamsItr.hasNext()) {
				ClipboardPage messageParamsPg = ((ClipboardProperty) messageParamsItr.next()).getPageValue();
				String paramKey = messageParamsPg.getString("pyLabel");
				String paramKeyVal = "";

				// A key present with a null value yields the text "null"; an absent key falls back
				// to the parameter's pyDefault.
				if (aMessageParameters.containsKey(paramKey)) {
					paramKeyVal = aMessageParameters.get(paramKey) != null ? aMessageParameters.get(paramKey).toString()
							: null;
				} else {
					paramKeyVal = messageParamsPg.getString("pyDefault");
				}
				ruleMessageDetails = ruleMessageDetails + "\t" + paramKeyVal;
			}
		}
		return ruleMessageDetails;
	}

	public static ClipboardPage getUnlocalizedRuleMessage(String aStrClassName, String aRuleMessageName,
			PublicAPI aTools) {
		if (aTools == null) {
			PRThread thisThread = ThreadContainer.get();
			if (thisThread != null) {
				aTools = thisThread.getPublicAPI();
			}
			if (aTools == null) {
				throw new PRRuntimeException("Can't get a PublicAPI reference.");
			}
		}

		ClipboardPage messagePage = aTools.createPage("Rule-Message", "");
		messagePage.putString("pyMessageName", aRuleMessageName);
		messagePage.putString("pyClassName", aStrClassName);
		String ruleMessageDetails = "(" + aStrClassName + ")" + aRuleMessageName;
		try {
			messagePage = aTools.getDatabase().open(messagePage, false);
		} catch (DatabaseException dbEx) {
			oLog.error("Error in Database Open", dbEx);
			throw new PRAppRuntimeException("Pega-RulesEngine", 0.0, ruleMessageDetails + " not found", dbEx);
		}
		// A missing Rule-Message is logged and returns null, which makes addGuardrailMessage add
		// nothing.
		if (messagePage == null) {
			oLog.infoForced("ruleMessageName = " + ruleMessageDetails + " not found");
			return null;
		}

		ClipboardPage unlocalizedMsgPage = null;
		IAuthorization authorization = null;

		PRThread thread = aTools.getThread();
		if (thread != null) {
			authorization = (IAuthorization) thread.getAuthorization();
		}

		String fetchedRuleSetName = messagePage.getString("pyRuleSet");
		int indexOfUnderscore = fetchedRuleSetName.indexOf("_");

		// Only a ruleset of the form Name_Qualifier, not a branch ruleset, may be localized; the
		// qualifier after the first underscore is tested as a locale.
		if (indexOfUnderscore > 0 && !fetchedRuleSetName.contains("_Branch_")) {
			// fetched ruleset is either unlocalized or qualified by a special
			// qualifier such as "OnlyUpdate" or may be even a localized
			// ruleset;
			// hence we need to check if this is a localized ruleset or not

			boolean isLocalizedRuleSet = true;
			String specialQualifier = fetchedRuleSetName.substring(indexOfUnderscore + 1);
			try {
				// Used only for its exception: an invalid locale means the qualifier is something
				// else, and the ruleset is treated as unlocalized.
				PREngineProvider.getExec().ctorBasicLocale(specialQualifier);
			} catch (InvalidLocaleException e1) {
				isLocalizedRuleSet = false;

				if (oLog.isDebugEnabled()) {
					oLog.debug("Bad locale detected for qualifier " + specialQualifier + e1
							+ "\nAssume this is an unlocalized ruleset and continue.");
				}
				// Clear the exception; since we have resolved it
				aTools.getThread().getStepStatus().backoutWorst();
			}

			if (isLocalizedRuleSet) {
				// For a localized ruleset the message is reopened against the unlocalized ruleset
				// list so the warning text is not language specific.
				RulesetList unlocalizedRulesetList = getUnlocalizedRulesetList(authorization);

				unlocalizedMsgPage = aTools.createPage("Rule-Message", "");
				unlocalizedMsgPage.putString("pyMessageName", aRuleMessageName);
				unlocalizedMsgPage.putString("pyClassName", aStrClassName);
				try {
					unlocalizedMsgPage = ((EngineDatabase) aTools.getDatabase()).open(unlocalizedMsgPage,
							unlocalizedRulesetList, null, false);
				} catch (DatabaseException ex) {
					oLog.error("Error in Database Open", ex);
					throw new PRAppRuntimeException("Pega-RulesEngine", 0.0, ruleMessageDetails + " not found", ex);
				}
			}
		}

		// Falls back to the first opened message when the ruleset is not localized or the second
		// open returns null.
		return (unlocalizedMsgPage != null) ? unlocalizedMsgPage : messagePage;
	}

	/**
	 * Returns the unlocalized form of the ruleset list of aAuthorization, or
	 * null if there is no authorization context.
	 **/
	private static RulesetList getUnlocalizedRulesetList(IAuthorization aAuthorization) {
		IAuthorizationContext ctx = null;
		RulesetList currentRulesetList = null;
		RulesetList unlocalizedRulesetList = null;

		if (aAuthorization != null) {
			ctx = aAuthorization.getContext();
			currentRulesetList = aAuthorization.getRuleSets();
		}

		if (ctx != null) {
			// An app-centric context requires the current list to be an AppCentricRulesetList;
			// otherwise the unlocalized list is deduced from the ruleset names.
			if (ctx.supportsAppCentric()) {
				unlocalizedRulesetList = PREngineProvider.getExec().getStaticRulesetList()
						.createUnspecializedRulesetList((AppCentricRulesetList) currentRulesetList, false, true);
			} else {
				unlocalizedRulesetList = PREngineProvider.getExec().getStaticRulesetList()
						.createUnlocalizedRulesetListDeducingType(currentRulesetList.toListOfStrings());
			}
		}

		return unlocalizedRulesetList;
	}

	/**
	 * Creates a new Warning and adds it to the warnings of the given page, or
	 * to the results of the list page if one is named.
	 * 
	 * @param aStrWarningName
	 *            - is the name of the Warning
	 * @param aStrWarningMessage
	 *            - is the actual message of the Warning
	 * @param aStrWarningDetails
	 *            - is the detailed information associated with the warning
	 * @param aStrWarningType
	 *            - is the potential impact of the warning
	 * @param aStrWarningRuleSetType
	 *            - is the type of the ruleset of the message
	 * @param aNSeverity
	 *            - is the severity level
	 * @param aMyStepPage
	 *            - is the page to which the warning is attached
	 * @param aStrListPageName
	 *            - if not null or empty, names the list page whose results
	 *            get the warning
	 */
	private static void addWarning(String aStrWarningName, String aStrWarningMessage, String aStrWarningDetails,
			String aStrWarningType, String aStrWarningRuleSetType, int aNSeverity, ClipboardPage aMyStepPage,
			String aStrListPageName, PublicAPI aTools) {
		if (aMyStepPage == null) {
			throw new PRRuntimeException("Page to add Warning to is NULL.");
		}
		if (aTools == null) {
			PRThread thisThread = ThreadContainer.get();
			if (thisThread != null) {
				aTools = thisThread.getPublicAPI();
			}
			if (aTools == null) {
				throw new PRRuntimeException("Can't get a PublicAPI reference.");
			}
		}

		// create the warning page
		ClipboardPage pgTheWarning;
		ClipboardProperty cpWarnings;

		// A named list page receives an Index-Warning in pxResults with the referencing rule's
		// context; otherwise an Embed-Warning goes into the page's pxWarningsToDisplay. A missing
		// list page silently drops the warning.
		if (aStrListPageName != null && !(aStrListPageName.equals(""))) {
			pgTheWarning = aTools.createPage("Index-Warning", "");

			ClipboardPage pgListPage = aTools.findPage(aStrListPageName);
			if (pgListPage == null) {
				return;
			}

			cpWarnings = pgListPage.getProperty("pxResults");

			// save the context info of the referencing rule
			pgTheWarning.putString("pxReferencingClassName", aMyStepPage.getString("pyClassName"));
			pgTheWarning.putString("pxReferencingRuleName", aMyStepPage.getString("pyRuleName"));
			pgTheWarning.putString("pxReferencingDescription", aMyStepPage.getString("pyLabel"));
			pgTheWarning.putString("pxReferencingRuleSetName", aMyStepPage.getString("pyRuleSet"));
			pgTheWarning.putString("pxReferencingRuleSetVersion", aMyStepPage.getString("pyRuleSetVersion"));
			pgTheWarning.putString("pxReferencingCircProp", aMyStepPage.getString("pyCircumstanceProp"));
			pgTheWarning.putString("pxReferencingCircVal", aMyStepPage.getString("pyCircumstanceVal"));
			pgTheWarning.putString("pxReferencingCircDateProp", aMyStepPage.getString("pyCircumstanceDateProp"));
			pgTheWarning.putString("pxReferencingCircDate", aMyStepPage.getString("pyCircumstanceDate"));
			pgTheWarning.putString("pxReferencingRuleStarts", aMyStepPage.getString("pyRuleStarts"));
			pgTheWarning.putString("pxReferencingRuleEnds", aMyStepPage.getString("pyRuleEnds"));
			pgTheWarning.putString("pxReferencingRuleInsKey", getStepPageHandle(aTools));

		} else {
			pgTheWarning = aTools.createPage("Embed-Warning", "");
			cpWarnings = aMyStepPage.getProperty("pxWarningsToDisplay");
		}

		String today = (String) LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime",
				"getCurrentTimeStampUnique--()", new Object[0]);
		pgTheWarning.putString("pxWarningCreatedTime", today);

		pgTheWarning.putString("pxWarningName", aStrWarningName);
		pgTheWarning.putString("pxWarningMessage", aStrWarningMessage);
		pgTheWarning.putString("pxWarningDetails", aStrWarningDetails);
		pgTheWarning.putString("pxWarningType", aStrWarningType);
		pgTheWarning.putString("pxWarningRuleSetType", aStrWarningRuleSetType);
		pgTheWarning.getProperty("pxWarningSeverity").setValue(aNSeverity);

		// decide whether the warning already exists or the rule was moved
		boolean wrngExists = false;
		boolean moveWarning = false;
		String orgInstanceKey = aMyStepPage.getString("pzOriginalInstanceKey");

		// Instance keys are compared only up to the first "#", trimmed, e.g. "RULE-X A B #20xx"
		// compares as "RULE-X A B".
		if (!"".equals(orgInstanceKey) && orgInstanceKey.indexOf("#") != -1) {
			orgInstanceKey = orgInstanceKey.substring(0, orgInstanceKey.indexOf("#")).trim();
		}

		String insKey = aMyStepPage.getString("pzInsKey");

		if (!"".equals(insKey)) {

			if (insKey.indexOf("#") != -1) {
				insKey = insKey.substring(0, insKey.indexOf("#")).trim();
			}

		} else if (!"".equals(orgInstanceKey)) {

			// Without pzInsKey but with an original key, the key is rebuilt as the upper-cased
			// class followed by each upper-cased key field value separated by spaces.
			insKey = aMyStepPage.getString("pxObjClass").toUpperCase();
			ClipboardProperty keyPrompts = aMyStepPage.getProperty("pyKeyPrompts");

			// build the key from the key fields
			Iterator iter_keyPrompts = keyPrompts.iterator();
			ClipboardProperty keyProp = null;
			String keyValue = "";

			while (iter_keyPrompts.hasNext()) {
				keyProp = (ClipboardProperty) iter_keyPrompts.next();
				keyValue = aMyStepPage.getString(keyProp.getPageValue().getString(".pyRefToKeyField")).toUpperCase();
				insKey = insKey + " " + keyValue;
			}

		} else {
			// Neither key is present, so the warning is always treated as moved.
			moveWarning = true;
		}

		insKey = insKey.trim();

		// With no recorded original key, the current key becomes the original, so the
		// not-checked-out comparison then always matches.
		if (!"".equals(insKey) && "".equals(orgInstanceKey)) {
			orgInstanceKey = insKey;
		}

		String ruleSet = aMyStepPage.getString("pyRuleSet");
		String orgRuleSet = aMyStepPage.getString("pyRAOriginalRuleSet");

		// A ruleset containing "@" marks a checked-out rule; then the locked instance key and
		// locked ruleset are compared instead of pzInsKey and pyRuleSet.
		boolean checkedOut = ((ruleSet.indexOf("@") != -1) ? true : false);

		// Rule is not Checked out
		if (!checkedOut) {

			// Instance Key should always match
			if (!orgInstanceKey.equals(insKey)) {
				moveWarning = true;
			} else { // OrgRuleSet should match with RuleSet
				// A ruleset mismatch moves the warning only when an original ruleset is recorded
				// and neither side is a branch ruleset.
				if (!"".equals(orgRuleSet) && !ruleSet.equals(orgRuleSet) && (ruleSet.indexOf("_Branch") == -1)
						&& (orgRuleSet.indexOf("_Branch") == -1)) {
					moveWarning = true;
				}
			}
		}

		if (checkedOut) {

			// Instance Key should always match
			String lockedInstanceKey = aMyStepPage.getString("pxInstanceLockedKey");
			if (lockedInstanceKey.indexOf("#") != -1) {
				lockedInstanceKey = lockedInstanceKey.substring(0, lockedInstanceKey.indexOf("#")).trim();
			}
			if (!orgInstanceKey.equals(lockedInstanceKey)) {
				moveWarning = true;
			} // OrgRuleSet should match with RuleSet
			else {
				ruleSet = aMyStepPage.getString("pxInstanceLockedRuleSet");
				if (!"".equals(orgRuleSet) && !ruleSet.equals(orgRuleSet) && (ruleSet.indexOf("_Branch") == -1)
						&& (orgRuleSet.indexOf("_Branch") == -1)) {
					moveWarning = true;
				}

			}

		}

		// Check If the warning to be added is already exists or not
		ClipboardProperty cpWarningsDB = aMyStepPage.getProperty("pxWarnings");

		Iterator iter_cpWarningsDB = cpWarningsDB.iterator();
		String warningOperator = "";

		ClipboardPage pgRequestorPage = aTools.findPage("pxRequestor");
		// Check if a warning with the same message is already present,
		// unless the warning has to be moved
		if ((pgRequestorPage != null) && !moveWarning && iter_cpWarningsDB != null) {

			ClipboardProperty warningProp = null;
			String wrngMsg = "";
			// Loop Through each warning in Warnings List
			while (iter_cpWarningsDB.hasNext()) {

				warningProp = (ClipboardProperty) iter_cpWarningsDB.next();
				wrngMsg = warningProp.getPageValue().getString("pxWarningMessage");
				warningOperator = warningProp.getPageValue().getString("pxWarningCreateOperator");

				// Compare AddWarning Message with existing Warning Messages
				if (wrngMsg.equals(aStrWarningMessage)) {
					wrngExists = true;
					break;
				} else {

					// When both messages carry a tab, only the text before the first tab (the
					// message name) is compared; a Java warning with the same name but different
					// parameters counts as new.
					if ((wrngMsg.indexOf("\t") != -1) && (aStrWarningMessage.indexOf("\t") != -1)) {
						if (wrngMsg.substring(0, wrngMsg.indexOf("\t")).trim()
								.equals(aStrWarningMessage.substring(0, aStrWarningMessage.indexOf("\t")).trim())) {
							if (aStrWarningMessage.contains("pxJavaWarning") && !wrngMsg.equals(aStrWarningMessage)) {
								// Java warnings with different details are
								// added again
								wrngExists = false;
								break;
							} else {
								wrngExists = true;
								break;
							}

						}
					} else {
						// Messages without a tab are compared in localized form, first as rule
						// messages, then as localized pyMessage text, and finally any existing
						// "Java" warning absorbs any incoming message mentioning Java.
						String localizedWarning = aTools.getRuleMessage(aStrWarningMessage);
						if (wrngMsg.trim().equals(localizedWarning.trim())) {
							wrngExists = true;
							break;
						} else {
							try {
								if (localizedWarning.equals(aTools.getLocalizedTextForString("pyMessage", wrngMsg))) {
									wrngExists = true;
									break;
								}

								// Check whether existing msg is Java when
								// aStrWarningMessage is Java Msg
								if ("Java".equals(warningProp.getPageValue().getString("pxWarningName"))) {
									if (aStrWarningMessage.indexOf("Java") != -1) {
										wrngExists = true;
										break;
									}

								}
							} catch (Exception e) {

							}
						}

					}

				}
			}
		} else {
			// Without a requestor page, or when the warning is being moved, the duplicate scan is
			// skipped and the warning is treated as existing.
			wrngExists = true;
		}

		// A new or moved warning is stamped with the current user from pxRequestor; a duplicate
		// keeps the operator of the matching existing warning. Without a requestor page the
		// operator is taken from the scan result, which is empty.
		if (pgRequestorPage != null && (!wrngExists || moveWarning)) {
			pgTheWarning.putString("pxWarningCreateOperator",
					pgRequestorPage.getProperty("pxUserIdentifier").toString());
		} else {
			pgTheWarning.putString("pxWarningCreateOperator", warningOperator);
		}
		// Appends at position size()+1, so the warning always goes after the existing entries
		// (clipboard lists are 1-based here); it is added even when a matching warning already
		// exists, with only the create operator differing.
		cpWarnings.add(cpWarnings.size() + 1, pgTheWarning);

	}

	private static String getStepPageHandle(PublicAPI aTools) {
		try {
			ClipboardPage thePage = aTools.getStepPage();
			if (thePage == null) {
				return "";
			}
			return aTools.getDatabase().getHandle(thePage);
		} catch (DatabaseException e) {
			return "";
		}
	}
}
