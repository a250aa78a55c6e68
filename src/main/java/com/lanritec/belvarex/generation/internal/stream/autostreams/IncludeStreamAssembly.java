package com.lanritec.belvarex.generation.internal.stream.autostreams;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.runtime.jsp.ShowMeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;

import java.util.Collection;
import java.util.List;

/**
 * Assembly support for the &lt;include&gt; HTML stream directive.
 * 
 * <p>
 * Validates the directive's attributes and either inlines the included stream
 * into a generated support method or emits a runtime include reference.
 */
public class IncludeStreamAssembly {
	
	private static final String VERSION = ModuleVersion.register("$Id: IncludeStreamAssembly.java 100807 2014-08-08 17:09:35Z jsmith $");

	private static final LogHelper oLog = new LogHelper(IncludeStreamAssembly.class);
	

	/**
	 * Assemble and validate an &lt;include&gt; HTML stream directive.
	 * 
	 * <p>
	 * Performs syntax checks on the &lt;include&gt; parameters, and inlines the
	 * included stream if possible. Otherwise emits a runtime call to include
	 * the stream.
	 * 
	 * @param aTools
	 *            Assembly helper
	 * @param aName
	 *            Property name containing the NAME of the
	 *            stream which will replace this &lt;include&gt; directive, or
	 *            <code>null</code>
	 * @param aReference
	 *            Property name containing a REFERENCE to the stream to use, or
	 *            a reserved word, or <code>null</code>
	 * @param aInputMode
	 *            Expression/value for input/no-input, or <code>null</code>
	 * @param aType
	 *            Type of included rule or reserved word representing the type,
	 *            or <code>null</code>
	 * @param aInline
	 *            Caller desires to inline the provided stream. This will be
	 *            overridden by restrictions known within the assembler.
	 * @param aOnlyOnceName
	 *            Unique name used to generate a call to pzAuto.doOnlyOnce, or
	 *            <code>null</code> if the include is not guarded.
	 */
	static public void assembleAndValidate(AssemblyStreamSupport aTools, String aName, String aReference, String aInputMode, String aType, boolean aInline, String aOnlyOnceName) {
		// Any mode disables inlining, even a valid literal one, because the input state is applied
		// at runtime. The value checks and the mode/type conflict check run only for literal
		// values, not for JSP expressions.
		if (aInputMode != null) {
			if (!AssemblyStreamSupport.isJSPExpression(aInputMode)) {
				if (!"noinput".equalsIgnoreCase(aInputMode) && !"input".equalsIgnoreCase(aInputMode)) {
					aTools.addMessage("include tag: Invalid value specified - mode=\"" + aInputMode + "\"; Only \"input\" or \"noinput\" may be specified");
				}
	
				if ((aType != null) && "noinput".equals(aType)) {
					aTools.addMessage("Use either the \"mode\" or the \"type\" attribute to control the input enabled state of the included stream");
				}
			}
			
			// Any specified input mode disables inlining
			aInline = false;
		}
		
		// If the type attribute is an expression, we can't know anything about the included stream.
		// Otherwise we assign the qualified type, which will also verify the name
		String givenIncludedType = null;
				
		if (AssemblyStreamSupport.isJSPExpression(aType)) {
			// Given type is an expression, we don't know anything about the included stream.
			givenIncludedType = null;
			aInline = false;
		} else {
			// Compute the fully qualified type for the given type within the current assembly's class context
			givenIncludedType = aTools.getStreamTools().assignType(aType, aTools.getStreamTools().assignClassCode(aTools.getAssembler().getEffectiveDefiningClass()));
			// This is a reference comparison, not equals(). It only catches the exact String
			// instance assignType returns for the "invalid" case, and that value is then treated
			// like no type at all.
			if (givenIncludedType == "invalid") {
				givenIncludedType = null;
			}
			
			if (givenIncludedType == null) {
				aTools.addMessage("include tag: " + aType + " is not a valid type for this tag");
			}
		}
		
		// The class name is needed at assembly time to look up the included rule in the right context.
		PageDescriptor pageDesc = aTools.getAssembler().getStepPage();
		// When there is no step page, a blank descriptor is created so that a class name can still
		// be read. At the top level it may then be set to @baseclass below.
		if (pageDesc == null) {
			pageDesc = aTools.getAssembler().createPageDescriptor("", "", true, false);
		}

		String className = pageDesc.getClassName();
		
		ClassInfo currentClassContextInfo = aTools.getAssembler().getDictionary().getClassInfo(className);
		String currentClassContext = null;
		
		if (currentClassContextInfo == null) {
			// An unknown class is replaced by @baseclass only at the top level of assembly. Nested
			// assemblies get a null context, which blocks the rule lookup and inlining.
			if (aTools.getAssembler().isStackEmpty()) {
				// top-level assembly, so use @baseclass as default class context
				currentClassContextInfo = aTools.getDictionary().getClassInfo("@baseclass");
				currentClassContext = "@baseclass";
				pageDesc.setClass("@baseclass", true);
			} else {
				currentClassContext = null;
			}
		} else if (currentClassContextInfo.isClassless() || currentClassContextInfo.isUndefined()) {
			currentClassContext = null;
		} else {
			currentClassContext = className;
		}

		// If the included rule type is keyed by class name, only inline when the class context is usable

		if (givenIncludedType != null) {
			ClassDefinition cdIncudedObject = aTools.getDatabase().getClassDef(givenIncludedType);
			
			@SuppressWarnings("unchecked")
   			List<String> lstKeys = cdIncudedObject.getKeyPropertyList();

			if (lstKeys.contains("pyClassName")) {
				if (currentClassContextInfo != null) {
					// Inlining is refused when the class context name differs from the resolved
					// class's own name while that class claims it as a descendant. A rule keyed by
					// pyClassName could then resolve differently at runtime than it did at
					// assembly time.
					if (!currentClassContextInfo.getClassName().equals(currentClassContext)
							&& currentClassContextInfo.isAncestorOf(currentClassContext)) {
						aInline = false;
					}
				} else {
					// no inlining, we have no effective context
					aInline = false;
				}

			}
		}

		// If we don't know at assembly time what rule we are including, then we can't inline it.
		// Mis-specified tags are also reported here.

		String ref = aReference;
		String name = aName;

		if (name == null && ref == null) {
			aTools.addMessage("include tag: One of \"value\" or \"ref\" are required for this tag");
			aInline = false;
		}

		// Both attributes given is an error. Clearing both keeps either one from feeding the
		// lookup, but the runtime reference below still uses the original aName and aReference.
		if (name != null && ref != null) {
			aTools.addMessage("include tag: Only one of \"value\" or \"ref\" can be specified for this tag");
			aInline = false;
			name = ref = null;
		}

		if (ref != null) {
			aInline = false;

			// Check reserved words, making sure something like $notvalid.bar is reported

			if (!aTools.isProperty(ref)) {
				switch (aTools.getStreamTools().isReservedStringRef(ref)) {

				case -1:
					// Not a recognized reserved word
					aTools.addMessage("include tag: " + ref + " starts with $, however it is not recognized as a valid reserved word");
					ref = null;
					break;

				// Reserved-word code 14 marks a parameter reference. A reference that fails
				// checkParamRef is dropped here, and checkParamRef is expected to report its own
				// message.
				case 14:
					// Parameter reference, verify it
					if (!aTools.checkParamRef(ref)) {
						ref = null;
					}
					break;

				default:
					break;
				}
			}
		}

		if (name != null) {
			if (AssemblyStreamSupport.isJSPExpression(name)) {
				// Name is an expression, we don't know anything about the included stream name at assembly time.
				name = null;
				aInline = false;
			} else if (!aTools.isProperty(name)) {
				if (aTools.isReserved(name)) {
					// Reserved word, resolved at runtime
					name = null;
					aInline = false;
				} else {
					aTools.addMessage("include tag: " + name + " is not a valid property reference");
					aInline = false;
				}
			}
		}

		String suffixProperty = null;
		String suffix = null;

		if (givenIncludedType != null) {

			// Sections are never inlined. They are still looked up, so extension and avoidance
			// checks and assembly messages still apply.
			if (givenIncludedType.equals("Rule-HTML-Section")) {
				aInline = false;
			}

			if (name != null) {
				// Some rule types need a second key, given after a "." in the name

				if (givenIncludedType.equals("Rule-Obj-XML")) {
					suffixProperty = "pyXMLType";
				} else if (givenIncludedType.equals("Rule-Corr-Fragment") || 
						   givenIncludedType.equals("Rule-Obj-Corr")) {
					suffixProperty = "pyCorrType";
				}

				if (suffixProperty != null) {
					// Scan for "." and stop inlining if not found

					int nXMLTypeSepIndex = name.indexOf('.');
					// Rule types with a second key need "value.typeprop" form, so "MyXml.MyType"
					// splits into name "MyXml" and suffix "MyType". With no dot, the second key is
					// unknown, so no lookup or inlining happens.
					if (nXMLTypeSepIndex == -1) {
						aInline = false;
						name = null;
					} else {
						// Break name into form value.typeprop
						suffix = name.substring(nXMLTypeSepIndex + 1);
						name = name.substring(0, nXMLTypeSepIndex);
					}
				}
			}
		}

		// Only look up the rule if all keys and a proper class context are known.

		ClipboardPage includedRule = null;
		// A lookup needs every key: a concrete type, a literal name, the suffix when the type
		// requires one, and a usable class context. If any is missing, includedRule stays null,
		// and the later check forces a runtime include.
		if (givenIncludedType != null && name != null && (suffixProperty == null || suffix != null) && currentClassContext != null) {
			StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
			StringMap keys = smFactory.acquire();
			keys.putString("pxObjClass", givenIncludedType);
			keys.putString("pyStreamName", name);
			if(givenIncludedType.equals("Rule-Obj-FlowAction")){
				keys.putString("pyActionName", name);
			}
			keys.putString("pyClassName", currentClassContext);
			if (suffixProperty != null) {
				keys.putString(suffixProperty, suffix);
			}
			
			try {
				if (aTools.isEditing()) {
					includedRule = aTools.openRule(keys, false);
					if (includedRule == null && aTools.getAssembler().getEffectiveDefiningClass().usesInheritance()) {
						aTools.addMessage("include tag: Unable to locate a rule with the given keys " + keys.toString()); 
					}
					// Never inline when editing
					aInline = false;

				} else {
					// Inlining needs exactly one candidate, and all candidates must be defined on
					// a single class. Otherwise, runtime rule resolution could pick a different
					// rule than the one compiled in here. The rule is still opened afterwards and
					// may still be used in editing or validation paths.
					RuleResolutionCandidates rrcResults = ((PegaDatabase) aTools.getDatabase()).openAllVersionsWithStats(keys);
					Collection colRules = rrcResults.getCandidates();
					if (colRules.size() == 0) {
						aInline = false;
					} else if (colRules.size() > 1) {
						aInline = false;
					}

					RuleResolutionStatistics rrStats = rrcResults.getStats();
					if (!rrStats.wereCandidatesDefinedOnSingleClass()) {
						aInline = false;
					}

					includedRule = aTools.getDatabase().open(keys, true);
				}

				if (includedRule == null) {
					aInline = false;
				}
			} catch (DatabaseException dbEx) {
				oLog.warn("Database exception thrown while trying to retrieve instance: " + keys.toString(), dbEx);
				aInline = false;
			}

			// The StringMap is released only on paths that leave the try block normally or through
			// DatabaseException. Any other exception skips the release.
			smFactory.release(keys);
		}

		// Check extension rules and inlining avoidance overrides.
		
		if (includedRule == null || (null != aTools.canInlineIfExtensionRule(includedRule, false)) )
		{
			aInline = false;
		}
		
		if (includedRule != null && "true".equalsIgnoreCase(includedRule.getString("pxAvoidAssemblyInlining"))){
			aInline = false;
		}

		if (aTools.noInlining()) {
			aInline = false;
		}

		// At this point, we are committed to either inlined code or the emitted directive.
		if (aInline) {
			// Reuse a method already generated for this rule, if any
			String insKey = includedRule.getString("pzInsKey");
			// One support method is generated per pzInsKey and reused by later includes of the
			// same rule. Only the call site is emitted again.
			String methodName = aTools.getMethodNameForKey(insKey);

			if (methodName == null) {
				// The method is generated with the focus on support methods
				try {
					// The method body goes into the support area. restoreFocus in the finally
					// block returns output to the call site, even if assembly of the included
					// stream throws.
					aTools.focusOnSupport();

					final IGeneratedMethod theMethod = aTools.createMethod("include", true, insKey);

					aTools.addCode("/**\n");
					aTools.addCode(" * Build stream ").append(includedRule.getString("pzInsKey")).append("\n");
					aTools.addCode(" */\n");
					aTools.addCode("private void ");
					
					theMethod.insertMethodName(aTools.addCode(""));
					aTools.addCode("() {\n");
					
					final String streamPropertyVar = "streamProperties"; 
					aTools.addImport("java.util.Map");
					aTools.addCode("\tfinal Map ").append(streamPropertyVar).append(" = pega.getStreamProperties();\n");
					
					// Sections included outside a section rule get their own section helper
					if ("Rule-HTML-Section".equalsIgnoreCase(aType) && 
						!"Rule-HTML-Section".equals(aTools.getAssembler().getEffectiveDefiningClass().getName())) {
						aTools.addImport("com.lanritec.belvarex.priv.runtime.ISectionRuntime");
						aTools.addCode("/** Section helper object. */\n");
						aTools.addCode("\tISectionRuntime pzSection = pzAuto.getSection();;\n\n");
					}

					aTools.addCode("\ttry {\n");

					// Assemble the included stream directly into this method.
					
					ExpressionMap includedKeys = new ExpressionMap();
					includedKeys.putExpression("pxObjClass", aTools.newStringExpression(givenIncludedType, true));
					includedKeys.putExpression("pyStreamName", aTools.newStringExpression(name, true));
					if (suffixProperty != null) {
						includedKeys.putExpression(suffixProperty, aTools.newStringExpression(suffix, true));
					}

					try
					{
						// Assembly errors are reported as messages rather than stopping
						// generation. A RuntimeException is still rethrown after reporting, while
						// checked throwables and Errors are swallowed and the method is closed
						// anyway.
						aTools.addCode(includedKeys, "Stream", pageDesc);
					}
					catch (FirstUseAssemblerException ex) {
						aTools.addMessage("include tag: " + ex.getMessage());
						oLog.error("Problem including stream", ex);
					}
					catch (Throwable t) {
						aTools.addMessage("include tag: " + t.toString());
						oLog.error("Problem including stream", t);
						
						if (t instanceof RuntimeException) {
							throw (RuntimeException) t;
						}
					}
										
					boolean isIncludedRuleInternal = "Internal".equals(includedRule.getStringIfPresent("pyMethodStatus"));
					boolean isIncludedRuleDirectiveBased = !(aTools.getStreamTools().isJSPRule(includedRule));
					boolean isIncludedRuleXML = includedRule.getClassName().equals("Rule-Obj-XML");
					if (!isIncludedRuleXML && !isIncludedRuleInternal && !isIncludedRuleDirectiveBased)
					{
						// Generate showme for inlined rules that are not internal, directive-based or XML.
						ShowMeImpl.oInsert.generateInlinedShowMe(includedRule, aTools.getAssembler());
					}
					
					aTools.addCode("\t} finally {\n");
					// The generated finally block restores the stream properties captured on
					// entry. This keeps changes made by the inlined stream from leaking into the
					// caller.
					aTools.addCode("\t\tpega.setStreamProperties(").append(streamPropertyVar).append(");\n");
					aTools.addCode("\t}\n");

					aTools.addCode("}\n");
					
					methodName = theMethod.close();
				} finally {
					aTools.restoreFocus();
				}
			}

			aTools.addCode("/* Include stream ").append(includedRule.getString("pzInsKey")).append(" */\n");

			// The doOnlyOnce guard wraps only the call, so the shared method stays unguarded and
			// can be reused by unguarded includes.
			if (aOnlyOnceName != null) {
				aTools.addCode("if (pzAuto.doOnlyOnce(\"").append(aOnlyOnceName).append("\")) {\n");
			}

			aTools.addCode(methodName).append("();\n\n");

			if (aOnlyOnceName != null) {
				aTools.addCode("}\n");
			}
		} else {
			// Emit a runtime include reference, guarded by doOnlyOnce when a name is given.

			if (aOnlyOnceName != null) {
				aTools.addCode("if (pzAuto.doOnlyOnce(\"").append(aOnlyOnceName).append("\")) {\n");
			}

			aTools.addCode("pzAuto.emitIncludeStreamReference(");

			// Literal attribute values are quoted as Java strings, while JSP expressions are
			// passed through as code. This branch uses the original parameters, not the cleared
			// name and ref.
			if (aName != null && !AssemblyStreamSupport.isJSPExpression(aName)) 
				aTools.addCode("\"").append(aName).append("\"");
			else 
				aTools.addCode(stripJSPExpression(aName));
			
			aTools.addCode(", ");
			if (aReference != null && !AssemblyStreamSupport.isJSPExpression(aReference))
				aTools.addCode("\"").append(aReference).append("\"");
			else 
				aTools.addCode(stripJSPExpression(aReference));
			
			aTools.addCode(", ");
			if (aInputMode != null && !AssemblyStreamSupport.isJSPExpression(aInputMode))
				aTools.addCode("\"").append(aInputMode).append("\"");
			else 
				aTools.addCode(stripJSPExpression(aInputMode));
			
			aTools.addCode(", ");
			if (aType != null && !AssemblyStreamSupport.isJSPExpression(aType))
				aTools.addCode("\"").append(aType).append("\"");
			else 
				aTools.addCode(stripJSPExpression(aType));
			aTools.addCode(", null);\n");

			if (aOnlyOnceName != null) {
				aTools.addCode("}\n");
			}
		}
	}

	/**
	 * Removes the first three and last two characters, so "<%= x %>" becomes " x ". A null stays
	 * null, and strings of five characters or fewer come back unchanged. The result is emitted as
	 * a raw Java argument, and a null emits the literal text null.
	 */
	private static String stripJSPExpression(String aExpression) {
		if (aExpression == null) {
			return null;
		}
		
		// Strip the "<%=" prefix and "%>" suffix
		final int len = aExpression.length();
		if (len > 5) {
			return aExpression.substring(3, len - 2);
		}
		
		return aExpression;
	}
}
