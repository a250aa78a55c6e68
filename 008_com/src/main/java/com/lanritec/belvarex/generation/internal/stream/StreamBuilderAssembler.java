package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.generation.internal.stream.runtime.jsp.ShowMeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.generator.StringExpression;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StreamBuilderAssembler extends Assembler implements JavaGenerator {

	/** Source code version information. */
	private static final String		VERSION				=	ModuleVersion.register("$Id: StreamBuilderAssembler.java 204295 2016-07-20 10:11:02Z builder $");

	/** Element names. */
	final static String				shortEndIncludeTag	= "/>";
	final static String				INVALID_TAG			= "thisisaninvalidtagref";
	final static String				NO_ATTRIBUTE		= "thistagwasnotpresent";
	final static String				INCLUDE_NAME		= "include";
	private static final byte		STREAM_INVALID		= -2;
	private static final byte		STREAM_UNKNOWN		= -1;

	private static final byte		HTML_STANDARD		= 0;
	private static final byte		HTML_FRAGMENT		= 1;
	private static final byte		HTML_PROPERTY		= 2;
	private static final byte		HTML_FIXEDLIST		= 3;
	private static final byte		CORR_STANDARD		= 4;
	private static final byte		CORR_FRAGMENT		= 5;
	private static final byte		XML_STANDARD		= 6;
	private static final byte		JSP_STANDARD		= 7;
	private static final byte		HTML_HARNESS		= 8;
	private static final byte		FLOW_ACTION			= 9;

	/** Stream-For-Format information */

	private static final String		sControlFormatInfo						= ".pyModes(2)";
	private static final String		sControlFormatLibraryJavaClass			= "com.belvarex.generated.pega_uiengine_pzcontrol";
	private static final String		sControlFormatLibrary					= "pzControl";
	private static final String		sControlFormatMethod					= "pzGenerateFormat";

	/** These must match the constants above. */
	private static final String[]	sStreamClass							= { "Rule-Obj-HTML",
																					"Rule-HTML-Fragment",
																					"Rule-HTML-Property",
																					"Rule-HTML-FixedList",
																					"Rule-Obj-Corr",
																					"Rule-Corr-Fragment",
																					"Rule-Obj-XML",
																					"Rule-Obj-JSP",
																					"Rule-HTML-Harness",
																					"Rule-Obj-FlowAction" };

	protected static final LogHelper	oLog					= new LogHelper(StreamBuilderAssembler.class);
	private static final LogHelper		oStreamAssemblyLog		= new LogHelper("SectionStreamAssembly");

	private static final boolean			bOptimizeHTMLPropertyLookup;

	private static final boolean			bOptimizeToDefaultOnly;

	/** Switch to allow experimental optimization of JSP Stream to be evaluated */
	protected static final boolean			bEnableNoJSPOptimization;

	/** Switch to bypass JSP Compilation and Loading for Sanity checking */
	protected static final boolean			bSanityCheckJSPCompilerBypass;

	/** Switch to allow Section and Harness methods to be generated as a separate method instead of inline */
	private static final boolean			bGenerateJSPinSeparateMethod;

	/** The executable this assembler generates code for */
	private IExecutable		mExecutable;

	/** Internal class used to maintain streamwide context */
	private Context			mContext;

	protected String				mSource;

	private ClipboardPage			mAssemblyContext			= null;
	private String					mAssemblyPageName			= null;
	private byte					mClassCode					= STREAM_UNKNOWN;	// not processed yet
	protected boolean				mOmitExtraSpace;
	private IAssemblyStreamSupport	mSupportWrapper				= null;
	private boolean					mBypassJSPCompiler			= false;
	// Metadata for LightWeight property definitions
	private Map<String, LiteweightPropertyDefinition> mLWPropertyInfo = null;
	// The properties used (for binding) by this stream
	private Map<String, String>		mStreamProperties			= null;

	/** Bookkeeping for Tag references (keys) found in an Include stanza. */
	Map<String, TagAssemblyHandler>	mRegisteredTags				= null;

	private final StreamTools		mStreamTools				= PREngineProvider.getGen().getStreamTools();

	private String nonTemplateUniqueHash;

	/**
	 * Components that are always handled as template components.
	 */
	private static final Set<String> mForceTemplateComponent = new HashSet<>(Arrays.asList(new String[]{"FlowActionHTML_Simple", "pzModalAction",
	                                                                                                             "pzRDLDetailsPrimarySection", "pzLocalActionImpl", "pyForceTemplateSection"}));


	// ==================================================================================
	// INNER CLASSES
	// ==================================================================================

	private static class Context {

		// ------------------------- CONTEXT -------------------------------------------
		// CONTEXT TO REDUCE CLASS ATTRIBUTES
		// =================-===================================================================

		public static final int	gBufferAllocSize	= 32767;

		protected Context() {
			// no-op
		}

		protected StringBuilder		mStream						= new StringBuilder(gBufferAllocSize);
		protected Object			mActive						= null;
		protected Object			mTarget						= null;
		protected boolean			mInShowInsert				= false;
		protected ShowInsert		mShowMe						= null;
		protected ShowInsert		mShowProperty				= null;
		protected ShowInsert		mShowDeclarativeProperty	= null;
		protected ClipboardPage		mListBase					= null;
		protected boolean			mUseLegacy					= false;
		protected boolean			mHintIncluded				= false;

		// Map containing any pages which are "active" for stream assembly //
		Map<String, String>	mRequiredPages				= null;						// name, class name
		// Tag Handler Pool Names held in this class
		Set<String>			mTagHandlerPoolNames		= null;

		//Keeps track of HTML Property methods already added for this section
		Set<String>			mHTMLPropertyMethods		= null;
	}

	// ==================================================================================
	// CONSTRUCTOR
	// ==================================================================================

	public StreamBuilderAssembler(FirstUseAssembler aCaller) {
		super((Assembler) aCaller);

		// A nested StreamBuilderAssembler shares its caller's Context object. Streams inlined into
		// the same generated class then see one set of required pages, tag pools and property
		// methods. Any other non-null caller leaves mContext unset until a lazy allocation.
		if (aCaller instanceof StreamBuilderAssembler) {

			// point to the caller's context
			mContext = ((StreamBuilderAssembler) aCaller).mContext;
		} else if (aCaller == null) {

			// make sure it is EMPTY
			mContext = null;
		}
	}

	// ==================================================================================
	// PUBLIC METHODS
	// ==================================================================================
	private boolean isVTableEnabledForControls() {
		return mExecutable.isVTableEnabledForControls();
	}

	private boolean shouldGenerateVtableAssembly() {
		return isVTableEnabledForControls() && (isSectionOnly() || isHarness() || isNonTemplateStream());
	}

	@Override
	public void finishCtor(IExecutable aCaller, String aPrimaryPageClassForAssembly) {
		mExecutable = aCaller;

		// let our parent do its stuff as well
		super.finishCtor(aCaller, aPrimaryPageClassForAssembly);
	}

	@Override
	public String getInterfaceName() {
		// not used
		throw new UnsupportedOperationException();
	}

	@Override
	public String getPagesAndClassesName() {
		return "pyPagesAndClasses";
	}

	@Override
	public String getLocalParametersName() {
		return null;
	}

	@Override
	public String getParametersName() {
		return null;
	}

	@Override
	public String getDefinedPrimaryPageClass() {
		return "@baseclass";
	}

	@Override
	public String getConstructorBody() {
		return null;
	}

	@Override
	public void methodCall(String aMethodName, ExpressionMap aKeys) {
		if (aMethodName != null) {

			// call specified stream on behalf of caller
			addCode(aMethodName).append("();\n");
		} else if (getCaller() instanceof StreamBuilderAssembler) {

			// assemble a stream execution using current assembler
			// get unique name for stringmap in current assembler
			String keys = getUniqueID("keys");

			// add code to initialize it in caller
			addStringMap(keys, aKeys);

			addCode("tools.appendStream(").append(keys).append(");\n")
					.append(keys).append(" = null;\n");
		} else {

			// assemble keys in a method of the class
			// get unique name for stringmap getter in current assembler
			// add code to build it in caller
			if (aMethodName == null) {
				String keys = getUniqueID("keys");
				addCode("tools.getStream(").append(keys).append("())");

				// DEFERRED ASSEMBLY OF getter STRINGMAP
				// add getter method to current assembler
				getManager().focusOnSupport();
				try {
					addCode("public StringMap ").append(keys).append("() {\n");
					addStringMap("result", aKeys);
					addCode("\treturn result;\n").append("}\n");
				} finally {
					getManager().restoreFocus();
				}
			}
		}
	}

	@Override
	public void methodCallVersion(String aVersionMethod) {

		// call specified version on behalf of caller
		addCode(aVersionMethod).append("();\n");
	}

	/**
	 * Adds code to create a named StringMap and add expressions to it.
	 */
	public void addStringMap(String aName, ExpressionMap aValues) {
		addCode("StringMap  ").append(aName).append(" = new HashStringMap();\n");

		// Each key becomes one putString call whose value is the assembled Java expression for
		// that key. An empty ExpressionMap yields only the map declaration.
		Iterator iter = aValues.keySet().iterator();
		while (iter.hasNext()) {
			String keyName = (String) iter.next();
			addCode(aName).append(".putString(\"").append(keyName).append("\", ");
			aValues.getExpression(keyName).addExpression(true, false);
			addCode(");\n");
		}
	}

	// ==================================================================================
	// PRIVATE METHODS
	// ==================================================================================

	private String getHTMLPropertyMethodName(ExpressionMap aHTMLProperty) {

		String methodname;

		StringBuilder method = StringBuilderFactory.acquire();
		method.append("property_");

		ClassInfo stepPageClass;
		String className = null;

		PageDescriptor stepPage = getStepPage();

		stepPageClass = null;

		if (stepPage != null && stepPage.getClassName() != null) {
			stepPageClass = getDictionary().getClassInfo(stepPage.getClassName());
		}

		// Without a resolvable step page class, the literal "unknown" takes the class part, so the
		// name is still a valid identifier.
		if (stepPageClass == null)
			method.append("unknown");
		else {
			className = stepPageClass.getClassName();
			// Any character not allowed in a Java identifier becomes an underscore. For example,
			// class "Data-Admin" and stream "My Field" give "property_Data_Admin_My_Field".
			for (int charIdx = 0; charIdx < className.length(); charIdx++) {
				char thisChar = className.charAt(charIdx);
				if (Character.isJavaIdentifierPart(thisChar))
					method.append(thisChar);
				else
					method.append("_");
			}
		}

		// append an underscore to separate the class from the unqualified property name
		method.append("_");

		String name = ((StringExpression) aHTMLProperty.getExpression("pyStreamName")).toString();

		for (int charIdx = 0; charIdx < name.length(); charIdx++) {
			char thisChar = name.charAt(charIdx);
			if (Character.isJavaIdentifierPart(thisChar))
				method.append(thisChar);
			else
				method.append("_");
		}

		methodname = StringBuilderFactory.exchangeForString(method);

		return (methodname);
	}

	@Override
	public byte methodAccess(ExpressionMap aKeys) {

		// extension rules are invoked as a stream call
		if (canInlineIfExtensionRule() == true) {
			methodCall(null, aKeys);
			return 0;
		}

		// if the caller is a stream builder assembler and the called object is not a FixedList stream,
		// then we may inline, else we must invoke the stream programmatically
		if ((getCaller() instanceof StreamBuilderAssembler) && !getEffectiveDefiningClass().isInstanceOf("Rule-HTML-FixedList")) {

			// if the called object is the same or a descendent of the caller, always inline, otherwise honor developer hint
			FirstUseAssembler caller = getCaller();

			String other = ((StreamBuilderAssembler) caller).getEffectiveDefiningClass().getName();
			boolean related = getEffectiveDefiningClass().isInstanceOf(other);

			// The no-inlining hint is ignored when the callee is the caller's own class or a
			// descendant of it.
			if (noInlining() && !related) {
				methodCall(null, aKeys);
				return 0;
			}

			// Only inline between streams that are both JSP or both non-JSP
			boolean	isCallerJSP = ((StreamBuilderAssembler) getCaller()).isJSP();

			// Inlining only happens when caller and callee are both JSP or both non-JSP. A mixed
			// pair falls back to a stream call, since inlined code would land in a generator of
			// the other kind.
			if (isCallerJSP ^ isJSP()) {
				methodCall(null, aKeys);
				return 0;
			}

			EngineClassDefinition.I ruleStreamDef = PREngineProvider.getData().getClass("Rule-Stream");

			// Only classes under Rule-Stream are inlined; anything else is invoked as a stream.
			if (!ruleStreamDef.isAncestorOf(getEffectiveDefiningClass())) {
				methodCall(null, aKeys);
				return 0;
			}

			mClassCode = getClassCode(getEffectiveDefiningClass());

			// property streams get a method property_Class_StreamName(), other streams are inlined
			if (mClassCode == HTML_PROPERTY) {

				// The method name is built from the step page class and pyStreamName. Two
				// references with the same class and stream name therefore map to the same
				// generated method.
				String methodName = getHTMLPropertyMethodName(aKeys);

				if (mContext == null) {
					mContext = new Context();
				}
				if (mContext.mHTMLPropertyMethods == null) {
					mContext.mHTMLPropertyMethods = new HashSet<String>();
				}
				// A property stream's method is generated once per shared context. A second
				// reference to the same class and stream name only emits a call, so the support
				// region never gets two methods with the same signature.
				if (mContext.mHTMLPropertyMethods.contains(methodName)) {
					methodCall(methodName, null);
					return 0;
				} else {
					mContext.mHTMLPropertyMethods.add(methodName);
				}

				// invoke property_Class_StreamName method
				addCode(methodName).append("();\n");

				// assemble property_Class_StreamName method
				focusOnSupport();

				addCode("/**\n");
				addCode(" * Generates stream ").append(methodName).append("\n");
				addCode(" */\n");
				addCode("private void ").append(methodName).append("() {\n");

				restoreFocus();

				// The return values are 0 for called, 1 for inlined and 2 for a property method.
				return 2; // HTML_PROPERTY
			} else {

				// reference not a property stream, so we can inline it
				return 1;
			}
		} else {

			methodCall(null, aKeys);
			return 0;
		}

	}

	@Override
	public void methodHeader() {

		// The class code must be set before the embedded check, because methodFinish and other
		// helpers read it even for embedded streams.
		setClassCodeInfo();

		if (isEmbedded()) {
			return;
		}

		if (mClassCode == HTML_PROPERTY) {
			mContext.mActive = Property.oActive;
		}

		else if (mClassCode == HTML_FIXEDLIST && !getDefinition().getString("pyNeedsReference").equals("false")) {
			mContext.mActive = Property.oActive;
		}

		// Adding uniqueID for non-template stream usage in runtime
		addCode("private static String pxUniqueStreamHash = \"" + generateUniqueHash() + "\";\n");
		addCode("private boolean pxIsNonTemplateStream = false;\n");
		addCode("private char previousTemplatingStatus = '\\0';\n");
		addCode("public void execute() {\n");

		// With VTable access of controls, refuse to run an assembly whose component dependencies were not all assembled.
		if(shouldGenerateVtableAssembly()){
			addCode("\tif(!pz_isValidAssembly){\n");
			addCode("\tthrow new PRRuntimeException(\"Invalid Section Assembly \");\n");
			addCode("\t}\n");
		}
			
		if (isJSP() || isSectionOnly() || isNonTemplateStream()){
			addCode("previousTemplatingStatus = '\\0';\n");
		}
		
		if (isJSP()) {	
			addCode("\tpzAuto.beginStream(pega);\n");
			addCode("\tinitRequiredPages();\n");
			addCode("pageContext = pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);\n");
			addCode("application = pageContext.getServletContext();\n");
			addCode("out = pageContext.getOut();\n");
			addCode("session = pageContext.getSession();\n");
			addCode("mStreamResponse.setContentType(\"text/html;charset=UTF-8\");\n");
		} else {
			addCode("\tpzAuto.beginStream(pega);\n");
			addCode("\tpega.noteLegacyAPIUse();\n");
		}

		// For non-JSP runtime streams, only the HTML kinds listed here get ShowMe inserts. Other
		// kinds just open the try block and return early.
		if (!isJSP() && isRuntime()) {

			switch (mClassCode) {
			case HTML_STANDARD:
			case HTML_PROPERTY:
			case HTML_FIXEDLIST:
			case HTML_HARNESS:
			case FLOW_ACTION:
				break;
			case HTML_FRAGMENT:
				if (noInlining()) {

					// The ShowMe-Insert fragment itself skips building inserts, so it cannot
					// include itself recursively.
					if (getDefinition().getString("pyStreamName").equals("ShowMe-Insert")) {
						addCode("try {\n");
						return;
					}
				}
				break;
			default:
				addCode("try {\n");
				return;
			}

			// One pooled StringMap is reused for the three lookups. It is cleared between uses and
			// released at the end.
			StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
			StringMap keys = smFactory.acquire();

			keys.putString("pxObjClass", "Rule-HTML-Fragment");
			keys.putString("pyStreamName", "ShowMe-Insert");
			mContext.mShowMe = getShowInsert(ShowMeImpl.oInsert, keys, "includeShowMe");

			keys.clear();

			keys.putString("pxObjClass", "Rule-HTML-Property");
			keys.putString("pyStreamName", "ShowProperty-Insert");
			mContext.mShowProperty = getShowInsert(ShowMeImpl.oProperty, keys,
					"includeShowProperty");

			keys.clear();

			keys.putString("pxObjClass", "Rule-HTML-Property");
			keys.putString("pyStreamName", "ShowDeclarativeProperty-Insert");
			mContext.mShowDeclarativeProperty = getShowInsert(ShowMeImpl.oDeclarative, keys,
					"includeShowDeclarativeProperty");

			smFactory.release(keys);
		}

		// This try is closed by the finally that methodFinish writes for the primary stream, so
		// each header needs exactly one matching finish.
		addCode("try {\n");

		return;
	}

	private String addCodeToAdjustInput() {

		String prevAllowInputVar = null;
		switch (mClassCode) {
		case HTML_PROPERTY:
			addCode("\tif(!tools.hasInputEnabled() && !tools.hasEditableEnabled()) {\n");
			addCode("\t\tpega.setModeInput(false);\n");
			addCode("\t}\n");
			break;
		case HTML_FIXEDLIST:
			// Only a FixedList that needs a reference saves and restores input mode. The returned
			// variable name is null in every other case.
			if (!getDefinition().getString("pyNeedsReference").equals("false")) {
				prevAllowInputVar = getUniqueID("wasInputEnabled");
				addCode("final boolean ").append(prevAllowInputVar).append(" = tools.hasInputEnabled();\n");
				addCode("\tpega.setModeInput(tools.hasInputEnabled());\n");
			}
			break;
		case CORR_STANDARD:
		case CORR_FRAGMENT:
		case XML_STANDARD:
			// Correspondence and XML streams turn input off while they run. The returned variable
			// lets the caller restore the previous state.
			if (!isJSP()) {
				addCode("/* This type of rule does not allow input. */");
				prevAllowInputVar = getUniqueID("wasInputEnabled");
				addCode("final boolean ").append(prevAllowInputVar).append(" = tools.hasInputEnabled();\n");
				addCode("tools.disableInput();\n");
			}
			break;
		case JSP_STANDARD:
		default:
			break;
		}
		return prevAllowInputVar;
	}

	@Override
	public void methodInit() {
	}

	@Override
	public String methodVersionHeader(int aIndex) {

		// assemble code to write a method for the current stream
		String methodName = getUniqueID("executeStream");

		addCode("private void ").append(methodName).append("() {\n");
		
		if (isSectionOnly() && isJSP()) {
			addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue(");
			addCode("com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree.PX_IS_CIRCUMSTANCED, \"true\");");
		}

		// return method name

		return methodName;
	}

	@Override
	public void methodFinish() {

		// Only the primary assembler closes execute() and emits the class-level methods. An
		// inlined stream closes just its own block.
		if (isPrimary()) {

			// Close the try block opened in methodHeader() and the execute() method.

			if (isJSP()) {
				addCode("\t} catch (Throwable ex) {\n");
				addCode("\t\thandleError(ex);\n");
			}
			addCode("\t} finally {\n");

			addCode("\t\tpzAuto.finishStream();\n");
			if (isJSP()) {
				addCode("\t\tif (pega.getJSPFactory() != null) {\n");
				addCode("\t\t\tpega.getJSPFactory().releasePageContext(pageContext);\n");
				addCode("\t\t}\n");
			}
			if (isJSP()) {
				addCode("\t\tpega.returnHTTPServletRequest(request);\n");
			}
			addCode("\t}\n");

			addCode("}\n");

			// assemble "standard" object methods
			generateInit();
			generateDestroy();

			// The Context is allocated here because addStandardHeaders reads mContext.mUseLegacy
			// and would fail on null.
			if (mContext == null) {
				mContext = new Context();
			}

			addStandardHeaders();

			if (isJSP()) {

				focusOnSupport();// move generated code to the method region
				if (mContext != null && mContext.mRequiredPages != null) {
					Iterator iterPageNames = mContext.mRequiredPages.keySet().iterator();
					while (iterPageNames.hasNext()) {
						// Each required page gets a flag. initRequiredPages, called at the start
						// of execute(), sets it to whether that page exists and has the class
						// recorded at assembly time.
						addCode("\tprivate boolean mInline_").append((String) iterPageNames.next()).append(" = false;\n");
					}
				}

				if (mContext != null && mContext.mRequiredPages != null) {
					addCode("protected void initRequiredPages() {\n");
					addCode("\tClipboardPage cpCheck = null;\n");
					Iterator iterPageNames = mContext.mRequiredPages.keySet().iterator();

					while (iterPageNames.hasNext()) {
						String pageName = (String) iterPageNames.next();
						String className = mContext.mRequiredPages.get(pageName);
						addCode("\tcpCheck = tools.findPage(\"").append(pageName).append("\");\n");
						addCode("\tmInline_").append(pageName)
								.append(" = ((cpCheck != null) && (cpCheck.getClassName().equals(\"").append(className).append("\")));\n");
					}

					addCode("}\n");
				}

				// Generates method hasNonTemplateComponent(), only for JSP sections

				if (isSectionOnly() && isJSP()) {
					addCode("private boolean hasNonTemplateComponent() {");
					boolean hasNonT = false;
					if (getAssemblySupport() != null) {
						hasNonT = getAssemblySupport().getUIAssembly().hasNonTemplateComponent();
					}
					// The result is fixed at assembly time and baked into the generated method as
					// a literal.
					addCode("\t return " + hasNonT + ";");
					addCode("}");
				}

				restoreFocus(); // move remaining code back

			}
			addCleanForReuseMethod();
			addCodeToInitTagHandlers();
			generateDispatchMapForGeneratedMethods();

		} else {

			addCode("}\n");
		}

		// Editing-only fields are dropped from the definition once assembly finishes.
		if (isEditing()) {
			getDefinition().remove("pzInput");
			getDefinition().remove("pzQualifier");
			getDefinition().remove("pzItemList");
		}
	}


	public void requirePage(String aPage, String aClass) {
		if (mContext == null) {
			mContext = new Context();
		}
		if (mContext.mRequiredPages == null) {
			mContext.mRequiredPages = new HashMap<String, String>();
		}
		// A second call for the same page replaces its recorded class.
		mContext.mRequiredPages.put(aPage, aClass);
	}

	/**
	 * Adds standard import headers
	 */
	private void addStandardHeaders() {

		addImport("java.util.Collections");
		addImport("java.util.Date");
		addImport("java.util.HashMap");
		addImport("java.util.HashSet");
		addImport("java.util.Map");
		addImport("java.util.Set");

		addImport("com.lanritec.belvarex.priv.runtime.PegaStreamAPI");
		addImport("com.lanritec.belvarex.priv.generator.AssemblyParameters");
		addImport("com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime");
		addImport("com.lanritec.belvarex.priv.runtime.IActionRequestRegistrar");
		addImport("com.lanritec.belvarex.priv.runtime.IActionRequest");
		if ("Rule-HTML-Harness".equals(getEffectiveDefiningClass().getName())) {
			addImport("com.lanritec.belvarex.priv.runtime.IHarnessRuntime");
		}
		if ((isSection() && !isJSP()) || "Rule-HTML-Harness".equals(getEffectiveDefiningClass().getName())) {
			addImport("com.lanritec.belvarex.priv.runtime.ISectionRuntime");
			addImport("com.lanritec.belvarex.priv.runtime.ILayoutRuntime");
			addImport("com.lanritec.belvarex.priv.runtime.ICellRuntime");
			addImport("com.lanritec.belvarex.priv.runtime.IControlRuntime");
			addImport("com.lanritec.belvarex.priv.runtime.IPackageRuntime");
		}
		if (isSection() && isJSP()) {
			addImport("com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderSection");
		}
		addImport("com.belvarex.generated.");
		// Legacy streams take the legacy support imports. JSP streams take wildcard imports
		// because expressions may refer to inner classes. All others take the standard support
		// import.
		if (mContext.mUseLegacy) {
			addImport("Pega.");
			addImport("com.lanritec.belvarex.priv.AbstractBuildStreamSupport");
		} else if (isJSP()) {
			addImport("java.io.*");
			addImport("java.util.*");
			addImport("com.lanritec.belvarex.jsptags.TagTools");

			// for TestExpression (can't add just classes 'cause we may need inner classes too)
			addImport("com.lanritec.belvarex.pub.*");
			addImport("com.lanritec.belvarex.pub.clipboard.*");
			addImport("com.lanritec.belvarex.pub.context.*");
			addImport("com.lanritec.belvarex.pub.database.*");
			addImport("com.lanritec.belvarex.pub.dictionary.*");
			addImport("com.lanritec.belvarex.pub.generator.*");
			addImport("com.lanritec.belvarex.pub.runtime.*");
			addImport("com.lanritec.belvarex.pub.util.*");

			addImport("com.lanritec.belvarex.priv.PegaAPI");
			addImport("com.lanritec.belvarex.priv.runtime.ComplexParameterPage");
			addImport("com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase");
			addImport("com.lanritec.ibm.icu.math.BigDecimal");
			addImport("com.belvarex.generated.*");

			addImport("javax.servlet.*");
			addImport("javax.servlet.http.*");
			addImport("javax.servlet.jsp.*");
		} else {
			addImport("com.lanritec.belvarex.priv.AbstractStreamBuilderSupport");
		}
	}

	/**
	 * Adds the import needed by Tag Handler pools
	 */
	private void addCodeToInitTagHandlers() {

		// The pool import is added only when at least one tag handler pool name has been recorded.
		if (mContext != null && mContext.mTagHandlerPoolNames != null && !mContext.mTagHandlerPoolNames.isEmpty()) {
			addImport("com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool");
		}

	}

	/**
	 * Remembers the name of a tag handler pool.
	 *
	 * @param aName
	 *            The name of the pool.
	 */
	public void addTagHandlerPoolName(String aName) {

		// get or allocate context object
		if (mContext == null) {
			mContext = new Context();
		}

		// get or allocate set of names
		if (mContext.mTagHandlerPoolNames == null) {
			mContext.mTagHandlerPoolNames = new HashSet<String>();
		}

		// remember the item
		mContext.mTagHandlerPoolNames.add(aName);
	}

	@Override
	public void methodClose() {
		// no-op
	}

	@Override
	public void methodVersionFinish(int aVersion) {
		// This closes the method opened by methodVersionHeader.
		addCode("}\n");
	}

}
