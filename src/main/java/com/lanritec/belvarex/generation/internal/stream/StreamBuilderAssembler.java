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
import com.lanritec.belvarex.generation.external.vtable.DependencyTracker;
import com.lanritec.belvarex.generation.internal.assembly.CodeBufferImpl;
import com.lanritec.belvarex.generation.internal.assembly.FUAHelperImpl;
import com.lanritec.belvarex.generation.internal.library.LibraryRuntime;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.runtime.Aspect;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import com.lanritec.belvarex.generation.internal.assembly.FUAInstance;
import com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl;
import com.lanritec.belvarex.generation.internal.library.LibraryMetadataCache;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPCompilerShell;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.pub.database.DatabaseException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import com.lanritec.belvarex.generation.internal.assembly.StringExprImpl;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import java.util.List;
import com.lanritec.belvarex.data.external.access.IRulesetContext;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.generation.external.stream.runtime.jsp.ShowMe;
import com.lanritec.belvarex.pub.context.PRThread;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.generation.external.assembly.CodeBuffer;
import com.lanritec.belvarex.generation.internal.assembly.FUAPagesAndClassesHelper;
import com.lanritec.belvarex.generation.internal.stream.taghandler.AssertTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.BinaryFileTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.BundleTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.ChooseTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.ContentURLTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.FileTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.ForEachTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.IncludeTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.KeyTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.LookupTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.OnlyOnceTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.OptionTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.OtherwiseTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.ParamTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.ReferenceTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.SaveTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.StaticTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.UrlTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.WhenTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.WithEmbeddedTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.WithPageTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.WithReferenceTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.widget.AcDataSourceTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.widget.AutoCompleteTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.widget.DataSourceTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.widget.DsFieldHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.widget.DsFieldsHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.widget.ListToListHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.widget.ListViewAndChartTagHandler;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.generator.ExpressionException;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Per-rule state such as mClassCode and mSource is kept in fields declared here. State that nested
 * stream assemblies must see is kept in the shared Context.
 */
public class StreamBuilderAssembler extends Assembler implements JavaGenerator {

	/** Source code version information. */
	private static final String		VERSION				=	ModuleVersion.register("$Id: StreamBuilderAssembler.java 204295 2016-07-20 10:11:02Z builder $");

	/** Element names. */
	final static String				shortEndIncludeTag	= "/>";
	final static String				INVALID_TAG			= "thisisaninvalidtagref";
	final static String				NO_ATTRIBUTE		= "thistagwasnotpresent";
	final static String				INCLUDE_NAME		= "include";
	/**
	 * Returned by getClassCode: -2 when the class is not a stream class at all, and -1 when it is
	 * Rule-Stream itself or a descendant that is not in the list.
	 */
	private static final byte		STREAM_INVALID		= -2;
	private static final byte		STREAM_UNKNOWN		= -1;

	/**
	 * Class codes are positions in sStreamClass. getClassCode returns the index of the matching
	 * entry, and doInclude maps an index back to a class name through the same array, so the
	 * values and the array order must stay aligned. Many switches below test the raw numbers, for
	 * example 6 for XML_STANDARD.
	 */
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

	/**
	 * Receives assembly-time warnings and errors; its debug level also gates the per-item tracing
	 * in streamItems.
	 */
	protected static final LogHelper	oLog					= new LogHelper(StreamBuilderAssembler.class);
	/**
	 * Separate log category, used by callPreprocessor to log the rule definition as JSON at debug
	 * level when the preprocess activity fails.
	 */
	private static final LogHelper		oStreamAssemblyLog		= new LogHelper("SectionStreamAssembly");

	/**
	 * Read once in the static initializer. When true, doReference asks getPropField for a
	 * property's stream name at assembly time instead of emitting null for the runtime to resolve.
	 */
	private static final boolean			bOptimizeHTMLPropertyLookup;

	/**
	 * Read once in the static initializer. When true, getPropField accepts only the Default stream
	 * name and returns null for any other agreed value, as it already does for relative
	 * references.
	 */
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

	/**
	 * Source text of the stream being parsed. Every Stream item stores offsets into it, so it must
	 * be the source that produced the items being streamed. generateJSPFragment swaps it
	 * temporarily, and ShowOne.addToStream replaces it.
	 */
	protected String				mSource;

	/**
	 * Clipboard page created by callPreprocessor to pass the support wrapper to the preprocess
	 * activity. That method's finally block removes it and sets this field to null, so it is null
	 * outside that call.
	 */
	private ClipboardPage			mAssemblyContext			= null;
	/**
	 * Globally unique page name, also passed to the activity as the pyGenJava parameter.
	 */
	private String					mAssemblyPageName			= null;
	/**
	 * Index into sStreamClass, or STREAM_UNKNOWN until setClassCodeInfo or methodAccess computes
	 * it. Many code paths test it by raw value.
	 */
	private byte					mClassCode					= STREAM_UNKNOWN;	// not processed yet
	/**
	 * When true, addText collapses whitespace runs to single spaces. generateJSP,
	 * generateJSPFragment and ShowOne set it from the pyCompact setting of the source they stream.
	 */
	protected boolean				mOmitExtraSpace;
	/**
	 * Created in methodBody from the rule's class and returned by getAssemblySupport. It is null
	 * until methodBody runs, which methodFinish checks before asking it for non-template
	 * components.
	 */
	private IAssemblyStreamSupport	mSupportWrapper				= null;
	/**
	 * Set in methodBody from the support wrapper. When true, generateJSP adds the source as raw
	 * Java instead of compiling it, unless the sanity check finds JSP tags.
	 */
	private boolean					mBypassJSPCompiler			= false;
	// Metadata for LightWeight property definitions
	private Map<String, LiteweightPropertyDefinition> mLWPropertyInfo = null;
	// The properties used (for binding) by this stream
	private Map<String, String>		mStreamProperties			= null;

	/** Bookkeeping for Tag references (keys) found in an Include stanza. */
	Map<String, TagAssemblyHandler>	mRegisteredTags				= null;

	private final StreamTools		mStreamTools				= PREngineProvider.getGen().getStreamTools();

	/**
	 * Unique stream ID from the UI assembly. templateBody_init sets it for sections, and it is
	 * spliced as written into the generated runtime-context-tree calls.
	 */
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

		/**
		 * Created lazily by whichever method first needs it. The assembler constructor hands the
		 * same instance to nested stream assemblers, so the fields here persist across an include
		 * chain.
		 */
		protected Context() {
			// no-op
		}

		/**
		 * Pending literal output. flushStream escapes it and turns it into tools.appendString
		 * calls, so any text appended here must be flushed before a statement that should run
		 * after it.
		 */
		protected StringBuilder		mStream						= new StringBuilder(gBufferAllocSize);
		/**
		 * The property that $THIS-style references resolve against. It is a ClipboardProperty when
		 * known at assembly time, a Property when only an expression is known, or null. Handlers
		 * save it and restore it around nested content.
		 */
		protected Object			mActive						= null;
		/**
		 * Current target for form inserts: a Parameter for parameter targets, a Property for
		 * runtime references, or null. doWith clears it after its block; doHTMLInsert sets and
		 * clears it without a block.
		 */
		protected Object			mTarget						= null;
		/**
		 * Set while a show-me stream is being inlined, so addHTMLShowMeCode does not add show-me
		 * code inside it.
		 */
		protected boolean			mInShowInsert				= false;
		/**
		 * Show-me cascades built by methodHeader when assembling non-JSP streams at runtime. Each
		 * may be null when no rule version exists.
		 */
		protected ShowInsert		mShowMe						= null;
		protected ShowInsert		mShowProperty				= null;
		protected ShowInsert		mShowDeclarativeProperty	= null;
		/**
		 * Row page of a fixed list being streamed during runtime assembly. While it is set,
		 * literal references and page values resolve against the row instead of producing runtime
		 * code.
		 */
		protected ClipboardPage		mListBase					= null;
		/**
		 * Set when the source contains a Java item. It switches the generated class to the legacy
		 * base class and its imports.
		 */
		protected boolean			mUseLegacy					= false;
		/**
		 * Set by a hint item. While true, $THIS references are accepted even with no active
		 * property and fall back to the runtime active property.
		 */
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
		// The caller is cast to Assembler, so any FirstUseAssembler passed here must be one.
		super((Assembler) aCaller);

		// A stream caller passes its Context, so nested streams write into the same literal buffer
		// and share active, target and page state. Any other caller leaves mContext unset until
		// some method creates it lazily.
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
		// Reads mExecutable, so finishCtor must have run before the vtable checks below are used.
		return mExecutable.isVTableEnabledForControls();
	}

	private boolean shouldGenerateVtableAssembly() {
		// Vtable code is generated only for sections, harnesses and Rule-Obj-Corr streams, and
		// only when the executable enables vtable access for controls. methodHeader,
		// addConstructor, addStaticVariables and addStaticMethods all consult this test, so their
		// output stays consistent.
		return isVTableEnabledForControls() && (isSectionOnly() || isHarness() || isNonTemplateStream());
	}

	@Override
	public void finishCtor(IExecutable aCaller, String aPrimaryPageClassForAssembly) {
		// Stored before the superclass runs, so findExecutable can already see it.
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
		// Name of the rule property listing pages and classes for stream rules.
		return "pyPagesAndClasses";
	}

	@Override
	public String getLocalParametersName() {
		// Stream rules have no local or named parameter page for the base assembler to manage.
		return null;
	}

	@Override
	public String getParametersName() {
		return null;
	}

	@Override
	public String getDefinedPrimaryPageClass() {
		// Streams accept any primary page class.
		return "@baseclass";
	}

	@Override
	public String getConstructorBody() {
		// No extra constructor body is supplied here; addConstructor writes the generated
		// constructor itself.
		return null;
	}

	@Override
	public void methodCall(String aMethodName, ExpressionMap aKeys) {
		// Three call shapes. A named method is simply called. A stream builder caller gets an
		// inline StringMap of keys and a tools.appendStream call. Any other caller gets a
		// tools.getStream expression whose keys come from a getter method added to the support
		// region. Example: with unique ID keys4, the second shape emits a StringMap keys4 filled
		// from the key expressions, then tools.appendStream(keys4); and keys4 = null;.
		if (aMethodName != null) {

			// call specified stream on behalf of caller
			addCode(aMethodName).append("();\n");
		} else if (getCaller() instanceof StreamBuilderAssembler) {

			// assemble a stream execution using current assembler
			// get unique name for stringmap in current assembler
			String keys = getUniqueID("keys");

			// add code to initialize it in caller
			addStringMap(keys, aKeys);

			// The local is set to null right after the call, so the generated code no longer
			// references the map.
			addCode("tools.appendStream(").append(keys).append(");\n")
					.append(keys).append(" = null;\n");
		} else {

			// assemble keys in a method of the class
			// get unique name for stringmap getter in current assembler
			// add code to build it in caller
			if (aMethodName == null) {
				String keys = getUniqueID("keys");
				// Emits only the call expression, without a trailing semicolon.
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
		// Emits a local HashStringMap and one putString per key, with each value as generated
		// expression code. For a map holding pyStreamName, the output is StringMap keys = new
		// HashStringMap(); followed by keys.putString("pyStreamName", <expression>);.
		addCode("StringMap  ").append(aName).append(" = new HashStringMap();\n");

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

		// Builds property_<class>_<stream>, replacing any character that is not a Java identifier
		// part with an underscore. Example: step page class Data-Party and stream name My Field
		// give property_Data_Party_My_Field. With no resolvable step page class the name is
		// property_unknown_My_Field. The builder comes from the pool, and exchangeForString hands
		// it back.
		StringBuilder method = StringBuilderFactory.acquire();
		method.append("property_");

		ClassInfo stepPageClass;
		String className = null;

		PageDescriptor stepPage = getStepPage();

		stepPageClass = null;

		if (stepPage != null && stepPage.getClassName() != null) {
			stepPageClass = getDictionary().getClassInfo(stepPage.getClassName());
		}

		if (stepPageClass == null)
			method.append("unknown");
		else {
			className = stepPageClass.getClassName();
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

		// The keys must hold pyStreamName as a StringExpression. Its text is used, so the same
		// class and stream name always map to the same method name.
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

	/**
	 * Decides how a caller reaches this stream. It returns 0 after emitting a runtime stream call,
	 * 1 when the stream may be inlined into the caller, and 2 after emitting a call to a property_
	 * support method whose header has been opened. Inlining needs a StreamBuilderAssembler caller,
	 * a target that is not a FixedList, matching JSP-ness, and a Rule-Stream descendant.
	 */
	@Override
	public byte methodAccess(ExpressionMap aKeys) {

		// extension rules are invoked as a stream call
		if (canInlineIfExtensionRule() == true) {
			// Extension rules always go through a runtime stream call.
			methodCall(null, aKeys);
			return 0;
		}

		// if the caller is a stream builder assembler and the called object is not a FixedList stream,
		// then we may inline, else we must invoke the stream programmatically
		if ((getCaller() instanceof StreamBuilderAssembler) && !getEffectiveDefiningClass().isInstanceOf("Rule-HTML-FixedList")) {

			// if the called object is the same or a descendent of the caller, always inline, otherwise honor developer hint
			FirstUseAssembler caller = getCaller();

			// related is true when this stream's class is the caller's class or descends from it.
			// Related streams are inlined even when the noInlining hint is set.
			String other = ((StreamBuilderAssembler) caller).getEffectiveDefiningClass().getName();
			boolean related = getEffectiveDefiningClass().isInstanceOf(other);

			if (noInlining() && !related) {
				methodCall(null, aKeys);
				return 0;
			}

			// Only inline between streams that are both JSP or both non-JSP
			boolean	isCallerJSP = ((StreamBuilderAssembler) getCaller()).isJSP();

			// XOR: a JSP stream and a directive stream cannot share generated code, so a mixed
			// pair falls back to a runtime call.
			if (isCallerJSP ^ isJSP()) {
				methodCall(null, aKeys);
				return 0;
			}

			EngineClassDefinition.I ruleStreamDef = PREngineProvider.getData().getClass("Rule-Stream");

			// Only real stream classes may be inlined; anything outside Rule-Stream is invoked at
			// runtime.
			if (!ruleStreamDef.isAncestorOf(getEffectiveDefiningClass())) {
				methodCall(null, aKeys);
				return 0;
			}

			// Computed here because methodHeader has not yet run for this assembler.
			mClassCode = getClassCode(getEffectiveDefiningClass());

			// property streams get a method property_Class_StreamName(), other streams are inlined
			if (mClassCode == HTML_PROPERTY) {

				String methodName = getHTMLPropertyMethodName(aKeys);

				// The set of emitted property methods lives in the shared Context, so within one
				// top-level assembly each property method is generated once. On a repeat, only a
				// call is emitted through methodCall and 0 is returned, so the caller does not
				// assemble the body again.
				if (mContext == null) {
					mContext = new Context();
				}
				if (mContext.mHTMLPropertyMethods == null) {
					mContext.mHTMLPropertyMethods = new HashSet<String>();
				}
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

				// Only the javadoc and the opening line of the support method are written here;
				// focus returns to the main flow before 2 is returned.
				addCode("/**\n");
				addCode(" * Generates stream ").append(methodName).append("\n");
				addCode(" */\n");
				addCode("private void ").append(methodName).append("() {\n");

				restoreFocus();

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

	/**
	 * Writes the class-level stream hash fields and opens execute(). Every non-embedded path ends
	 * by opening exactly one try block, which methodFinish closes for the primary assembler.
	 * Embedded streams only get their class code computed.
	 */
	@Override
	public void methodHeader() {

		// Must run first, because mClassCode and the stream qualifier keys are read below and by
		// later steps.
		setClassCodeInfo();

		if (isEmbedded()) {
			return;
		}

		// Property streams, and fixed lists that need a reference, compile $THIS references
		// against tools.getActive() through Property.oActive.
		if (mClassCode == HTML_PROPERTY) {
			mContext.mActive = Property.oActive;
		}

		else if (mClassCode == HTML_FIXEDLIST && !getDefinition().getString("pyNeedsReference").equals("false")) {
			mContext.mActive = Property.oActive;
		}

		// Adding uniqueID for non-template stream usage in runtime
		addCode("private static String pxUniqueStreamHash = \"" + generateUniqueHash() + "\";\n");
		// The static pxUniqueStreamHash declared just above is also read by the generated static
		// initAssemblyParameters. The flag and the previous templating status are instance fields
		// that templateBody_init and templateBody_end use on each execution.
		addCode("private boolean pxIsNonTemplateStream = false;\n");
		addCode("private char previousTemplatingStatus = '\\0';\n");
		addCode("public void execute() {\n");

		// With VTable access of controls, refuse to run an assembly whose component dependencies were not all assembled.
		if(shouldGenerateVtableAssembly()){
			// The generated initAssemblyParameters sets pz_isValidAssembly to false when it hits
			// an IllegalStateException; execute() then refuses to run.
			addCode("\tif(!pz_isValidAssembly){\n");
			addCode("\tthrow new PRRuntimeException(\"Invalid Section Assembly \");\n");
			addCode("\t}\n");
		}
			
		// Reset on each execution, so templateBody_init captures the templating status only on its
		// first pass.
		if (isJSP() || isSectionOnly() || isNonTemplateStream()){
			addCode("previousTemplatingStatus = '\\0';\n");
		}
		
		// JSP streams set up the servlet page context objects and required pages before any
		// content runs. Directive streams instead record use of the legacy API.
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

		// Show-me cascades are built only when non-JSP streams of the HTML family are assembled at
		// runtime. Correspondence, XML and unknown codes just open the try block and return.
		if (!isJSP() && isRuntime()) {

			switch (mClassCode) {
			case HTML_STANDARD:
			case HTML_PROPERTY:
			case HTML_FIXEDLIST:
			case HTML_HARNESS:
			case FLOW_ACTION:
				break;
			// The ShowMe-Insert fragment itself, when it is not inlined, skips building show-me
			// cascades so it does not insert show-me code into itself.
			case HTML_FRAGMENT:
				if (noInlining()) {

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

			// One pooled map serves all three lookups. It is cleared between them and released at
			// the end, and getShowInsert uses it only during the call.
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

		// This try block is closed by methodFinish, whose finally block calls
		// pzAuto.finishStream().
		addCode("try {\n");

		return;
	}

	/**
	 * Emits input-mode adjustments by class code. It returns the name of a generated variable
	 * holding the previous input flag, or null when nothing needs restoring; methodBody passes a
	 * non-null name to tools.setInput in its finally block. Property streams switch input mode off
	 * when neither input nor editing is enabled. Fixed lists that need a reference mirror the
	 * current input flag. Non-JSP correspondence and XML streams disable input.
	 */
	private String addCodeToAdjustInput() {

		String prevAllowInputVar = null;
		switch (mClassCode) {
		case HTML_PROPERTY:
			addCode("\tif(!tools.hasInputEnabled() && !tools.hasEditableEnabled()) {\n");
			addCode("\t\tpega.setModeInput(false);\n");
			addCode("\t}\n");
			break;
		case HTML_FIXEDLIST:
			if (!getDefinition().getString("pyNeedsReference").equals("false")) {
				prevAllowInputVar = getUniqueID("wasInputEnabled");
				addCode("final boolean ").append(prevAllowInputVar).append(" = tools.hasInputEnabled();\n");
				addCode("\tpega.setModeInput(tools.hasInputEnabled());\n");
			}
			break;
		case CORR_STANDARD:
		case CORR_FRAGMENT:
		case XML_STANDARD:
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

	/**
	 * Opens a private method for one circumstanced version and returns its unique name, built on
	 * executeStream; methodVersionFinish closes it. JSP sections also record in the runtime
	 * context tree that a circumstanced version is running.
	 */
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

	/**
	 * The primary assembler closes the try block from methodHeader and the execute() method, then
	 * adds the standard class members. A nested assembler only closes its current method with a
	 * brace.
	 */
	@Override
	public void methodFinish() {

		if (isPrimary()) {

			// Close the try block opened in methodHeader() and the execute() method.

			if (isJSP()) {
				// Only JSP streams catch here, and handleError receives every Throwable from the
				// body.
				addCode("\t} catch (Throwable ex) {\n");
				addCode("\t\thandleError(ex);\n");
			}
			addCode("\t} finally {\n");

			// Runs even on failure, so the stream is always finished; for JSP streams the page
			// context is also released and the request returned.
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

			// addStandardHeaders reads mContext.mUseLegacy, so a Context must exist even for a
			// stream that never needed one.
			if (mContext == null) {
				mContext = new Context();
			}

			addStandardHeaders();

			if (isJSP()) {

				// The required-page flags and initRequiredPages go to the support region. Example:
				// requirePage("pyWorkPage", "Work-Cover") yields a field mInline_pyWorkPage, plus
				// code that sets it true only when tools.findPage returns a page whose class name
				// is exactly Work-Cover.
				focusOnSupport();// move generated code to the method region
				if (mContext != null && mContext.mRequiredPages != null) {
					Iterator iterPageNames = mContext.mRequiredPages.keySet().iterator();
					while (iterPageNames.hasNext()) {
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
					// The value is fixed at assembly time from the UI assembly, and is false when
					// no support wrapper exists.
					addCode("private boolean hasNonTemplateComponent() {");
					boolean hasNonT = false;
					if (getAssemblySupport() != null) {
						hasNonT = getAssemblySupport().getUIAssembly().hasNonTemplateComponent();
					}
					addCode("\t return " + hasNonT + ";");
					addCode("}");
				}

				restoreFocus(); // move remaining code back

			}
			// Runs for the primary assembler only, after all content code exists, so tag handler
			// pools registered during streaming are taken into account.
			addCleanForReuseMethod();
			addCodeToInitTagHandlers();
			generateDispatchMapForGeneratedMethods();

		} else {

			addCode("}\n");
		}

		// While editing, these working keys are removed from the definition once assembly has
		// finished with them.
		if (isEditing()) {
			getDefinition().remove("pzInput");
			getDefinition().remove("pzQualifier");
			getDefinition().remove("pzItemList");
		}
	}


	/**
	 * Records a page the JSP stream needs, keyed by page name; a repeated name keeps the last
	 * class given. The name becomes part of a Java identifier in methodFinish, so it must be a
	 * valid identifier fragment.
	 */
	public void requirePage(String aPage, String aClass) {
		if (mContext == null) {
			mContext = new Context();
		}
		if (mContext.mRequiredPages == null) {
			mContext.mRequiredPages = new HashMap<String, String>();
		}
		mContext.mRequiredPages.put(aPage, aClass);
	}

	/**
	 * Adds standard import headers
	 */
	private void addStandardHeaders() {

		// Imports are chosen by the same tests that pick the fields in addInstanceVariables and
		// the assignments in addCleanForReuseMethod, so the runtime interfaces used there resolve.
		// Legacy streams are tested before JSP streams, matching addClassDeclaration.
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

		// The pool import is needed only when a tag handler registered a pool name while
		// streaming, so this must run after all content is generated.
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
			// Called by tag handlers while streaming. The set in the shared Context ignores
			// duplicate names.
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
		// Closes the method opened by methodVersionHeader.
		addCode("}\n");
	}


  @Override
  public void methodAbsent(String aMsgDescr)
  {
      // For JSP, a missing rule becomes a runtime throw of UnresolvedAssemblyError, wrapped in if
      // (true) so the statements after it stay reachable for the Java compiler. Directive streams
      // only get a comment.
      if (isJSP())
      {
          addCode("if (true) {\n");
          addCode("\tthrow new UnresolvedAssemblyError(\"").append(StringUtils.escapeIntoJavaString(aMsgDescr)).append("\");\n");
          addCode("}\n");
      }
      else
      {
          addCode("// Unavailable: ").append(aMsgDescr).append('\n');
      }

  }

  /**
   * Runs the pzAssemblePreprocess activity of the rule's class while generated code is redirected
   * to the support region, then records that activity as a dependency. A missing activity is noted
   * as used and skipped. Any other failure writes an error comment into pySourceStream, logs it,
   * and makes the generated code throw UnresolvedAssemblyError, so the assembly is invalidated at
   * runtime.
   */
  private void callPreprocessor()
  {
    IExecutable tools = findExecutable();

    // The thread's retrieved context takes precedence over the executable found through the caller
    // chain.
    IExecutable context = ((IPRThread)tools.getThread()).retrieveContext();

    if (tools != context)
      tools = context;

    if (tools == null) {
      throw new PRRuntimeException("Cannot find runtime context when calling preprocessor assembly activity for instance " + 
        getDefinition().getString("pzInsKey"), new Throwable());
    }
    // The page carries the support wrapper to the activity under pyFUAInstance, and its name is
    // passed as the pyGenJava parameter below.
    this.mAssemblyPageName = getGlobalUniqueID("GenJava");
    this.mAssemblyContext = tools.createPage("Code-Pega-GeneratedJava", this.mAssemblyPageName);
    this.mAssemblyContext.putObject("pyFUAInstance", this.mSupportWrapper);

    StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();

    StringMap preprocessorKeys = smFactory.acquire();

    preprocessorKeys.putString("pxObjClass", "Rule-Obj-Activity");
    preprocessorKeys.putString("pyClassName", getDefinition().getClassName());
    preprocessorKeys.putString("pyActivityName", "pzAssemblePreprocess");

    LibraryRuntime lr = LibraryRuntime.getInstance();

    // Descriptor for the rule's class, used when the activity is noted as used without tracker
    // data.
    PageDescriptor preProcStubPage = createPageDescriptor(null, getDefinition().getClassName(), false, false, false);

    DependencyTracker tracker = getManager().getDependencyTracker();

    Object focusMark = null;
    Boolean bcallthrowUnresolvedAssemblyError = Boolean.valueOf(false);
    try
    {
      // Marks the code buffer, so that restoreFocusToSyncMark in the finally block returns to
      // exactly this focus whatever the activity emitted.
      focusMark = ((CodeBufferImpl)this.mAssemblerBase.getCodeBuffer()).focusOnSupportAndMarkForSync();
      // Function-call tracking is paused again in the finally block, on success or failure.
      lr.startTrackingFunctionCallsForThisThread();
      ParameterPage params = new ParameterPage();
      params.putString("IsEditing", isEditing() ? "true" : "false");
      params.putString("pyGenJava", this.mAssemblyPageName);

      // The dependency tracker injects its data into the parameters before the activity runs.
      // Afterwards it reports the activity version that actually executed, which is then noted as
      // used.
      if (tracker != null)
        tracker.inject(params);
      tools.doActivity(preprocessorKeys, getDefinition(), params);
      if (tracker != null)
      {
        DependentRuleInfo dri = tracker.getExecutedSelfDependency();
        if (dri != null) {
          getManager().noteInstanceUsed(preprocessorKeys, dri, createPageDescriptor(null, getDefinition().getClassName(), true, false, false));
        }
      }
    }
    catch (RuleNotFoundException ex)
    {
      // A missing activity is not an error: the worst step status it caused is backed out and the
      // absence is noted as a dependency. The finally block still runs before this return.
      tools.getThread().getStepStatus().backoutWorst();
      noteInstanceUsed(preprocessorKeys, preProcStubPage);
      return;
    } catch (Exception e) {
      oStreamAssemblyLog.debug("Exception occurred, page json for sectionStreamAssembly: " + getDefinition().getJSON(false));
      ClipboardProperty sourceStream = getDefinition().getProperty(".pySourceStream");
      StringBuilder buf = new StringBuilder();
      StringBuilder msg = new StringBuilder();
      // Timestamp for the error comment, formatted as year-month-day
      // hour:minute:second,milliseconds.
      SimpleDateFormat logdateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
      Timestamp currenttimestamp = new Timestamp(System.currentTimeMillis());

      msg.append("Problem executing pzAssemblePreprocess for ").append(getDefinition().getString("pzInsKey"));
      buf.append("\n/* <b>Error!</b> Something is wrong in \"Rule\". Check Pega logs for more details.\n")
        .append("\n")
        .append("Rule: ")
        .append(getDefinition().getString("pzInsKey"))
        .append("\nException: ")
        .append(e.toString() + "\n")
        .append("Timestamp: " + logdateformat.format(currenttimestamp) + " */\n");

      // Replaces the stream source with the error comment, so the problem shows on the rule
      // itself.
      sourceStream.setValue(buf.toString());
      // pos marks the end of the message before the exception text. The property message gets the
      // exception text; the log message is then cut back to pos and gets the continue notice
      // instead.
      int pos = msg.length();
      msg.append("\n").append(e.toString());
      sourceStream.addMessage(msg.toString());
      bcallthrowUnresolvedAssemblyError = Boolean.valueOf(true);

      msg.setLength(pos);
      msg.append("\nWill attempt to continue assembly...");

      oLog.error(msg, e);
    } finally {
      ((CodeBufferImpl)this.mAssemblerBase.getCodeBuffer()).restoreFocusToSyncMark(focusMark);
      // Emitted after focus is restored, so the throwUnresolvedAssemblyError call lands where code
      // went before the activity ran.
      if (bcallthrowUnresolvedAssemblyError.booleanValue()) {
        addCode("\n/*");
        addCode("Exception in assembling the section code." + 
          "Trying to invalidate its assembly.*/\n");
        addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"");
        addCode("Exception in : " + getDefinition().getString("pzInsKey"));
        addCode("\",this);\n");
      }
      lr.pauseTrackingFunctionCallsForThisThread();

      // The temporary page is always removed, so mAssemblyContext is null again once this method
      // ends.
      this.mAssemblyContext.removeFromClipboard();
      this.mAssemblyContext = null;
    }

    // Without a tracker, the unqualified activity version is resolved directly, and its
    // identifying keys are added so the noted dependency names that exact version.
    if (tracker == null) {
      GeneratedJava genCode;
      FUASupport activity;
      try
      {
        genCode = tools.getImplementation(preprocessorKeys, Aspect.Action.name());
        activity = (FUASupport)genCode;
      } catch (FirstUseAssemblerException ex) {
        throw new PRRuntimeException(ex);
      }

      RuleTraceInfo activityInfo = activity.getTraceInfoForUnqualifiedVersion();

      // Resets the reusable in-use state of the resolved implementation right after its trace info
      // has been read.
      PREngineProvider.getGen().resetFUAReusableInUse((IPRThread)tools.getThread(), genCode);
      if (activityInfo == null)
      {
        throw new PRRuntimeException("Could not find an unqualified version of the preprocessor assembly activity when assembling instance " + 
          getDefinition().getString("pzInsKey"));
      }

      preprocessorKeys.putString("pzInsKey", activityInfo.getInsKey());
      String updateDateTime = activityInfo.getUpdateDateTime();
      // pxUpdateDateTime is added only when the trace info has one; ruleset name and version are
      // always added.
      if (updateDateTime != null) {
        preprocessorKeys.putString("pxUpdateDateTime", updateDateTime);
      }

      preprocessorKeys.putString("pyRuleSetVersion", activityInfo.getRuleSetVersion());
      preprocessorKeys.putString("pyRuleSet", activityInfo.getRuleSetName());

      noteInstanceUsed(preprocessorKeys, preProcStubPage);

      smFactory.release(preprocessorKeys);
    }
  }

  /**
   * Returns this assembler's executable if it has one. Otherwise it returns the first executable
   * set on a StreamBuilderAssembler further up the caller chain. When the chain reaches a caller
   * that is not a stream assembler, or runs out, the thread's retrieved context is returned.
   * Example: if this assembler and its stream caller have none but the caller's caller does, that
   * one is returned.
   */
  private IExecutable findExecutable()
  {
    if (this.mExecutable != null)
    {
      return this.mExecutable;
    }

    FirstUseAssembler assembler = this;
    do
    {
      assembler = assembler.getCaller();

      if ((assembler == null) || (!(assembler instanceof StreamBuilderAssembler)))
      {
        IPRThread thread = (IPRThread)ThreadContainer.get();

        return thread.retrieveContext();
      }
      StreamBuilderAssembler streamBuilder = (StreamBuilderAssembler)assembler;
      if (streamBuilder.mExecutable == null)
        continue;
      return streamBuilder.mExecutable;
    }

    while (true);
  }

  /**
   * Emits the section and templating prolog, and returns true when it opened a non-template
   * component, which templateBody_end must then close. JSP sections push themselves on the runtime
   * context tree with the stream hash, and return from the generated method when canProcessSection
   * refuses them. Rule-Obj-Corr streams force template status NO. The previous templating status
   * is captured once per execute(), because methodHeader resets it to the '\0' sentinel.
   */
  private boolean templateBody_init(String hasNonTemplateMethod)
  {
    String sectionName = getDefinition().getString("pyStreamName");
    if (isSectionOnly() && isJSP()) {
      this.nonTemplateUniqueHash = getAssemblySupport().getUIAssembly().getStreamUniqueID();
      // Same value as the static field written by methodHeader, since both come from
      // generateUniqueHash on the same definition.
      addCode("pxUniqueStreamHash = \"" + generateUniqueHash() + "\";\n");
      addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().pushSection(\"" + sectionName + "\",pxUniqueStreamHash);");
      // Calls the support method that templateBody_end writes after the body, so its answer
      // reflects components found while the body was assembled.
      addCode("pxIsNonTemplateStream = " + hasNonTemplateMethod + "();\n");
      addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue(com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree.PX_UNIQUE_STREAMHASH, pxUniqueStreamHash);\n");
      // The boolean arguments are fixed at assembly time. Non-auto sections and advanced-parameter
      // sections pass true as the second argument.
      addCode("if (!pzAuto.getUIComponentRuntime().getRuntimeContextTree().canProcessSection(pxIsNonTemplateStream, " + (isSectionNonAuto() || isAdvanceParameterSection()) + ", " + this.nonTemplateUniqueHash + "," + isAdvanceParameterSection() + ")) {\n");
      // The section pushed above is popped before the early return, so the tree stays balanced.
      addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();");
      addCode("\t return;\n");
      addCode("}\n");
      addCode("if(previousTemplatingStatus == '\\0'){\n");
      addCode("\tpreviousTemplatingStatus = pzAuto.getUIComponentRuntime().getTemplatingUIStatus();\n");
      addCode("}");
      addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue(com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree.PX_IS_NONTEMPLATE_STREAM, String.valueOf(pxIsNonTemplateStream));\n");
    }
    else if (isNonTemplateStream()) {
      addCode("if(previousTemplatingStatus == '\\0'){\n");
      addCode("\tpreviousTemplatingStatus = pzAuto.getUIComponentRuntime().getTemplatingUIStatus();\n");
      addCode("}");
      addCode("pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(com.lanritec.belvarex.priv.runtime.IUIComponentRuntime.TEMPLATE_STATUS_NO);\n");
    }
    boolean nonTemplateBegin = false;
    if (isSectionOnly() && isJSP()) {
      if (isSectionNonAuto()) {
        getAssemblySupport().getUIAssembly().emitNonTemplateMarker();
        addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(" + this.nonTemplateUniqueHash + ");\n");
        nonTemplateBegin = true;
      }
      // For sections listed in mForceTemplateComponent, template status is forced to YES at
      // runtime when the harness is templatized, unless the bRenderFlowActionAsNonTemplate
      // parameter is "true".
      if (isSectionTemplateEnable())
      {
        addCode("if (pzAuto.getUIComponentRuntime().isHarnessTemplatized() && !\"true\".equals(tools.getParamValue(\"bRenderFlowActionAsNonTemplate\"))) {\n");
        addCode("pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(com.lanritec.belvarex.priv.runtime.IUIComponentRuntime.TEMPLATE_STATUS_YES);\n");
        addCode("}\n");
      }
    }
    else if (isSectionOnly() && !isJSP()) {
      getAssemblySupport().getUIAssembly().emitNonTemplateMarker();
      this.nonTemplateUniqueHash = getAssemblySupport().getUIAssembly().getStreamUniqueID();
      addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(" + this.nonTemplateUniqueHash + ");\n");
      nonTemplateBegin = true;
    }
    return nonTemplateBegin;
  }

  /**
   * Mirror of templateBody_init, emitted after the body. It closes the non-template component if
   * one was opened, pops the section, and restores the saved templating status. It then writes the
   * hasNonTemplate support method, whose value is read from the UI assembly now that the body
   * exists.
   */
  private void templateBody_end(String hasNonTemplateMethod, boolean nonTemplateBegin)
  {
    if (nonTemplateBegin) {
      addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();\n");
    }
    if (isSectionOnly() && isJSP()) {
      addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();\n");
      addCode("pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(previousTemplatingStatus);\n");
    }
    else if (isNonTemplateStream()) {
      addCode("pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(previousTemplatingStatus);\n");
    }
    focusOnSupport();
    if (isSectionOnly() && isJSP()) {
      addCode("private boolean " + hasNonTemplateMethod + "() {");
      addCode("\t return " + getAssemblySupport().getUIAssembly().hasNonTemplateComponent() + ";");
      addCode("}");
    }
    restoreFocus();
  }

  /**
   * Generates the body of one rule version, and the order of steps matters. The support wrapper
   * must exist before the template prolog and the preprocessor use it. Context values are saved
   * before the try block and restored in its finally block in reverse order. The epilog, auditing
   * and template end follow inside that finally block. While editing, a step page is pushed first
   * and popped last.
   */
  @Override
  public void methodBody(int aCircumstanceCount)
  {
    String strObjectClass = getDefinition().getClassName();
    // Chosen by the rule's own class. Its UI assembly receives the same stream hash as the
    // generated pxUniqueStreamHash.
    this.mSupportWrapper = AssemblyStreamSupportFactory.getComponentAssembly(strObjectClass, this);
    this.mSupportWrapper.getUIAssembly().setStreamHash(generateUniqueHash());
    String hasNonTemplateMethodName = getUniqueID("hasNonTemplateMethod");
    boolean nonTemplateBegin = templateBody_init(hasNonTemplateMethodName);

    callPreprocessor();

    // Read only after the preprocess activity has run with access to the wrapper.
    this.mBypassJSPCompiler = (!this.mSupportWrapper.isJSPCompilerNeeded());

    if (isEditing())
    {
      PageDescriptor stepPage = getPageDescriptor(null, false);

      // Editing assembles against a step page of the primary page's class; it is popped as the
      // last step.
      pushStepPage(null, stepPage.getClassName(), false, false);
    }

    if (isEditing())
    {
      getDefinition().getProperty("pzHasModeLiteral").setValue(false);
    }

    // Any text still pending from earlier output must be written out before the comment and setup
    // code below.
    flushStream();

    addCode("/*\n");
    addCode(" * Begin ").append(getDefinition().getString("pzInsKey")).append("\n");
    addCode(" * Set up context.\n");
    addCode(" */\n");

    String currentKey = getDefinition().getString("pzInsKey");
    String prevHandleVar = getUniqueID("prevRuleKey");

    // pz_CurrentRuleKey is saved in a final local and restored in the finally block, so nested
    // streams report their own key and the outer key comes back afterwards.
    addCode("final String ").append(prevHandleVar).append(" = pz_CurrentRuleKey;\n");

    addCode("pz_CurrentRuleKey = \"").append(currentKey).append("\";");

    String prevClassVar = getUniqueID("prevClass");

    if (isJSP()) {
      addCode("final String ").append(prevClassVar).append(" = mStreamResponse.getJspBaseClass();\n");
      addCode("mStreamResponse.setJspBaseClass(\"").append(getEffectiveDefiningClass().getName()).append("\");\n");
    }

    String lightweightPropertyMapVar = null;
    String prevPropDefsVar = null;

    // The lightweight property map is a static field that dumpLightweightPropertyInfo declares
    // later, in the support region. Java allows the method body to reference it whatever the order
    // of declarations.
    if (isJSP()) {
      lightweightPropertyMapVar = getUniqueID("oPropDefinitions");
      prevPropDefsVar = getUniqueID("prevPropDefs");
      addCode("final Map ").append(prevPropDefsVar).append(" = mStreamResponse.getPropertyDefinitions();\n");
      addCode("mStreamResponse.setPropertyDefinitions(").append(lightweightPropertyMapVar).append(");\n");

    }

    String streamPropertyMapVar = null;

    streamPropertyMapVar = getUniqueID("oStreamProperties");

    // mParentStreamProperties captures the including stream's properties before they are replaced.
    // This happens once per builder instance, since the generated cleanForReuse resets the field
    // to null. addHTMLShowMeCode reads pyMethodStatus from it.
    addCode("if (mParentStreamProperties == null) {\n");
    addCode("mParentStreamProperties = pega.getStreamProperties();\n");
    addCode("\tif (mParentStreamProperties == null) {\n");
    addCode("\t\tmParentStreamProperties = Collections.EMPTY_MAP;\n");
    addCode("\t}\n");
    addCode("}\n");

    // The stream properties map is another static field, written later by dumpStreamPropertyInfo.
    addCode("pega.setStreamProperties(").append(streamPropertyMapVar).append(");\n");

    String wasShowMeInsertVar = null;
    String wasShowMePropertyVar = null;
    String wasShowMeDeclarativeVar = null;

    // Codes 6, 4 and 5 are XML_STANDARD, CORR_STANDARD and CORR_FRAGMENT. Show-me output is
    // switched off for them, and the three previous flags are restored in the finally block.
    if ((this.mClassCode == 6) || (this.mClassCode == 4) || (this.mClassCode == 5))
    {
      wasShowMeInsertVar = getUniqueID("wasShowMeInsertEnabled");
      wasShowMePropertyVar = getUniqueID("wasShowMePropertyEnabled");
      wasShowMeDeclarativeVar = getUniqueID("wasShowMeDeclarativeEnabled");

      addCode("/* Disable show-me because we are including a Rule-Obj-XML. */\n");
      addCode("final boolean ").append(wasShowMeInsertVar).append(" = pega.enableShowMeInsert(false);\n");
      addCode("final boolean ").append(wasShowMePropertyVar).append(" = pega.enableShowMeProperty(false);\n");
      addCode("final boolean ").append(wasShowMeDeclarativeVar).append(" = pega.enableShowMeDeclarative(false);\n");
    }

    // Emitted before the try block, so the saved input flag is in scope in the finally block.
    String prevAllowInputVar = addCodeToAdjustInput();

    addCode("try {\n");

    // The content runs only when streamProlog, given this rule's trace info ID, returns true.
    addCode("\tif(((com.lanritec.belvarex.priv.runtime.PegaStreamAPI)pega).streamProlog(").append(getManager().getTraceInfoIDForKey(getDefinition().getString("pzInsKey"))).append(")) {\n");

    // The content also runs only when pzDispatchToInvokedMethod returns false.
    addCode("if (!pzDispatchToInvokedMethod()) {\n");

    // Runs the pages-and-classes check and copy for pyPageTable on the definition before any
    // content is generated.
    FUAHelperImpl.getInstance().checkAndCopyPagesAndClasses(getDefinition(), "pyPageTable");

    if (isHTMLControl())
    {
      generateControl();
    }
    else
    {
      generateMethodForJsp(isJSP());
    }

    // Closes the dispatch if and the prolog if.
    addCode("}\n");
    addCode("}\n");

    if (isJSP()) {
      addCode("} catch (Throwable thr) {\n");
      // JSP sections abort the current component before the failure is logged and rethrown with
      // the section message.
      if (isSectionOnly() && isJSP()) {
        addCode("\tpzSection.abortComponent();\n");
      }
      addCode("\toLog.error(pzAuto.getException().getSectionMsg() , thr);\n");
      addCode("\tthrow new PRRuntimeException(pzAuto.getException().getSectionMsg()+\" : \" + thr.getMessage(), thr);\n");
    }

    addCode("} finally { \n");

    // The finally block restores saved state: the input flag, the show-me flags, and for JSP the
    // property definitions and base class, then the current rule key.
    if (prevAllowInputVar != null)
    {
      addCode("tools.setInput(").append(prevAllowInputVar).append(");\n");
    }

    if (wasShowMeInsertVar != null)
    {
      addCode("pega.enableShowMeInsert(").append(wasShowMeInsertVar).append(");\n");
      addCode("pega.enableShowMeProperty(").append(wasShowMePropertyVar).append(");\n");
      addCode("pega.enableShowMeDeclarative(").append(wasShowMeDeclarativeVar).append(");\n");
    }

    if (isJSP()) {
      // Declares the static map named at the top of this body.
      dumpLightweightPropertyInfo(lightweightPropertyMapVar);

      addCode("\tmStreamResponse.setPropertyDefinitions(").append(prevPropDefsVar).append(");\n");

    }

    dumpStreamPropertyInfo(streamPropertyMapVar);

    if (isJSP()) {
      addCode("\tmStreamResponse.setJspBaseClass(").append(prevClassVar).append(");\n");
    }
    addCode("\tpz_CurrentRuleKey = ").append(prevHandleVar).append(";\n");

    // Flushes any text emitted since the finally block opened, before the epilog call.
    flushStream();

    // The second epilog argument is true for nested streams and false for the primary one.
    addCode("\t((com.lanritec.belvarex.priv.runtime.PegaStreamAPI)pega).streamEpilog(").append(getManager().getTraceInfoIDForKey(getDefinition().getString("pzInsKey"))).append(",").append(isPrimary() ? "false" : "true").append(");\n");

    // Auditing code is generated only when assembling at runtime.
    if (isRuntime()) {
      generateDataAccessAuditing();
    }

    // The template end is emitted inside the finally block, so section pops and status restores
    // also happen when the content throws.
    templateBody_end(hasNonTemplateMethodName, nonTemplateBegin);

    addCode("}\n");

    addCode("/* end ").append(getDefinition().getString("pzInsKey")).append(" */\n");

    // Pairs with the pushStepPage done at the start while editing.
    if (isEditing())
      popStepPage();
  }

  /**
   * True only for stream names in mForceTemplateComponent, matched exactly against pyStreamName.
   */
  private boolean isSectionTemplateEnable()
  {
    String sectionName = getDefinition().getString("pyStreamName");
    if (mForceTemplateComponent.contains(sectionName)) {
      return true;
    }
    return false;
  }

  /**
   * True when the effective class is Rule-Obj-Corr or has it among its ancestors.
   */
  private boolean isNonTemplateStream()
  {
    return ("Rule-Obj-Corr".equals(getEffectiveDefiningClass().getName())) || 
      (PREngineProvider.getData().getClass(getEffectiveDefiningClass().getName()).getAllAncestorClasses().contains("Rule-Obj-Corr"));
  }

  /**
   * Passes the source, the rule's creation version, its applies-to class and a class.stream name
   * to the injection handler. Rule-Obj-JSP rules also pass their rule type.
   */
  private void checkForJavaCodeInjection(String javaSource)
  {
    String createdRuleSetVersion = getDefinition().getString("pxCreatedInPRPCVersion");
    String appliesToClass = getDefinition().getString("pyClassName");
    String ruleName = getDefinition().getString("pxObjClass") + "." + getDefinition().getString("pyStreamName");
    String ruleType = getDefinition().getString("pxObjClass");

    if ("Rule-Obj-JSP".equals(ruleType))
      PREngineProvider.getSession().getJavaInjectionHandler().checkForJavaCodeInjection(javaSource, createdRuleSetVersion, appliesToClass, ruleName, ruleType);
    else
      PREngineProvider.getSession().getJavaInjectionHandler().checkForJavaCodeInjection(javaSource, createdRuleSetVersion, appliesToClass, ruleName);
  }

   /**
    * Generates the Java code for the stream content.
    */
   private void generateJSP()
   {
      // The source is kept in mSource because parsed items and JSP compilation read it by offsets.
      ClipboardProperty sourceStream = getDefinition().getProperty(".pySourceStream");
      mSource = sourceStream.getStringValue();
      if (isSectionNonAuto()) {
         // Section can be 'non-auto' i.e. they don't have auto-generated HTML or Javascript aspects.
         // For such sections we do a basic sanity check on their contents prior to compiling in order to 
         // prevent a public method from executing arbitrary Java code.
         
         checkForJavaCodeInjection( mSource );
      }
      // An empty or missing source generates no code and no show-me output.
      if (mSource != null && mSource.length() > 0)
      {
         if (mContext == null)
            mContext = new Context();
         
         boolean bypassJSP = mBypassJSPCompiler;
         // With the sanity switch on, any of the markers <%, <pega: or <p: cancels the bypass, so
         // JSP tags are compiled. Without the switch the bypass stands as set.
         if (bypassJSP && bSanityCheckJSPCompilerBypass) {
            // This path is used to short circuit JSP compiler for UI content. If the content has anything resembling
            // JSP tags, then the JSP compiler would be invoked ensuring that JSP tags are processed properly.
            
            if (mSource.indexOf("<%") >= 0) {
               // Found a <% JSP tag, so force JSP compiler processing.
               
               bypassJSP = false;
            } else if (mSource.indexOf("<pega:") >= 0) {
               // Found a <pega: JSP tag, so force JSP compiler processing.
               
               bypassJSP = false;
            }
            else if (mSource.indexOf("<p:") >= 0) {
               // Found a <p: JSP tag, so force JSP compiler processing.
               
               bypassJSP = false;
            }
            if (!bypassJSP) {
               // If we are forcing JSP compiler to be active during run time then log a message.
               
               // If we are assembling the streams then we don't need to do it.
               
               if (isRuntime())
                  oLog.warnForced("Forcing JSP compilation because JSP tags were detected in stream "+getDefinition().getString("pzInsKey"));
            }
         }
         
         // With the bypass, the source is added verbatim as Java code.
         if (bypassJSP)
            addCode(mSource);
         else
         {
            // HTML parsing applies to class codes 0, 1, 2, 3, 8 and 9, which are HTML_STANDARD
            // through HTML_FIXEDLIST plus HTML_HARNESS and FLOW_ACTION.
            boolean isHTML;
            // class codes whose streams are parsed as HTML
            switch (mClassCode) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 8:
               case 9:
                  isHTML = true;
                  break;
               default:
                  isHTML = false;
                  break;
            }
            // The compaction default differs by stream: a non-JSP XML stream compacts unless
            // pyCompact is "false", and every other stream compacts only when it is "true".
            // Example: an empty pyCompact compacts an XML stream but not an HTML one.
            if (!isJSP() && mClassCode == 6) 
               mOmitExtraSpace = !"false".equals(getDefinition().getString("pyCompact")); 
            else
               mOmitExtraSpace = "true".equals(getDefinition().getString("pyCompact"));
            
            if (isJSP())
            {
               // JSP sources are compiled by JSPCompilerShell, which calls back into this
               // assembler. A JSPException becomes a message on pySourceStream and a generated
               // runtime throw.
               try {
                  // get tokens from parse
                  JSPCompilerShell compilerShell = new JSPCompilerShell(this);
                  compilerShell.execute();
               }
               catch(JSPException aErr)
               {
                  sourceStream.addMessage(aErr.getMessage());
                  addCode("if (true) {\n");
                  addCode("\tthrow new UnresolvedAssemblyError(\"").append(StringUtils.escapeIntoJavaString(aErr.getMessage())).append("\");\n");
                  addCode("}\n");
               }
            }
            else
            {
               Stream parser = null;
               if (!isJSP()) {
                  // Directive sources are parsed into items. Diagnostics reach the rule only while
                  // editing, each as a tab-separated row, column and message entry.
                  parser = new Stream(mSource,isHTML);
                  // get diagnostics from parser
                  if (isEditing() && parser.getDiagnostics().length > 0)
                  {
                     StringBuilder msgDescr;
                     Stream.Diagnostic[] diagnostics = parser.getDiagnostics();
                     for (int idx=0; idx < diagnostics.length; idx++)
                     {
                        msgDescr = new StringBuilder("StreamBuilderAssembler-msg\t");
                        msgDescr.append(diagnostics[idx].mRow).append('\t').append(diagnostics[idx].mCol);
                        msgDescr.append('\t').append(diagnostics[idx].mMsgDescr);
                        sourceStream.addMessage(msgDescr.toString());
                     }
                  }
               }
               // Fixed-list streams (code 3) go through writeFixedListCode, which may repeat the
               // items per list row; others stream them once.
               if (!isJSP())
               {
                  // write code from parse; class code 3 streams over a fixed list
                  if (mClassCode != 3)
                     streamItems(parser.getParsed().iterator());
                  else
                     writeFixedListCode(parser);
               }
            }
         }
         // Writes out the literal text that ended the source.
         flushStream();

         // Show-me code is added only for non-JSP runtime assembly.
         if (!isJSP() && isRuntime())
            addHTMLShowMeCode();
      }
   }

   /**
    * Generates the Java code for a JSP fragment, wrapped in a try block.
    */
   public void generateJSPFragment(String aSource, StringBuffer aErrors)
   {
      // Compiles a JSP snippet with the same shell as a full stream, inside a generated try that
      // turns any Throwable into a RuntimeException. mSource is swapped for the snippet and
      // restored in the finally block. Compile errors go to aErrors when it is given, and to the
      // log. The closing catch is always emitted, so the generated braces stay balanced.
      if (aSource != null && aSource.length() > 0)
      {
         if (mContext == null)
            mContext = new Context();
         
         // Fragments compact only when pyCompact is "true".
         mOmitExtraSpace = "true".equals(getDefinition().getString("pyCompact"));
         String originalSource = mSource;
         try {
            mSource = aSource;
            addCode("try {\n");
            
            // get tokens from parse
            JSPCompilerShell compilerShell = new JSPCompilerShell(this);
            compilerShell.execute();
         }
         catch(JSPException aErr){
            if (aErrors != null) {
               aErrors.append(aErr.getMessage()); 
            }
            oLog.error( "Problem processing JSP snippet [" + aSource +"] for " + getDefinition().getString("pzInsKey"), aErr);
         } finally {
            mSource = originalSource;
            addCode("} catch(Throwable t) {\nthrow new RuntimeException(\"Problem in JSP fragment\", t);\n}\n");
         }
         
         // write code from parse
         flushStream();
      }
   }

   // include HTML generation code
   private void generateControl()
   {
      // The generated code takes this branch when input mode is off, or the active property cannot
      // be modified or is special, and formats the value through the control library. The else
      // branch streams the Default HTML property instead.
      addCode("if (!tools.useModeInput() || !tools.getActive().isModifiable() || tools.getActive().isSpecial()) {\n");
      
      // Format settings come from the second pyModes entry. Missing pyAutoPrepend and pyAutoAppend
      // values are set to empty strings before the library reads them.
      ClipboardPage modePage = getDefinition().getPage(".pyModes(2)");
      
      if (modePage.getStringIfPresent("pyAutoPrepend") == null) {
         modePage.putString("pyAutoPrepend", "");
      }
      
      if (modePage.getStringIfPresent("pyAutoAppend") == null) {
         modePage.putString("pyAutoAppend", "");
      }
      
      try {
         // The library is extracted if needed and loaded through the assembled-class loader of the
         // current executable; pzGenerateFormat is then called reflectively as a static method.
         LibraryMetadataCache libHlpr = LibraryMetadataCache.getInstance();
         libHlpr.extractLibraryIfNeeded(getThread(), "com.belvarex.generated.pega_uiengine_pzcontrol");
         
         Class controlLibrary = FUAInstance.getAssembledClassLoader(findExecutable()).loadClass("com.belvarex.generated.pega_uiengine_pzcontrol");
         Method generateFormatMethod = controlLibrary.getMethod("pzGenerateFormat", String.class, ClipboardPage.class, StringBuffer.class, boolean.class );
      
         // The library function is noted as used by this assembly.
         noteControlFormatLibraryAsDependency();
         
         StringBuffer code = new StringBuffer();
         // The library writes a stream expression into code. Example: output <%= fmt(x) %> is cut
         // to the text between <%= and the last %>, here " fmt(x) ", which becomes the argument of
         // tools.appendString.
         generateFormatMethod.invoke(null, "tools.getActiveValue()", modePage, code, Boolean.TRUE);
         
         // we want to remove the leading <%= which we asked it to produce but in this case we want to produce code not a stream
         code.delete(0, code.indexOf("<%=") + 3);            
         // we want to remove the trailing %> which we asked it to produce but in this case we want to produce code not a stream
         code.delete(code.lastIndexOf("%>"), code.length());
         
         addCode("tools.appendString(").append(code.toString()).append(");\n");
         
      }
      catch( ClassNotFoundException ex )
      {
         // Reflection failures stop assembly with a runtime exception; a failure inside
         // pzGenerateFormat itself is reported with its own message.
         throw new PRRuntimeException("Cannot access Control assembly library", ex);
      }
      catch( NoSuchMethodException ex )
      {
         throw new PRRuntimeException("Cannot access Control assembly library", ex);
      }
      catch( IllegalAccessException ex )
      {
         throw new PRRuntimeException("Cannot access Control assembly library", ex);
      }
      catch( InvocationTargetException  ex )
      {
         throw new PRRuntimeException("Exception while executing Pega-UIEngine.pzGenerateFormat method.", ex);
      }
      
      addCode("} else {"); 
      
      addCode("// non auto-generated streams cannot use auto-generated properties for input; defer to Default\n");
      
      // These imports back the pooled StringMap used by the fallback code.
      addImport("com.lanritec.belvarex.pub.util.StringMap");
      addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
      addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
      
      // stream the Default HTML-Property instead
      addCode("final StringMap keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
      addCode("keys.putString(\"").append("pxObjClass").append("\", \"").append("Rule-HTML-Property").append("\");\n");
      addCode("keys.putString(\"").append("pyStreamName").append("\", \"Default\");\n");
      // The pooled map is released right after the stream call.
      addCode("tools.appendStream(keys);");
      addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(keys);\n");
      addCode("}");
   }

   private void noteControlFormatLibraryAsDependency()
   {
        // Opens the Rule-Utility-Function for pzControl.pzGenerateFormat and notes it as used. A
        // database failure is only logged, and the pooled keys are released whether the open
        // succeeds or fails.
        StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
        StringMap libraryMethodKeys = smFactory.acquire();
        libraryMethodKeys.putString("pxObjClass", "Rule-Utility-Function");
        libraryMethodKeys.putString("pyLibraryName", "pzControl");
        libraryMethodKeys.putString("pyFunctionName", "pzGenerateFormat");
        
        try {
           ClipboardPage libMethod = findExecutable().getDatabase().open(libraryMethodKeys, false);

           noteInstanceUsed(libMethod);
        }
        catch (DatabaseException dbe) {
           oLog.error("Failed to open Rule-Utility-Method pzControl.pzGenerateFormat.  Will not note it as a dependency to " + getDefinition().getString("pzInsKey"));
        }
        
        smFactory.release(libraryMethodKeys);
   }

   // indicates if this HTML is "regular HTML" or a control
   private boolean isHTMLControl()
   {
      // Code 2 is HTML_PROPERTY; only such streams with pyAutoHTML set are generated as controls.
      return mClassCode == 2 && getDefinition().getBoolean(".pyAutoHTML");
   }

   // indicates if this section uses "advanced" dynamic parameters
   private boolean isAdvanceParameterSection()
   {
      // NOTE: Any stream that is a section and has a section param page set is
      //       designated as having dynamic parameters.
      String sectionParamPageClass = getDefinition().getString("pzSectionParamPageClass").trim();
      // Any non-blank pzSectionParamPageClass marks the section as using dynamic parameters.
      return !sectionParamPageClass.equals("");
   }

   // indicates if this stream has no auto-generated HTML
   private boolean isSectionNonAuto()
   {
      // The reverse of the pyAutoHTML test in isHTMLControl, without the class code condition.
      return !getDefinition().getBoolean(".pyAutoHTML");
   }

   /**
    * Codes 8 and 9 are HTML_HARNESS and FLOW_ACTION. Only those with pyAuditUse set get a call to
    * a support method. Outside research mode, that method runs the audit activity when the
    * optional audit when rule holds.
    */
   private void generateDataAccessAuditing()
   {
      // Only data access streams can be audited.
      if ((mClassCode == 8 || mClassCode == 9) && getDefinition().getBoolean("pyAuditUse"))
      {
         String auditMethod = getUniqueID("audit");
         addCode(auditMethod).append("();\n");

         focusOnSupport();
         addCode("/**\n");
         addCode(" * Calls audit activity for ").append(getDefinition().getString("pzInsKey")).append("\n");
         addCode(" */\n");
         addCode("private void ").append(auditMethod).append("() {\n");
         addCode("\tif (!pega.isResearchMode()) {\n");
         String auditWhenName = getDefinition().getString("pyAuditWhenName");
         // With no when name, when stays true and the activity always runs.
         addCode("\t\tboolean when = true;\n");
         if (auditWhenName.length() > 0)
         {
             StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
             StringMap keys = smFactory.acquire();
            
             try
             {
                keys.putString("pxObjClass", "Rule-Obj-When");
                keys.putString("pyClassName", getDefinition().getString("pyClassName"));
                keys.putString("pyBlockName", auditWhenName);

                // Candidate statistics decide inlining. The when rule is inlined only when
                // inlining is allowed, at least one candidate exists, all candidates are on a
                // single class, and When rules are not vtable-dispatched.
                RuleResolutionCandidates results = ((PegaDatabase) getDatabase()).openAllVersionsWithStats(keys);

                RuleResolutionStatistics stats = results.getStats();

                // If there were candidate when's that resolved on more than one class then we shouldn't inline.
                // If vtables are used for When then we don't inline either.
                boolean isInliningSafe = (!noInlining())
                                    && ((results.getCandidates().size() > 0) && stats.wereCandidatesDefinedOnSingleClass());
                isInliningSafe = isInliningSafe && !PREngineProvider.getGen().useVTableFor("When");

                if (isInliningSafe) {
                   // The buffer mark lets a failed inline attempt be discarded and replaced by a
                   // runtime invokeWhen call; acceptToMark then keeps whichever code remains.
                   getManager().getCodeBuffer().mark();
                   try {
                      // inline the when, if not possible use invokeWhen
                      
                      PageDescriptor pageDesc = mAssemblerBase.createPageDescriptor(null, getDefinition().getString("pyClassName"), false, false);
                      String evaluateMethodName = PREngineProvider.getExec().getFUAWhenUtil().inlineWhenBlock(this, getDefinition().getString("pyClassName"), pageDesc, getDefinition().getString("pyAuditWhenName"));
                      
                      addCode("\t\twhen = ").append(evaluateMethodName).append("();\n");
                   }
                   catch ( FirstUseAssemblerException e )  {
                      getManager().getCodeBuffer().rejectToMark();
                      getManager().getCodeBuffer().mark(); // need a new one
                      addCode("when = pega.invokeWhen(").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyAuditWhenName"))).append(", ").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyClassName"))).append(", ").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyClassName"))).append(");");
                   }
                   getManager().getCodeBuffer().acceptToMark();
                }
                else
                {
                   addCode("when = pega.invokeWhen(").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyAuditWhenName"))).append(", ").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyClassName"))).append(", ").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyClassName"))).append(");");
                }
             } catch (DatabaseException dbe) {
                // When the candidate lookup fails, the runtime invokeWhen call is used.
                oLog.error("Could not determine if when block "+auditWhenName+" can be inlined.");
                addCode("when = pega.invokeWhen(").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyAuditWhenName"))).append(", ").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyClassName"))).append(", ").append(StringUtils.quoteNullIsEmptyString(getDefinition().getString("pyClassName"))).append(");");
             } finally {
                smFactory.release(keys);
             }
         }
         addCode("\t\tif(when){\n");

         addImport("com.lanritec.belvarex.pub.util.StringMap");
         addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
         addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
         
         // The runtime code fills a parameter page with the rule class, applies-to class, purpose
         // and key, and then adds the user parameters.
         addCode("\t\t\tStringMap keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
         addCode("\t\t\tParameterPage paramPage = new ParameterPage();\n");
         addCode("\t\t\tparamPage.putString(\"pyRuleClass\", \"").append(getDefinition().getString("pxObjClass")).append("\");\n");
         addCode("\t\t\tparamPage.putString(\"pyRuleAppliesToClass\", \"").append(getDefinition().getString("pyClassName")).append("\");\n");
         addCode("\t\t\tparamPage.putString(\"pyRulePurpose\", \"").append(getDefinition().getString("pyStreamName")).append("\");\n");
         addCode("\t\t\tparamPage.putString(\"pyRuleKey\", \"").append(getDefinition().getString("pzInsKey")).append("\");\n");

         // add user parameters
         
         ClipboardPage paramPage = getDefinition().getPage("pyAuditActivityParams");
         Iterator iter = paramPage.values().iterator();
         while (iter.hasNext())
         {
            ClipboardProperty param = (ClipboardProperty) iter.next();
            String paramName = param.getName();

            // pyTempPlaceHolder is skipped. A blank value for one of the four standard names is
            // also skipped, so the value set above stays.
            if (paramName.equals("pyTempPlaceHolder")){
              continue;
            }
            String paramValue = param.getStringValue();
            if ((paramValue.length() == 0) && (
                    paramName.equals("pyRuleAppliesToClass") ||
                    paramName.equals("pyRuleClass") ||
                    paramName.equals("pyRulePurpose") ||
                    paramName.equals("pyRuleKey"))){

               continue;
            }

            addCode("\t\t\tparamPage.putString(\"").append(paramName).append("\", ");
            // A value that starts with param., ignoring case, and is longer than six characters
            // reads a runtime parameter. Example: param.CaseID becomes
            // tools.getParamValue("CaseID"). Anything else, including param. on its own, becomes a
            // quoted literal.
            if (StringUtils.toLowerCase(null, paramValue).startsWith("param.") && paramValue.length() > 6){
               addCode("tools.getParamValue(\"").append(StringUtils.escapeIntoJavaString(paramValue.substring(6))).append("\")");
            }
            else
               addCode("\"").append(StringUtils.escapeIntoJavaString(paramValue)).append("\"");

            addCode(");\n");
         }

         addCode("\t\t\tkeys.putString(\"pyActivityName\", \"").append(getDefinition().getString("pyAuditActivity")).append("\");\n");

         // Runs against the primary page and releases the pooled keys afterwards.
         addCode("\t\t\ttools.doActivity(keys, tools.getPrimaryPage(), paramPage);\n");
         addCode("\t\t\tThreadLocalStringMapFactoryImpl.getFactory().release(keys);\n");
         // Closes the when test, the research-mode test and the support method.
         addCode("\t\t} // if (!tools.isResearchMode())\n");
         addCode("\t}\n");
         addCode("}\n");                    
         restoreFocus();
      }
   }

   // write out the stream code with a fixed list as input
   private void writeFixedListCode(Stream aParser)
   {
      // While editing, the items are streamed once against a step page of the list class. During
      // runtime assembly the list is read now and the items are streamed once per row, with that
      // row as mListBase, so row values become literal output.
      if (isEditing())
      {
         String listClass = getDefinition().getString("pyListClass");
         try {
            // get list page
            pushStepPage(null, listClass, false, false);
            // get streaming to occur (one-per-item)
            streamItems(aParser.getParsed().iterator());
         }
         finally {
            popStepPage();
         }
      }
      else
      {
         // we are in run time
         String listClass = getDefinition().getString("pyListClass");

         // note Page-List at build time
         getManager().noteClassDependence(listClass);
         
         // build criteria condition page for list run
         ClipboardPage listPage = ((FUAManagerImpl)getManager()).mThread.createPage("Code-Pega-List", null);
         // Criteria page for the list query; pyMaxItems limits the number of rows.
         listPage.putString("pyObjClass", listClass);
         listPage.putString("pyMaxRecords", getDefinition().getString("pyMaxItems"));

         Iterator selections = getDefinition().getProperty(".pySelectionsList").iterator();
         ClipboardProperty conditions = listPage.getProperty("pyCondition");
         ClipboardPage select,oneCond;
         ClipboardProperty results;
         String prop,min,max;
         int count,idx;
         while (selections.hasNext())
         {
            select = ((ClipboardProperty)selections.next()).getPageValue();

            // Each selection that names a property adds conditions. Example: from 10 to 20 gives
            // >= 10 and <= 20, while equal from and to values give one = condition. Selections
            // without a property are ignored.
            prop = select.getString(".pySelectionProperty");
            if (prop != null && prop.length() != 0)
            {
               min = select.getString(".pySelectionFrom");
               max = select.getString(".pySelectionTo");
               
               oneCond = conditions.getPageValue(-1);
               oneCond.putString(".pyConditionFieldName", prop);
               oneCond.putString(".pyConditionValue1", min);
               
               if (min.equals(max)) 
                  oneCond.putString(".pyConditionOperation", "=");
               else 
               {
                  oneCond.putString(".pyConditionOperation", ">=");
                  // TODO: what if this is a string or a date?
                  oneCond = conditions.getPageValue(-1);
                  oneCond.putString(".pyConditionFieldName", prop);
                  oneCond.putString(".pyConditionOperation", "<=");
                  oneCond.putString(".pyConditionValue1", max);
               }
            }
         }
         // add class restriction if no criteria specified
         if (conditions.size() < 1)
         {
            // With no usable selections, the query is restricted to instances of the list class
            // itself.
            oneCond = conditions.getPageValue(-1);
            oneCond.putString(".pyConditionFieldName", "pxObjClass");
            oneCond.putString(".pyConditionOperation", "=");
            oneCond.putString(".pyConditionValue1", listClass);
         }

         // execute the list command, and then stream each instance
         try
         {
            // list returns the row count, and result rows are read with 1-based indexes.
            count = ((FUAManagerImpl)getManager()).mDatabase.list(listPage, true);
            results = listPage.getProperty(".pxResults");
            for (idx=1; idx<=count; idx++)
            {
               mContext.mListBase = results.getPageValue(idx);
               streamItems(aParser.getParsed().iterator());
            }
         }
         catch(DatabaseException aErr)
         {
            // A failed query is reported as an assembly error and streams nothing.
            reportError(null, "StreamBuilderAssembler-FixedListDBError\t"+aErr.getMessage());
         }
      }
   }

   /**
    * Dumps out the String stream-property name, stream-property value pair information collected till then.
    * Writes out the stream-property info as a static HashMap.
    * 
    * @param aStreamPropertyMapVar the variable name of the static HashMap that contains stream 
    *                              property information.  
    */
   private void dumpStreamPropertyInfo(String aStreamPropertyMapVar)
   {
      // add the common stream properties to the stream properties seen so far
      addCommonStreamProperties();
      
      // write the stream properties out as a static HashMap
      
      focusOnSupport();
      // Declares the static map named in methodBody in the support region and fills it in a static
      // initializer. Null values become empty strings, and values are escaped into Java string
      // literals.
      addCode("private static final Map ").append(aStreamPropertyMapVar).append(" = new HashMap();\n");
      addCode("static {\n");
      Iterator<String> iterStreamPropertiesKeys = mStreamProperties.keySet().iterator();
      String propertyName, propertyVal;
      while (iterStreamPropertiesKeys.hasNext()) {
         propertyName = iterStreamPropertiesKeys.next();
         propertyVal  = mStreamProperties.get(propertyName);
         if (propertyVal == null)
            propertyVal = "";

         addCode("\t").append(aStreamPropertyMapVar).append(".put(\"").append(propertyName).append("\", \"")
                      .append(StringUtils.escapeIntoJavaString(propertyVal)).append("\");\n");
      }
      addCode("}\n");
      restoreFocus();
   }

   /**
    * Adds the stream properties listed by ShowMeImpl.getStreamProperties() to the collection seen so far.
    */
   private void addCommonStreamProperties()
   {
      // Created lazily. The first column of each row names a definition property whose current
      // value is recorded.
      if (mStreamProperties == null)
         mStreamProperties = new HashMap<String, String>();

      String[][] allStreamProperties = ShowMeImpl.getStreamProperties();
      String     property; 
      for (int streamPropertyIdx = 0; streamPropertyIdx < allStreamProperties.length; streamPropertyIdx++) {
         property = allStreamProperties[streamPropertyIdx][0];  
         mStreamProperties.put(property, getDefinition().getString(property)); 
      }
   }

   /**
    * Adds the stream property, value to the collection seen so far
    * @param aProperty the stream property's name
    */
   public void addStreamProperty(String aProperty)
   {
      if (mStreamProperties == null)
         mStreamProperties = new HashMap<String, String>();

      // The value is read from the definition now; a later call for the same name replaces the
      // entry.
      mStreamProperties.put(aProperty, getDefinition().getString(aProperty));   
   }

   public void addLightweightPropertyDef(LiteweightPropertyDefinition aDef)
   {
      if (this.mLWPropertyInfo == null)
         this.mLWPropertyInfo = new HashMap<String, LiteweightPropertyDefinition>();
      
      StringBuilder sbRefTemp = StringBuilderFactory.acquire(128);
      
      sbRefTemp.append(aDef.getAppliesTo());
      
      // Keys are the applies-to class followed by the dot-prefixed property name. Example:
      // Data-Party with Name or with .Name both give Data-Party.Name. A later definition with the
      // same key replaces the earlier one.
      if (aDef.getPropertyName().charAt(0) != '.')
         sbRefTemp.append('.');
      
      sbRefTemp.append(aDef.getPropertyName());
      
      this.mLWPropertyInfo.put(StringBuilderFactory.exchangeForString(sbRefTemp), aDef);
   }

    /** Writes the lightweight property information in the code */
    private void dumpLightweightPropertyInfo( String aLightweightPropertyMapVar )
    {
        focusOnSupport();

        // With no definitions the static map is null, and methodBody passes that null to
        // setPropertyDefinitions.
        if(mLWPropertyInfo == null)
        {
            // A null map means no light weight properties available
            addCode( "private static final Map ").append(aLightweightPropertyMapVar).append(" = null;\n");
        }
        else
        {
            // Populate the map of light weight properties in individual calls to put

            addCode( "private static final Map ").append(aLightweightPropertyMapVar).append(" = new HashMap();\n");
            addCode( "static {\n" );

            Iterator<String> iterLWPropertiesKeys = this.mLWPropertyInfo.keySet().iterator();

            while (iterLWPropertiesKeys.hasNext())
            {
                String sLWPropInfoKey = iterLWPropertiesKeys.next();
                LiteweightPropertyDefinition lpdInfo = this.mLWPropertyInfo.get(sLWPropInfoKey);
                
                String sPropInfoAsCode = null;

                if( lpdInfo == null )
                {
                    sPropInfoAsCode = "null"; 
                }
                else
                {
                    String[] paramNames = lpdInfo.getRuleHTMLPropParamNames();
                    String[] paramValues = lpdInfo.getRuleHTMLPropParamValues();
                    
                    // Parameter arrays are emitted only when both exist, are non-empty and have
                    // equal lengths; otherwise the seven-argument constructor is used.
                    if( paramNames == null || paramValues == null || paramNames.length <= 0 || paramNames.length != paramValues.length ) {
                        StringBuilder sbPropInfoAsCode = StringBuilderFactory.acquire(512);     
                        
                        sbPropInfoAsCode.append("new LiteweightPropertyDefinition(")
                                     .append("\"").append(lpdInfo.getAppliesTo()).append("\", ")            
                                     .append("\"").append(lpdInfo.getPropertyName()).append("\", ")         
                                     .append("\"").append(lpdInfo.getEntryCode()).append("\", ")             
                                     .append(lpdInfo.getIsSpecial() ? Boolean.TRUE : Boolean.FALSE).append(", ")          
                                     .append(lpdInfo.getIsModifiable() ? Boolean.TRUE : Boolean.FALSE).append(", ")
                                     .append("\"").append(lpdInfo.getRuleHTMLProperty()).append("\", ")      
                                     .append(lpdInfo.getUseForLocalization() ? Boolean.TRUE : Boolean.FALSE)  
                                     .append( ")" );
                                                                                     
                        sPropInfoAsCode = StringBuilderFactory.exchangeForString( sbPropInfoAsCode );
                                                    
                    } else {
                        int nNumberOfParams = paramNames.length;
                        
                        StringBuilder sbParamNames = StringBuilderFactory.acquire(2*(50*nNumberOfParams));
                        StringBuilder sbParamValues = StringBuilderFactory.acquire(50*nNumberOfParams);
                        
                        // Names and values are joined with commas into string literals that are
                        // split at runtime. Example: names a, b and values x, y give the extra
                        // arguments ,"a,b".split(","),"x,y".split(",").
                        sbParamNames.append(",\"");
                        sbParamValues.append(",\"");
                        
                        int idx = 0;
                        
                        while(idx < nNumberOfParams) {
                            sbParamNames.append(paramNames[idx]);
                            sbParamValues.append( StringUtils.escapeIntoJavaString(paramValues[idx]) );
                            
                            if(++idx < nNumberOfParams) {
                                sbParamNames.append(",");
                                sbParamValues.append(",");
                            }
                        }
                        
                        sbParamNames.append("\".split(\",\")");
                        sbParamValues.append("\".split(\",\")");
                        
                        sbParamNames.append( StringBuilderFactory.exchangeForString( sbParamValues ) );
                        
                        StringBuilder sbPropInfoAsCode = StringBuilderFactory.acquire(512);     
                        
                        sbPropInfoAsCode.append("new LiteweightPropertyDefinition(")
                                     .append("\"").append(lpdInfo.getAppliesTo()).append("\", ")            
                                     .append("\"").append(lpdInfo.getPropertyName()).append("\", ")         
                                     .append("\"").append(lpdInfo.getEntryCode()).append("\", ")             
                                     .append(lpdInfo.getIsSpecial() ? Boolean.TRUE : Boolean.FALSE).append(", ")          
                                     .append(lpdInfo.getIsModifiable() ? Boolean.TRUE : Boolean.FALSE).append(", ")
                                     .append("\"").append(lpdInfo.getRuleHTMLProperty()).append("\", ")      
                                     .append(lpdInfo.getUseForLocalization() ? Boolean.TRUE : Boolean.FALSE)  
                                     .append(StringBuilderFactory.exchangeForString(sbParamNames))
                                     .append( ")" );
                                                                                     
                        sPropInfoAsCode = StringBuilderFactory.exchangeForString( sbPropInfoAsCode ); 
                    }
                }
                                            
                // A null definition is stored as null under its key.
                addCode( "\t").append(aLightweightPropertyMapVar).append( ".put(\"" ).append(sLWPropInfoKey).append( "\", " ).append(sPropInfoAsCode).append( ");\n" );
            }

            addCode( "}\n" );
        }
        restoreFocus();
    }

    /**
     * Adds the show-me code unless it is already being generated.
     */
    private void addHTMLShowMeCode() {
        // If we're in the show-me code don't do it recursively
        if (!mContext.mInShowInsert) {
            // The generated test skips property show-me output when the including stream's
            // pyMethodStatus is Internal.
            addCode("if (!\"Internal\".equals(mParentStreamProperties.get(\"pyMethodStatus\"))) {\n");

            addCode("\t/* Show-me property */\n");

            // Property and declarative show-me apply only to class code 2, HTML_PROPERTY.
            if (mClassCode == 2) {
                if (mContext.mShowProperty != null) {
                    // mInShowInsert is set while a cascade is inlined, so generation reached
                    // through the shared Context does not add show-me code again.
                    mContext.mInShowInsert = true;
                    mContext.mShowProperty.useDefinition(this);
                    mContext.mInShowInsert = false;
                }

                addCode("\t/* Show-me declarative */\n");

                if (mContext.mShowDeclarativeProperty != null) {
                    mContext.mInShowInsert = true;
                    mContext.mShowDeclarativeProperty.useDefinition(this);
                    mContext.mInShowInsert = false;
                }
            }
            addCode("}\n");

            // Show-me insert
            addCode("\t/* Show-me insert */\n");

            // Unlike the runtime check above, the insert show-me is decided at assembly time from
            // this rule's own pyMethodStatus.
            if (!"Internal".equals(getDefinition().getStringIfPresent("pyMethodStatus"))) {
                if (mContext.mShowMe != null) {
                    mContext.mInShowInsert = true;
                    mContext.mShowMe.useDefinition(this);
                    mContext.mInShowInsert = false;
                }
            } else {
                addCode("/* No show-me insert for internal rules. */\n");
            }
        }
    }

    /** Sets the class code and the stream qualifier keys. */
    private void setClassCodeInfo() {
        // Ensures a Context exists, computes mClassCode from the effective class, and copies any
        // pzQualifier into the class-specific key.
        if (mContext == null)
            mContext = new Context();

        mClassCode = getClassCode(getEffectiveDefiningClass());

        setStreamQualifierKey();
    }

    @Override
    public StringBuffer getCacheKey() {
        // The class code and qualifier keys must be set before the superclass builds the cache key
        // or class name from this assembler's keys.
        setClassCodeInfo();
        StringBuffer key = super.getCacheKey();
        return key;

    }

    @Override
    public StringBuffer getRootJavaClassName () {
        setClassCodeInfo();
        StringBuffer key = super.getRootJavaClassName();
        return key;
    }

    protected void setStreamQualifierKey() {
        // For correspondence (codes 4 and 5) the qualifier fills pyCorrType, and for XML (6) it
        // fills pyXMLType, in each case only when that key is still unset. Example: pzQualifier
        // Email on a Rule-Obj-Corr adds pyCorrType Email.
        String qual = getKeys().getString("pzQualifier");
        if (qual != null && qual.length() > 0) {
            switch (mClassCode) {
            case 4:
            case 5:
                if (getKeys().getString("pyCorrType") == null) {
                    getKeys().putString("pyCorrType", qual);
                }
                break;
            case 6:
                if (getKeys().getString("pyXMLType") == null) {
                    getKeys().putString("pyXMLType", qual);
                }
                break;
            }
        }
    }

    /**
     * Outputs the class header of the stream builder.
     *
     * @see com.lanritec.belvarex.generation.external.assembly.Assembler#addClassHeader(java.lang.StringBuffer)
     */
    @Override
    public void addClassHeader(StringBuffer aCode) {
        // Writes the class comment, declaration, static fields, instance fields, constructor and
        // static methods in source order, then isAllowedInWeb.
        addClassComment(aCode);

        // addClassDeclaration and addConstructor read mContext.mUseLegacy.
        if (mContext == null)
            mContext = new Context();

        addClassDeclaration(aCode);

        addStaticVariables(aCode);

        addInstanceVariables(aCode);

        addConstructor(aCode);

        addStaticMethods(aCode);

        /**
         *  We check here to see if RuleObjClassName is either listview or summaryview
         *  and if so, check to see if the pyIsWebEnabled is true/false
         */

        aCode.append("\t public boolean isAllowedInWeb() {\n");

        String objClass = getDefinition().getString("pxObjClass");

        // Only list views and summary views consult pyIsWebEnabled; every other rule class is
        // allowed in web.
        if (!"Rule-Obj-ListView".equals(objClass) && !"Rule-Obj-SummaryView".equals(objClass)) {
            aCode.append("\t\t return true");
        } else {
            String isWebEnabled = getDefinition().getString("pyIsWebEnabled");
            aCode.append("\t\t return ").append(StringUtils.interpretBoolean(isWebEnabled));
        }
        aCode.append(";\n\t}\n");
    }

    private void addClassComment(StringBuffer aCode) {
        aCode.append("/**\n");
        aCode.append(" * Builds ").append(isJSP() ? "JSP" : "directive").append(" stream ")
                .append(getDefinition0().getString("pxInsName")).append(".\n");
        aCode.append(" */\n");
    }

    private void addConstructor(StringBuffer aCode) {
        aCode.append("/**\n");
        aCode.append(" * Creates a stream builder.\n");
        aCode.append(" *\n");
        aCode.append(" * @param aContext the current executable\n");
        aCode.append(" */\n");
        // The class name comes from the manager's mJavaName, as in addClassDeclaration.
        aCode.append("\tpublic ")
                .append(((FUAManagerImpl) getManager()).mJavaName).append("(com.lanritec.belvarex.priv.PegaAPI aContext) {\n");
        if (mContext.mUseLegacy)
            aCode.append("\t\tsuper((com.lanritec.belvarex.priv.runtime.PegaStreamAPI)aContext);\n");
        // cleanForReuse sets tools and the runtime fields, so it must come before the
        // getControlUtilities call.
        aCode.append("\t\tcleanForReuse(aContext);\n");
        aCode.append("controlRuntimeUtilities = tools.getControlUtilities();\n");
        // Vtable builds fill the static assembly parameters during construction.
        if (shouldGenerateVtableAssembly())
        	aCode.append("\t\tinitAssemblyParameters(tools);\n");
        aCode.append("\t}\n");
    }

    /**
     * Add instance variable declarations.
     *
     * @param aCode the code buffer
     */
    private void addInstanceVariables(StringBuffer aCode) {
        addImport("java.util.Map");
        aCode.append("/** The current stream builder. */\n");
        // The harness and section runtime fields match the imports added by addStandardHeaders and
        // are assigned in cleanForReuse.
        if ("Rule-HTML-Harness".equals(getEffectiveDefiningClass().getName())) {
            aCode.append("\tIHarnessRuntime pzHarness;\n");
        }
        if ((isSection() && !isJSP()) || "Rule-HTML-Harness".equals(getEffectiveDefiningClass().getName())) {
            aCode.append("\tISectionRuntime pzSection;\n");
            aCode.append("\tILayoutRuntime pzLayout;\n");
            aCode.append("\tICellRuntime pzCell;\n");
            aCode.append("\tIControlRuntime pzControl;\n\n");
            aCode.append("\tIPackageRuntime pzPackageRuntime;\n\n");
        }
        aCode.append("\t/** Properties of the stream definition for the stream that included the current stream (or null if none). */\n");
        aCode.append("\tprivate Map mParentStreamProperties = null;\n\n");
        aCode.append("\t/** The handle of the current stream. */\n");
        aCode.append("\tprotected String pz_CurrentRuleKey;\n");
        aCode.append("private IControlRuntimeUtilities controlRuntimeUtilities = null;\n");
        aCode.append("\n");
    }

    private void addStaticVariables(StringBuffer aCode) {
        // The log category comes from getLogHelperKey.
        aCode.append("\tprivate static final LogHelper  oLog = new LogHelper(\"").append(getLogHelperKey())
                .append("\");\n");
        // Vtable statics: two maps filled while building, the parameters map built from them, the
        // rule's checksum, and the validity flag tested at the start of execute().
        if (shouldGenerateVtableAssembly()) {
            aCode.append(
                    "private static Map<String,String[]> oCellRuntimeParamsMap = new HashMap<String,String[]>();\n");
            aCode.append("private static Map<String, String> oControlPathsMap = new HashMap<String, String>();\n");
            aCode.append("private static Map<String, AssemblyParameters> oAssemblyParamsMap = null;\n");
            aCode.append("private static final int pzChecksum = " + getCheckSum() + ";\n");
            aCode.append("private static boolean pz_isValidAssembly= true;\n");
        }
    }

    private int getCheckSum() {
        // The definition's pzChecksum as an integer, written into the generated class.
        return getDefinition().getInteger("pzChecksum");
    }

    private void addStaticMethods(StringBuffer aCode) {
        // getAssemblyParametersMap returns a new HashMap holding the same entries, so changes to
        // it do not touch the static map. initAssemblyParameters builds the map only while it is
        // null or empty; once it is built non-empty, the two source maps are dropped. An
        // IllegalStateException marks the assembly invalid instead of failing.
        if (shouldGenerateVtableAssembly()) {
            aCode.append(
                    "public static Map<String, AssemblyParameters> getAssemblyParametersMap(StreamBuilderToolKit tools) {");
            aCode.append("\t\t\n initAssemblyParameters(tools);");
            aCode.append(
                    "\t\n Map<String, AssemblyParameters> clone = new HashMap<String, AssemblyParameters>();");
            aCode.append("\t\n clone.putAll(oAssemblyParamsMap);");
            aCode.append("\t\n return clone;");
            aCode.append("\n}\n");
            aCode.append(
                    "public static void initAssemblyParameters(StreamBuilderToolKit tools) { \n");
            aCode.append("\ttry {\n");
            aCode.append("\t\tif(oAssemblyParamsMap == null || oAssemblyParamsMap.isEmpty()){\n");
            aCode.append(
                    "\t\t\toAssemblyParamsMap = tools.getControlUtilities().getAssemblyParamsMap(oControlPathsMap, tools, oCellRuntimeParamsMap, pxUniqueStreamHash);\n");
            aCode.append("\t\tif(oAssemblyParamsMap != null && !oAssemblyParamsMap.isEmpty()){\n");
            aCode.append("\t\t\toControlPathsMap = null;\n");
            aCode.append("\t\t\toCellRuntimeParamsMap = null;\n");
            aCode.append("\t\t}\n");
            aCode.append("\t\t}\n");
            aCode.append("\t} catch(IllegalStateException e) {\n");
            aCode.append("\tpz_isValidAssembly = false;\n");
            aCode.append("\t}\n");
            aCode.append("\t}\n");
        }
    }

    /** Outputs the start of the class declaration. */
    private void addClassDeclaration(StringBuffer aCode) {
        // Base class: AbstractBuildStreamSupport for legacy streams, StreamBuilderSection for JSP
        // sections and flow actions, StreamBuilderBase for other JSP streams, and
        // AbstractStreamBuilderSupport otherwise.
        aCode.append("public class ").append(((FUAManagerImpl) getManager()).mJavaName);
        if (oLog.isDebugEnabled())
            oLog.debug("addClassHeader\t" + getEffectiveDefiningClass().getName() + "\t" + (isJSP() ? "isJSP" : "directives") + "\t" + (mContext.mUseLegacy ? "legacy" : "notLegacy") + "\t" + ((FUAManagerImpl) getManager()).mJavaName);
        if (mContext.mUseLegacy) {
            aCode.append(" extends AbstractBuildStreamSupport");
        } else if (isJSP()) {
            if (isSection()) {
                aCode.append(" extends StreamBuilderSection");
            } else {
                aCode.append(" extends StreamBuilderBase");                
            }
        } else {
            aCode.append(" extends AbstractStreamBuilderSupport");
        }

        aCode.append(" implements StreamBuilder, FUASupport, FUAReusable, WebAllowable {\n");
    }

    /**
     * Flow actions count as sections here; isSectionOnly excludes them.
     */
    boolean isSection() {
        return "Rule-HTML-Section".equals(getEffectiveDefiningClass().getName())
                || "Rule-Obj-FlowAction".equals(getEffectiveDefiningClass().getName());
    }

    boolean isSectionOnly() {
        return "Rule-HTML-Section".equals(getEffectiveDefiningClass().getName());
    }

    private boolean isHarness() {
        return "Rule-HTML-Harness".equals(getEffectiveDefiningClass().getName());
    }

    private void generateControlPaths(ClipboardProperty cp_sections, String oControlPathsInfoMapVar,
            String sectionInsKey) {

        if (cp_sections == null) {
            return;
        }

        Iterator sectionsIter = cp_sections.iterator();
        while (sectionsIter.hasNext()) {
            // here we handle sections
            ClipboardProperty cp_thisSection = (ClipboardProperty) sectionsIter.next();
            ClipboardPage pg_thisSection = cp_thisSection.getPageValue();
            ClipboardProperty cp_sectionBody = pg_thisSection.getProperty("pySectionBody");
            Iterator sectionBodyIter = cp_sectionBody.iterator();

            while (sectionBodyIter.hasNext()) {
                // here we handle section rows
                ClipboardProperty cp_thisSectionBody = (ClipboardProperty) sectionBodyIter.next();
                ClipboardPage pg_thisSectionBody = cp_thisSectionBody.getPageValue();
                String strBodyType = pg_thisSectionBody.getString("pyBodyType");
                if (!strBodyType.equals("DEFINE") && !strBodyType.equals("") && !strBodyType.equals("SIMPLELAYOUT")
                        && !strBodyType.equals("REPEATING") && !strBodyType.equals("FREEFORM")) {
                    // Only the body types above are processed
                    continue;
                }
                ClipboardProperty cp_pyTable = pg_thisSectionBody.getProperty("pyTable");
                ClipboardProperty cp_pyRows = cp_pyTable.getPageValue().getProperty("pyRows");

                Iterator iter_pyRows = cp_pyRows.iterator();

                while (iter_pyRows.hasNext()) {
                    // here we handle the rows of the layout table
                    ClipboardProperty cp_thisRow = (ClipboardProperty) iter_pyRows.next();
                    ClipboardPage pg_thisRow = cp_thisRow.getPageValue();
                    ClipboardProperty cp_pyCells = pg_thisRow.getProperty("pyCells");
                    Iterator iter_pyCells = cp_pyCells.iterator();

                    while (iter_pyCells.hasNext()) {
                        // here we handle each container cell, mapping its 'pyCellId' to its page path
                        ClipboardProperty cp_thisCell = (ClipboardProperty) iter_pyCells.next();
                        ClipboardPage pg_thisCell = cp_thisCell.getPageValue();

                        ClipboardProperty pySections = pg_thisCell
                                .getIfPresent("pySections");

                        if (!"FIELD".equals(pg_thisCell.getString("pyType"))) {
                            // Recursion to handle containers
                            generateControlPaths(pySections, oControlPathsInfoMapVar, sectionInsKey);
                            continue;

                        } else {
                            // Process the leaf controls
                            String cellPagePath = pg_thisCell.getReference();
                            String pyCellId = pg_thisCell.getString("pyCellId");

                            int dotndex = cellPagePath.indexOf(".");
                            cellPagePath = cellPagePath.substring(dotndex);

                            // Add the control path and the content to hashmap
                            addCode("\t").append(oControlPathsInfoMapVar).append(".put(\"")
                                    .append(pyCellId + "||" + sectionInsKey).append("\", \"")
                                    .append(StringUtils.escapeIntoJavaString(cellPagePath)).append("\");\n");
                        }
                    }// -- While Cells
                }// -- While Rows
            } // -- While SectionBody
        } // -- While Sections
    }

    private void addCleanForReuseMethod() {
        // JSP sections and flow actions get no generated cleanForReuse.
        if (isSection() && isJSP()) {
            return;
        }

        focusOnSupport();
        addImport("com.lanritec.belvarex.priv.util.JSPResponse");
        // The generated cleanForReuse rebinds the builder to a new context and resets per-use
        // fields. With a null context, pzAuto becomes null and the section chain is not read.
        addCode("public void cleanForReuse(PegaAPI aContext) {\n");
        if (mContext.mUseLegacy)
            addCode("\tsuper.cleanForReuse((com.lanritec.belvarex.priv.runtime.PegaStreamAPI)aContext);\n");

        addCode("\ttools = (StreamBuilderToolKit)aContext;\n");
        addCode("\tpega = (com.lanritec.belvarex.priv.runtime.PegaStreamAPI)aContext;\n");
        addCode("\tif( pega != null ) {\n\t\tpzAuto = pega.getAutoStreamRuntime();\n");
        if ("Rule-HTML-Harness".equals(getEffectiveDefiningClass().getName())) {
            addCode("\tpzHarness = pzAuto.getHarness();\n");
        }
        // The section chain is read through pzAuto, then section, layout, cell and control, in
        // that order.
        if (isSection() || "Rule-HTML-Harness".equals(getEffectiveDefiningClass().getName())) {
            addCode("\tpzSection = pzAuto.getSection();\n");
            addCode("\tpzLayout = pzSection.getLayout();\n");
            addCode("\tpzCell = pzLayout.getCell();\n");
            addCode("\tpzControl = pzCell.getControl();\n");
            addCode("\tpzPackageRuntime = pega.getPackageRuntime();\n");
        }

        addCode("\t}\n");
        addCode("\telse {\n\t\tpzAuto = null;\n");
        addCode("\t}\n");

        if (isJSP()) {
            addCode("\tmParentTag = null;\n");
            addCode("\tmStreamResponse = (JSPResponse) tools;\n");
            addCode("\tmHttpServlet = aContext == null ? null : (HttpServlet) aContext.getHttpServlet();\n");
            addCode("\trequest = aContext == null ? null : (HttpServletRequest)aContext.getHttpServletRequest();\n");
        }
        addCode("\tmParentStreamProperties = null;\n");
        addCode("\tpz_CurrentRuleKey = null;\n");
        // Missing-property tracking is keyed by the effective class name.
        addCode("\tif( pega != null ) pega.setTrackMissingProperties(\"").append(getEffectiveDefiningClass().getName())
                .append("\");\n");
        addCode("}\n");

        restoreFocus();
    }

    /**
     * Finds an index for the rule's class.
     *
     * @param aClassName the rule's class name
     *
     * @return the index, -1 for .Stream, or -2 for error
     */
    public static byte getClassCode(String aClassName) {
        // Matches the exact name, scanning from the last entry. Example: Rule-Obj-XML gives 6,
        // Rule-Stream logs a warning and gives -1, and any other name gives -2.
        int idx = sStreamClass.length;
        while (--idx >= 0) {
            if (aClassName.equals(sStreamClass[idx]))
                return (byte) idx;
        }

        if (aClassName.equals("Rule-Stream")) {
            oLog.warn("StreamBuilderAssembler-NewStreamClass\t" + aClassName);
            return -1;
        } else {
            return -2;
        }
    }

    /**
     * Finds an index for the rule's class.
     *
     * @param aClass the rule's class
     *
     * @return the index, -1 for .Stream, or -2 for error
     */
    byte getClassCode(EngineClassDefinition.I aClass) {
        // Null gives -2. Classes are matched by inheritance from the last entry down, so a class
        // that is an instance of several listed classes gets the highest matching index.
        if (aClass == null) {
            return -2;
        } else {
            int idx = sStreamClass.length;
            while (--idx >= 0) {
                if (aClass.isInstanceOf(sStreamClass[idx]))
                    return (byte) idx;
            }

            if (aClass.isInstanceOf("Rule-Stream")) {
                oLog.warn("StreamBuilderAssembler-NewStreamClass\t" + aClass.getName());
                return -1;
            } else {
                return -2;
            }
        }
    }

    /**
     * Issues a compilation error message.
     *
     * @param aLoc location of the error
     * @param aMsgDescr error message
     */
    void reportError(Stream.Locator aLoc, String aMsgDescr) {
        // At runtime the error is logged as java name, insKey, an optional line,column and the
        // message. Otherwise it becomes a message on .pySourceStream, tab-separated when a
        // location exists. The column is mPos minus mBase; for example, mPos 40 and mBase 30 give
        // column 10.
        if (isRuntime()) {
            StringBuilder log = new StringBuilder(((FUAManagerImpl) getManager()).mJavaName);
            log.append(' ').append(getDefinition().getString("pzInsKey"));
            if (aLoc != null) {
                log.append(' ').append(aLoc.mLine).append(',');
                log.append(aLoc.mPos - aLoc.mBase);
            }
            log.append(": ").append(aMsgDescr);

            oLog.error(log.toString());
        } else {
            if (aLoc != null) {
                StringBuilder msgDescr = new StringBuilder("StreamBuilderAssembler-msg\t");
                msgDescr.append(aLoc.mLine).append('\t').append(aLoc.mPos - aLoc.mBase).append('\t').append(aMsgDescr);

                getDefinition().addMessage(msgDescr.toString(), ".pySourceStream");
            } else {
                getDefinition().addMessage(aMsgDescr, ".pySourceStream");
            }
        }
    }

  /**
   * Appends source text to the literal buffer, compacting it when mOmitExtraSpace is set. The
   * first loop skips leading whitespace and writes the first visible character, preceded by one
   * space if spaces came before it; control characters count as spaces there only for JSP. The
   * second loop collapses each whitespace or control run to one space, and a trailing run leaves
   * one space. Example: "  a \n b  " becomes " a b ", text of only spaces becomes a single space,
   * and an empty range adds nothing.
   */
  public void addText(String aText, int aStart, int aFinish)
  {
    if (mContext == null)
      mContext = new Context();

    if (mOmitExtraSpace)
    {
      boolean  haveSpace = false;

      int pos;

      for (pos = aStart ; pos < aFinish ; pos++)
      {
        char  thisChar = aText.charAt(pos);

        if (Character.isISOControl(thisChar)) {
        	if (isJSP()) haveSpace = true;
        }
        else if (!Character.isSpaceChar(thisChar))
        {
          if (haveSpace)
          {
            mContext.mStream.append(' ');
            haveSpace = false;
          }

          mContext.mStream.append(thisChar);
          break;
        }
        else
          haveSpace = true;
      }

      boolean  haveControl = false;

      while ((++pos) < aFinish)
      {
        char  thisChar = aText.charAt(pos);

        if (Character.isISOControl(thisChar))
          haveControl = true;
        else if (Character.isSpaceChar(thisChar))
          haveSpace = true;
        else
        {
          if (haveSpace || haveControl)
          {
            mContext.mStream.append(' ');
            haveSpace = false;
            haveControl = false;
          }

          mContext.mStream.append(thisChar);
        }
      }

      if (haveSpace || haveControl)
        mContext.mStream.append(' ');
    }
    else
      mContext.mStream.append(aText.substring(aStart, aFinish));
  }

  void flushStream(String aStream)
  {
    if (mContext == null)
      mContext = new Context();

    // Appends the text after any pending text, then flushes both as one call.
    mContext.mStream.append(aStream);
    flushStream();
  }

  public void flushStream()
  {
    // Nothing is emitted when no text is pending.
    if (mContext == null || mContext.mStream.length() <= 0)
      return;

    try
    {
      // escapeSpecial rewrites the buffer in place before it is wrapped in a tools.appendString
      // call. When it throws Segments, each segment becomes its own tools.appendString call
      // instead.
      StringExprImpl.escapeSpecial(mContext.mStream);
      mContext.mStream.insert(0, "tools.appendString(\"").append("\");\n");
      addCode(mContext.mStream.toString());
      mContext.mStream.setLength(1);
      mContext.mStream.setLength(0);
    }
    catch (StringExprImpl.Segments aSegments)
    {
      StringBuilder  code = new StringBuilder("tools.appendString(\"");
      int  keep = code.length();

      while (aSegments.hasNext())
      {
        code.append(aSegments.nextSegment()).append("\");\n");
        addCode(code.toString());
        code.setLength(keep);
      }

      // The buffer is cleared on both paths.
      mContext.mStream.setLength(0);
    }
  }

  /**
   * Dispatches each parsed item by type to the handler that emits its literal text or code, and
   * handlers recurse back here for nested bodies. Literal-only items add to the pending buffer.
   * Items that emit statements flush first, so output order is kept.
   */
  void streamItems(Iterator aIter)
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Streaming items for stream " + getKeys());

    if (mContext == null)
      mContext = new Context();

    StringExpression  value;

    while (aIter.hasNext())
    {
      Stream.Item  item = (Stream.Item)aIter.next();

      if (oLog.isDebugEnabled())
        oLog.debug("Encountered item of type " + item.getType() + ":\t" + item.getSource(mSource));

      switch (item.mType)
      {
        // Type 1 is a class assertion.
        case 1:
          doAssert((Stream.Assert)item);
          continue;

        // A source comment becomes a Java comment.
        case 2:
          flushStream();
          addCode("/*");
          addCode(mSource.substring(((Stream.Comment)item).mFirst, ((Stream.Comment)item).mAfter));
          addCode("*/\n");
          continue;

        case 3:
          doForEach((Stream.ForEach)item);
          continue;

        case 4:
          doInclude((Stream.Include)item);
          continue;

        // An embedded Java block is copied verbatim inside braces and switches the class to the
        // legacy base.
        case 5:
          mContext.mUseLegacy = true;
          flushStream();
          addCode("{");
          addCode(mSource.substring(((Stream.Java)item).mFirst, ((Stream.Java)item).mAfter));
          addCode("}\n");
          continue;

        // Literal items are copied without whitespace compaction, unlike plain text (type 0),
        // which goes through addText.
        case 6:
          mContext.mStream.append(mSource.substring(((Stream.Literal)item).mFirst, ((Stream.Literal)item).mAfter));
          continue;

        case 7:
          doLookup((Stream.Lookup)item, null);
          continue;

        case 8:
          doReference((Stream.Reference)item);
          continue;

        // A save item stores a named value at runtime through tools.putSaveValue.
        case 9:
          flushStream();
          addCode("tools.putSaveValue(");
          getParameter(((Stream.Save)item).mName).addExpression(true, false);
          addCode(", ");
          getParameter(((Stream.Save)item).mValue).addExpression(true, false);
          addCode(");\n");
          continue;

        case 10:
          doURL((Stream.URL)item);
          continue;

        case 11:
          doWhen((Stream.When)item);
          continue;

        case 12:
          doWith((Stream.With)item);
          continue;

        // Value-like items are handled by whether they are literal: a literal is formatted into
        // the buffer now, otherwise tools.appendFormatted is emitted.
        case 13:
        case 14:
        case 15:
          value = getParameter(item);

          // Format code 1 is the one doReference maps to FMT_NORMAL, so both branches format
          // alike.
          if (value.isLiteral())
  			PREngineProvider.getSession().StreamBuilderTools_formatInto(mContext.mStream, value.toString(), (byte) 1);
          else
          {
            flushStream();
            addCode("tools.appendFormatted(");
            value.addExpression(true, false);
            addCode(", StreamBuilder.FMT_NORMAL);\n");
          }

          continue;

        // A hint only sets mHintIncluded, which is true when its value is 1.
        case 16:
          mContext.mHintIncluded = (((Stream.Hint)item).mHint == 1);

          continue;

        case -2:
          doHTMLInsert((Stream.HTMLInsert)item);

          continue;

        case 0:
          addText(mSource, item.mPos, item.mFinish);
          continue;

        // Any other item type is copied verbatim into the buffer.
        default:
          mContext.mStream.append(mSource.substring(item.mPos, item.mFinish));
          continue;
      }
    }
  }

  /**
   * Handles a class assertion chain against the step page. With no step page nothing is generated.
   * The step page class is narrowed per clause and restored in the finally block.
   */
  void doAssert(Stream.Assert aItem)
  {
    String  origClassName;
    boolean origIsExact;

    PageDescriptor step = getStepPage();
    if (step == null) return;

    origClassName = step.getClassName();
    origIsExact = step.isExactClass();

    ClassDefinition      defOrigClass = PREngineProvider.getData().getClass(origClassName);

    try
    {
      StringExpression  parm;
      String             assertClass;
      boolean            first = true;

      Iterator iterClauses = aItem.mClauses.iterator();

      while (iterClauses.hasNext())
      {
        Iterator  iterBlock = ((List)iterClauses.next()).iterator();
        // The first element of each clause is its spec, and the rest are the items to stream.
        Stream.ValueParm assertSpec = (Stream.ValueParm)iterBlock.next();

        // A null spec is the default clause. It is streamed unconditionally if no runtime test was
        // opened, and otherwise as the final else.
        if (assertSpec == null)		// Default case
        {
          if (first)
          {
            streamItems(iterBlock);
            return;
          }

          flushStream();
          addCode("} else {\n");
          streamItems(iterBlock);
          flushStream();
          addCode("}\n");
          return;
        }

        switch (assertSpec.mOption)
        {
          case 11:
            parm = getParameter(assertSpec.mParam);

            // Only literal class names are handled; a clause with an expression is skipped.
            if (parm.isExpression())	// Can't assert against an expression
            {
               break;
            }
            else
            {
              assertClass = parm.toString();

              // With an exact step page class, the match is decided now: a matching clause streams
              // unconditionally and ends the chain, and a non-matching one is dropped.
              if (origIsExact)
              {
                if (assertClass.equals(origClassName))
                {
                  streamItems(iterBlock);
                  return;
                }
              }
              else
              {
                // With an inexact class, some clauses become a runtime if or else if on the step
                // page class, with their items assembled while the step page is narrowed. This
                // applies to a clause naming a descendant of the original class, or any class when
                // the original is unknown, if the step page accepts it. Example: clauses Work-A
                // then Work-B give an if on Work-A and an else if on Work-B.
                if ((defOrigClass == null || defOrigClass.isAncestorOf(assertClass)) && step.setClass(assertClass, true))
                {
                  flushStream();
                  if (first == false)
                    addCode("} else ");
                  else
                    first = false;
                  addCode("if (tools.getStepPage() != null && ")
                    .append("tools.getStepPage().getClassName().equals(");
                  parm.addExpression(true, false);
                  addCode(")) {\n");

                  streamItems(iterBlock);
                }
              }
            }
          break;
        }
      }

      // Closes the if chain when one was opened.
      if (first == false)
      {
        flushStream();
        addCode("}\n");
      }
    }
    finally
    {
      step.setClass(origClassName, origIsExact);
    }
  }

  /**
   * Iterates a property's elements (option 15) or a page's properties (option 16). mActive is
   * saved and restored in the finally block, so the body's references resolve to each element
   * without leaking outward.
   */
  void doForEach(Stream.ForEach aItem)
  {
    if (mContext == null)  mContext = new Context();
    Object prevActive = mContext.mActive;

    switch (aItem.mSpec.mOption)
    {
      case 15:		// iterate over the elements of a property
        try
        {
          // A property known at assembly time is unrolled now: the body is streamed once per
          // element with that element active. A runtime reference instead emits a loop that makes
          // each element active through tools.putActive and restores the previous active in a
          // generated finally block.
          Object aggregate = getReference((Stream.Value)aItem.mSpec.mParam);

          if (aggregate == null)  break;
          if (aggregate instanceof ClipboardProperty)
          {
            Iterator  elements = ((ClipboardProperty)aggregate).iterator();
            while (elements.hasNext())
            {
              mContext.mActive = elements.next();
              streamItems(aItem.mBody.iterator());
            }
            break;
          }
          String  prevID = getUniqueID("previous");
          String  iterID  = getUniqueID("forEach");

          flushStream();

          addCode("ClipboardProperty  ").append(prevID).append(" = tools.getActive();\n");
          addCode("try {\n");
          addCode("\tjava.util.Iterator  ").append(iterID).append(" = ")
							.append(((Property)aggregate).getExpression()).append(".iterator();\n");
          addCode("\twhile (").append(iterID).append(".hasNext()) {\n");
          addCode("\t\ttools.putActive((ClipboardProperty)").append(iterID).append(".next());\n");

          // Inside the generated loop, references compile against tools.getActive().
          mContext.mActive = Property.oActive;

          streamItems(aItem.mBody.iterator());
          flushStream();

          addCode("\t}\n");
          addCode("} finally {\n");
          addCode("\ttools.putActive(").append(prevID).append(");\n");
          addCode("\t").append(prevID).append(" = null;\n");
          addCode("}\n");
        }
        finally
        {
          mContext.mActive = prevActive;
        }

      break;

      case 16:		// iterate over the properties of a page
        try
        {
          boolean  defaultPage;

          // The step page is used when no page is given or the value is the step-page-name option
          // (-20); otherwise the named page is fetched from the thread.
          defaultPage =
          (aItem.mSpec.mParam == null || (aItem.mSpec.mParam.mType == 13 && ((Stream.Value)aItem.mSpec.mParam).mOption == -20));

          if (defaultPage && mContext.mListBase != null)
          {
          }

          String  prevID = getUniqueID("previous");
          String  iterID  = getUniqueID("forEach");

          flushStream();

          addCode("ClipboardProperty  ").append(prevID).append(" = tools.getActive();\n");
          addCode("try {\n");
          addCode("\tjava.util.Iterator  ").append(iterID);

          if (defaultPage)
          {
          	addCode(" = tools.getStepPage().values().iterator();\n");
          }
          else
          {
          	addCode(" = tools.getThread().getPage(");
            getParameter(aItem.mSpec.mParam).addExpression(true, false);
            addCode(").values().iterator();\n");
          }

          addCode("\twhile (").append(iterID).append(".hasNext()) {\n");
          addCode("\t\ttools.putActive((ClipboardProperty)").append(iterID).append(".next());\n");

          mContext.mActive = Property.oActive;

          streamItems(aItem.mBody.iterator());
          flushStream();

          addCode("\t}\n");
          addCode("} finally {\n");
          addCode("\ttools.putActive(").append(prevID).append(");\n");
          addCode("\t").append(prevID).append(" = null;\n");
          addCode("}\n");
        }
        finally
        {
          mContext.mActive = prevActive;
        }
      break;
  }
  }

  /**
   * Resolves an include item to stream keys. For a literal class it emits an inline assembly of
   * the included stream, and for a non-literal class it emits a runtime stream call.
   */
  void doInclude(Stream.Include aItem)
  {
    StringExpression streamClass = getParameter(aItem.mStreamClass);

    boolean  noInput = false;
    boolean  classInherit = false;
    byte     includeClass = -1;

    // A literal class is either a keyword that is mapped through the current class code, or a real
    // class name.
    if (streamClass.isLiteral())
    {
      String       objClass = streamClass.toString();
      String       otherClass = null;

      // An empty class picks by family: HTML-family streams include fragments, property streams
      // include other properties, correspondence streams include correspondence fragments, and XML
      // streams include XML with inheritance. Example: inside an HTML_PROPERTY stream, an empty
      // class gives code 2, Rule-HTML-Property.
      if (objClass.length() == 0)
      {
        switch (mClassCode)
        {
          case 0:
          case 1:
          case 3:
          case 8:
          case 9:
            includeClass = 1;
          break;

          case 2:
            includeClass = 2;
          break;

          case 4:
          case 5:
            includeClass = 5;
          break;

          case 6:
            includeClass = 6;
            classInherit = true;
          break;

          default:
            includeClass = -2;
          break;
        }
      }
      else if (objClass.equalsIgnoreCase("standard") || objClass.equalsIgnoreCase("stream") || objClass.equalsIgnoreCase("noinput"))
      {
        // standard, stream and noinput select the main stream class of the current family. In
        // HTML-family streams, noinput, recognised by its first letter, also switches input off
        // around the include.
        switch (mClassCode)
        {
          case 0:
          case 1:
          case 2:
          case 3:
          case 8:
          case 9:
            includeClass = 0;
            if (objClass.charAt(0) == 'n' || objClass.charAt(0) == 'N')
              noInput = true;
          break;

          case 4:
          case 5:
            includeClass = 4;
          break;

          case 6:
            includeClass = 6;
          break;

          default:
            includeClass = -2;
          break;
        }
        classInherit = true;
      }
      else if (objClass.equalsIgnoreCase("property"))
      {
        includeClass = 2;
      }
      else if (objClass.equalsIgnoreCase("fixedlist"))
      {
        includeClass = 3;
      }
      else if (objClass.equalsIgnoreCase("fragment"))
      {
        switch (mClassCode)
        {
          case 0:
          case 1:
          case 2:
          case 3:
          case 8:
          case 9:
            includeClass = 1;
          break;

          case 4:
          case 5:
            includeClass = 5;
          break;

          default:
            includeClass = -2;
          break;
        }
      }
      else
      {
    	  // A real class name is used as the key with its own spelling, through otherClass. Its
    	  // class code only decides the qualifier handling below.
    	  EngineClassDefinition.I  theClass = PREngineProvider.getData().getClass(objClass);

        if (theClass == null)
        {
          includeClass = -2;
        }
        else
        {
          otherClass = objClass;
          includeClass = getClassCode(theClass);
          classInherit = theClass.usesInheritance();

          if (includeClass == -1)
            objClass = theClass.getName();
        }
      }

      switch (includeClass)
      {
        // An unknown class reports BadIncludeClass and generates nothing.
        case -2:					// Unknown class
          reportError(aItem.mStreamClass, "StreamBuilderAssembler-BadIncludeClass\t" + objClass);
          return;

        case -1:					// Not a built-in stream class -- use as written
          break;

        default:
          objClass = sStreamClass[includeClass];
      }

        if (otherClass == null)
        streamClass = newStringExpression(objClass, true);
      else
        streamClass = newStringExpression(otherClass, true);
    }

    ExpressionMap keys = new ExpressionMap();

    keys.putExpression("pxObjClass", streamClass);
    keys.putExpression("pyStreamName", getParameter(aItem.mStreamName));

    if (mContext == null)
      mContext = new Context();

    PageDescriptor  pageDesc = null;
    String          temp     = null;

    // Inherited includes inside a fixed-list row resolve against the row's class, defaulting to
    // @baseclass; otherwise they resolve against the current step page.
    if (classInherit && mContext.mListBase != null)
    {
      temp = mContext.mListBase.getClassName();
      if (temp == null || temp.length() == 0)  temp = "@baseclass";
      keys.putExpression("pyClassName", newStringExpression(temp, true));
      pageDesc = createPageDescriptor(null, temp, false, false);
    }
    else
      pageDesc = getStepPage();

    switch (includeClass)
    {
      case 0:
      case 1:
      case 3:
      case 8:
      case 9:
        break;

      // Property includes need an active property. A missing one is reported, but assembly
      // continues.
      case 2:
        if (mContext.mActive == null)
          reportError(aItem.mStreamClass, "StreamBuilderAssembler-NoActiveIncludeProperty");
        break;

      // Correspondence and XML includes take the qualifier as pyCorrType or pyXMLType, or inherit
      // this stream's own value when the include gives none.
      case 4:
      case 5:
        if (aItem.mQualifier != null)
        {
          keys.putExpression("pyCorrType", getParameter(aItem.mQualifier));
          break;
        }

        if ((temp = getKeys().getString("pyCorrType")) != null)
          keys.putExpression("pyCorrType", newStringExpression(temp, true));
      break;

      case 6:
        if (aItem.mQualifier != null)
        {
          keys.putExpression("pyXMLType", getParameter(aItem.mQualifier));
          break;
        }

        if ((temp = getKeys().getString("pyXMLType")) != null)
            keys.putExpression("pyXMLType", newStringExpression(temp, true));
      break;

      // Other codes, including -1, send an explicit qualifier as pzQualifier.
      default:
        if (aItem.mQualifier != null)
          keys.putExpression("pzQualifier", getParameter(aItem.mQualifier));
      break;
    }

    flushStream();

    if (streamClass.isLiteral())
    {
      String  inputWasAllowed = null;

      // noinput wraps the include so that a generated finally block restores the previous input
      // flag.
      if (noInput)
      {
        inputWasAllowed = getUniqueID("inputWasEnabled");
        addCode("boolean ").append(inputWasAllowed).append(" = tools.hasInputEnabled();\n");
        addCode("try {\n");
        addCode("\ttools.setInput(false);\n");
      }

      try
      {
  		  // preserve the stream properties around the included stream
          String prevStreamPropertiesName = getUniqueID("prevStreamProperties");
          // The including stream's properties are saved and restored in a generated finally block,
          // because the included stream's code sets its own.
          addCode("final java.util.Map ");
          addCode(prevStreamPropertiesName);
          addCode(" = pega.getStreamProperties();\n");
          addCode("try {\n");
          try {
            addCode(keys, "Stream", pageDesc);
          }
          catch (RuleNotFoundException aErr) {
            // A missing rule is reported, but the finally text is still emitted, so the generated
            // braces stay balanced.
            reportError(aItem, aErr.getMessage());
          }
          // restore map even in the event of error
          addCode("} finally {\n");  
          addCode("\tpega.setStreamProperties(");
          addCode(prevStreamPropertiesName);
          addCode(");");
          addCode("}\n");
      }
      catch (FirstUseAssemblerException aErr)
      {
        reportError(aItem, aErr.getMessage());
      }
      catch (RuleNotFoundException aErr)
      {
        reportError(aItem, aErr.getMessage());
      }

      if (noInput)
      {
        addCode("} finally {\n");
        addCode("\ttools.setInput(").append(inputWasAllowed).append(");\n");
        addCode("}\n");
      }
    }
    else
      methodCall(null, keys);
  }

	/**
	 * Uniquifying counter for use in generating Ids of various flavors.
	 */
	private int pageCount = 0;

	/**
	 * Name of the default handler.
	 */
	private static final String sDefaultHandler = "$default";

	/**
	 * Settings are read once when the class loads. The property lookup switches default to false
	 * and the separate JSP method switch defaults to true.
	 */
	static
	{
		oLog.debug("Using new 7.1 stream assembly with base class pull up");
		bOptimizeHTMLPropertyLookup =
			PREngineProvider.getExec().getSettings().getAsBoolean("compatibility/optimizehtmlpropertylookup", false);
		bOptimizeToDefaultOnly =
			PREngineProvider.getExec().getSettings().getAsBoolean("compatibility/optimizehtmltodefaultonly", false);
		bEnableNoJSPOptimization =
			PREngineProvider.getExec().getSettings().getAsBoolean("assembly/jsp/GRP39808", true);
		bSanityCheckJSPCompilerBypass =
			PREngineProvider.getExec().getSettings().getAsBoolean("assembly/jsp/GRP39808/SanityCheck", false);
		bGenerateJSPinSeparateMethod =
			PREngineProvider.getExec().getSettings().getAsBoolean("assembly/jsp/SeparateGeneratedJsp", true);
	}

	/**
	 * Return the next unique id suffix.
	 *
	 * @return The generated id.
	 */
	private String getIdString()
	{
		// Post-increment gives 0, 1, 2 and so on per assembler; doLookup appends it to the names
		// of generated locals.
		return Integer.toString(pageCount++);
	}

	/**
	 * Generate code for a lookup.
	 *
	 * @param aItem
	 *            The lookup item to translate. The key fields in the lookup item have not yet been value modelled.
	 * @param aValue
	 *            The passed string expression, or null if none is passed.
	 */
	void doLookup(Stream.Lookup aItem, StringExpression aValue)
	{
		if (mContext == null)
		{
			mContext = new Context();
		}

		// Value model the key fields, since we need to interrogate constant-ness
		boolean allConstant = true;
		// parms[0] names the property and parms[1] the class. The pairs (2,3), (4,5) and so on
		// give key names and values. parms[3] is also the text used when the lookup yields
		// nothing.
		int count = aItem.mParams.size();
		StringExpression[] parms = new StringExpression[count];
		for (int idx = 0; idx < count; idx++)
		{
			parms[idx] = getParameter((Stream.Item) aItem.mParams.get(idx));
			if (parms[idx].isExpression())
			{
				allConstant = false;
			}
		}

		// If everything is constant, try a lookup now to see if we can cut through the code maze
		if (allConstant)
		{
			StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
			StringMap keys = smFactory.acquire();
			try
			{
				// Example: parameters .Label, Data-X, pyID and A1 give the keys pyID=A1 and
				// pxObjClass=Data-X.
				for (int idx = 3; idx < count; idx += 2)
				{
					keys.putString(parms[idx - 1].toString(), parms[idx].toString());
				}
				keys.putString("pxObjClass", parms[1].toString());

				// With all-constant keys the instance is opened now, so a found value can be used
				// directly.
				ClipboardPage theInstance = ((FUAManagerImpl) getManager()).mDatabase.open(keys, true);
				if (theInstance != null)
				{
					if (aValue == null)
					{
						// Generating property in the stream.
						// Get/setup storage for the value so the property can be made active while streaming
						String lookupValPageName = "";
						String lookupSavePropName = "";
						// Without inlining, the value is copied at runtime into pyTempText on a
						// fresh @baseclass page, which is made active. Otherwise the instance is
						// noted as a dependency and its property is used directly.
						if (noInlining())
						{
							lookupSavePropName = "save_prop_" + getIdString();
							addCode("ClipboardProperty ").append(lookupSavePropName).append(" = ").append("tools.getActive();\n");

							// Add code to create a @baseclass page
							lookupValPageName = "val_page_" + getIdString();
							addCode("ClipboardPage ").append(lookupValPageName).append(" = tools.getThread().createPage(\"@baseclass\", null);\n");
						}
						else
						{
							// Note the instance as used, with a page descriptor for its class name
							String temp = keys.getString("pyClassName");
							PageDescriptor pageDesc = createPageDescriptor(null, temp, false, false);
							getManager().noteInstanceUsed(theInstance, (ClassDefinition) null, pageDesc);
						}

						// Get the requested property
						ClipboardProperty result = theInstance.getProperty(parms[0].toString());
						if (result != null && !result.isEmpty())
						{
							Object prevActive = mContext.mActive;
							try
							{
								if (noInlining())
								{
									// Create a property on storage page to represent real property value
									addCode(lookupValPageName).append(".putString(\"pyTempText\", \"").append(StringUtils.escapeForExpression(result.toString())).append("\");\n").

									// Set 'active' to that property to allow for streaming proper
									append("\ttools.putActive(").append(lookupValPageName).append(".getProperty(\"pyTempText\"));\n");
								}
								else
								{
									// Set this property as active
									mContext.mActive = result;
								}

								// The property's own stream, or Default, is assembled in Display
								// mode with the value active.
								String streamName = null;

								// Look up property def and get property stream name
								ClipboardPage thisDef = getPropDef(result);
								if (thisDef != null)
								{
									streamName = thisDef.getString(".pyStreamName");
								}
								if ((streamName == null) || (streamName.length() == 0))
								{
									streamName = "Default";
								}

								ExpressionMap keys2 = new ExpressionMap();
								keys2.putExpression("pxObjClass", newStringExpression("Rule-HTML-Property", true));
								keys2.putExpression("pyStreamName", newStringExpression(streamName, true));
								keys2.putExpression("pzInput", newStringExpression("Display", true));

								try
								{
									// invoke the method so it emits code
									addCode(keys2, "Stream", null);
								}
								catch (FirstUseAssemblerException aErr)
								{
									// treat as property not found
									reportError(aItem, "StreamBuilderAssembler-ConstRef\t" + aErr.getMessage());
								}
								catch (RuleNotFoundException aErr)
								{
									// treat as property not found
									reportError(aItem, "StreamBuilderAssembler-ConstRef\t" + aErr.getMessage());
								}
							}
							finally
							{
								// The runtime active is restored, and so is mActive, even when
								// assembling the property stream fails.
								if (noInlining())
								{
									// Restore 'active' to enable continued streaming
									addCode("tools.putActive(").append(lookupSavePropName).append(");\n");
								}
								mContext.mActive = prevActive;
							}
							return;
						}
					}
					else
					{
						// Generating just the property value
						String theValue = theInstance.getString(parms[0].toString());
						// Only a non-empty value is used; otherwise the fallback below applies.
						if ((theValue != null) && (theValue.length() > 0))
						{
							// Use the value found
							aValue.appendString(theValue);
							return;
						}
					}
				}
			}
			catch (DatabaseException aErr)
			{
				// If we got here, the lookup failed
				oLog.error("DatabaseException in Lookup", aErr);
			}
			finally
			{
				smFactory.release(keys);
			}

			// If we got here, the lookup failed, so we're literalizing the default string
			if (aValue == null)
			{
				// Fallback for a missing instance, an empty value or a database error: parms[3] is
				// formatted into the output, or appended to the requested value.
				PREngineProvider.getSession().StreamBuilderTools_formatInto(mContext.mStream, parms[3].toString(), (byte) 1);
			}
			else
			{
				aValue.appendString(parms[3].toString());
			}
			return;
		}

		// Not everything is constant, generate pieces for expression resolution
		String lookupID = getUniqueID("lookup") + "()";
		// With runtime keys, a support method does the lookup. lookupID already ends in (), so the
		// same text serves as both the call and the declaration, for example lookup2() in both
		// places. For streamed output, the property is appended, or the default when the method
		// returns null. For a value request, the method returns the string or the default.
		if (aValue == null)
		{
			// Have to generate actual code in the stream for this reference. We do this in two bits, first
			// we get the property and then use it as appropriate.
			String valueID = getUniqueID("value");

			// We fall back to the default value if we cannot return the property.
			flushStream();
			addCode("ClipboardProperty ").append(valueID).append(" = ").append(lookupID).append(";\n");
			addCode("if (").append(valueID).append(" == null) {\n");
			if (parms[3].isLiteral())
			{
				// Use hard-coded default result
				PREngineProvider.getSession().StreamBuilderTools_formatInto(mContext.mStream, parms[3].toString(), (byte) 1);
				flushStream();
			}
			else
			{
				addCode("\ttools.appendFormatted(");
				parms[3].addExpression(true, false);
				addCode(", StreamBuilder.FMT_NORMAL);\n");
			}
			addCode("} else {\n");
			addCode("\ttools.appendProperty(").append(valueID).append(", null, false);\n");
			addCode("}\n");

			addToSupport("ClipboardProperty ").append(lookupID).append(" {\n");
		}
		else
		{
			// Only the string value of the property is requested, generate expression to call the support method
			aValue.appendExpression(lookupID);

			// Add support method to handle lookup
			addToSupport("String ").append(lookupID).append(" {\n");
		}
		addImport("com.lanritec.belvarex.pub.util.StringMap");
		addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
		addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
		addToSupport("\tStringMap  keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
		for (int idx = 3; idx < count; idx += 2)
		{
			addToSupport("\tkeys.putString(");
			parms[idx - 1].addExpression(false, false);
			addToSupport(", ");
			parms[idx].addExpression(false, false);
			addToSupport(");\n");
		}
		addToSupport("\tkeys.putString(\"pxObjClass\", ");
		parms[1].addExpression(false, false);
		addToSupport(");\n");
		addToSupport("\ttry {\n");
		// The generated method ignores database errors and always releases its pooled map.
		addToSupport("\t\tClipboardPage  instance = tools.getDatabase().open(keys, true);\n");
		addToSupport("\t\tif (instance != null) {\n");
		if (aValue == null)
		{
			addToSupport("\t\t\treturn instance.getProperty(");
			parms[0].addExpression(false, false);
			addToSupport(");\n");
		}
		else
		{
			addToSupport("\t\t\tString  theValue = instance.getString(");
			parms[0].addExpression(false, false);
			addToSupport(");\n");
			addToSupport("\t\t\tif (theValue != null && theValue.length() > 0) {\n");
			addToSupport("\t\t\t\t return theValue;\n");
			addToSupport("\t\t\t}\n");
		}
		addToSupport("\t\t}\n");
		addToSupport("\t} catch (DatabaseException aErr) {\n");
		addToSupport("\t}\n");
		addToSupport("\tfinally {\n");
		addToSupport("\t\tThreadLocalStringMapFactoryImpl.getFactory().release(keys);\n");
		addToSupport("\t}\n");
		if (aValue == null)
		{
			addToSupport("\treturn null;\n");
		}
		else
		{
			addToSupport("\treturn ");
			parms[3].addExpression(false, false);
			addToSupport(";\n");
		}
		addToSupport("}\n");
	}

	/**
	 * Generate a reference.
	 * <p>
	 * The passed Value is mapped to the underlying representation against which it is evaluated.
	 *
	 * @param aItem
	 *            The symbolic reference to resolve.
	 */
	void doReference(Stream.Reference aItem)
	{
		// Emits a reference item. It is either a plain value formatted by its format code, or a
		// property resolved at assembly time or at runtime and streamed through its HTML property
		// rule.
		addImport("java.util.Map");
		if (aItem.mValue == null)
		{
			// No reference, nothing to do
			return;
		}

		if (mContext == null)
		{
			// Allocate context block for generation
			mContext = new Context();
		}

		// Must have a reference, determine whether or not the reference is to a property, and handle accordingly
		boolean justValue = true;
		// For property options (-3, -2, -1), negative format codes mean property handling, and -1
		// is rewritten to -2. For symbolic values, -3 and -2 are errors, and they and -1 all
		// become format 1. Non-negative codes on any value just format its text. The parsed item's
		// format code is changed in place.
		switch (aItem.mValue.mOption)
		{
		case -3:
		case -2:
		case -1:
		{
			// Special handling for special tags and vals: map property-dependent format codes appropriately.
			switch (aItem.mFormatCode)
			{
			case -3:
				justValue = false;
				break;

			case -2:
				justValue = false;
				break;

			case -1:
				// Push this through another level to allow for conditions appropriately
				justValue = false;
				aItem.mFormatCode = -2;
				break;
			}
			break;
		}

		default:
		{
			// Symbolic reference, handle included format codes appropriately
			switch (aItem.mFormatCode)
			{
			case -3:
			case -2:
				// Error - incompatible with symbolic reference
				reportError(aItem, "StreamBuilderAssembler-BadFormatForSymbolic\t" + aItem.mFormatCode);
				aItem.mFormatCode = 1;
				break;

			case -1:
				// Conditional processing is OK, but just on the property value
				aItem.mFormatCode = 1;
				break;
			}
			break;
		}
		}

		if (justValue)
		{
			// Just need to stream the value with the given non-property format code
			StringExpression value = getValue(aItem.mValue);
			// Literal values are formatted now. Others emit tools.appendFormatted with the
			// constant for the code, from 0 to 4.
			if (value.isLiteral())
			{
				// Append constant value into the generating stream with the requested format
				PREngineProvider.getSession().StreamBuilderTools_formatInto(mContext.mStream, value.toString(), aItem.mFormatCode);
			}
			else
			{
				// Have to generate actual code in the stream for this reference
				flushStream();
				addCode("tools.appendFormatted(");
				value.addExpression(true, false);
				addCode(", StreamBuilder.");
				switch (aItem.mFormatCode)
				{
				case 0:
					addCode("FMT_LITERAL");
					break;

				case 1:
					addCode("FMT_NORMAL");
					break;

				case 2:
					addCode("FMT_STREAM");
					break;

				case 3:
					addCode("FMT_BLOCK");
					break;

				case 4:
					addCode("FMT_TEXT");
					break;
				}
				addCode(");\n");
			}
		}
		else
		{
			// Handling tag or processing property value: resolve the reference and stream it if found.

			// Save off the previous active to make recursion and nesting work, then append the reference to the Value
			Object previous = mContext.mActive;
			try
			{
				// mActive becomes the referenced property for nested assembly and is restored in
				// the finally block.
				mContext.mActive = getReference(aItem.mValue);

				if (mContext.mActive != null)
				{
					// A property known at assembly time includes its HTML property stream in
					// Display mode, with stream properties saved and restored. The stream name is
					// the item's own, else the definition's pyStreamName, else Default.
					if (mContext.mActive instanceof ClipboardProperty)
					{
						// Have to generate a stream execution request. Missing stream name is handled by supplying
						// the stream name of the property definition, or the default.
						StringExpression useStream = getParameter(aItem.mStreamName);
						if (useStream.isEmpty())
						{
							String streamName = null;

							// Look up property def and get property stream name
							ClipboardPage thisDef = getPropDef((ClipboardProperty) mContext.mActive);
							if (thisDef != null)
							{
								streamName = thisDef.getString(".pyStreamName");
							}
							if ((streamName == null) || (streamName.length() == 0))
							{
								streamName = "Default";
							}

							useStream.appendString(streamName);
						}

						// The input format (-3) cannot apply to a property that is constant at
						// assembly time.
						if (aItem.mFormatCode == -3)
						{
							reportError(aItem, "StreamBuilderAssembler-ConstInput");
						}

						ExpressionMap keys = new ExpressionMap();
						keys.putExpression("pxObjClass", newStringExpression("Rule-HTML-Property", true));
						keys.putExpression("pyStreamName", useStream);
						keys.putExpression("pzInput", newStringExpression("Display", true));

						try
						{
							// call the method so it emits code
							// Save and restore the streamProperties map around this call
							String prevStreamPropertiesName = getUniqueID("prevStreamProperties");
							addCode("final Map ");
							addCode(prevStreamPropertiesName);
							addCode(" = pega.getStreamProperties();\n");
							addCode("try {\n");
							addCode(keys, "Stream");
							addCode("} finally {\n");
							addCode("\tpega.setStreamProperties(");
							addCode(prevStreamPropertiesName);
							addCode(");");
							addCode("}\n");
						}
						catch (FirstUseAssemblerException aErr)
						{
							// treat as property not found
							reportError(aItem, "StreamBuilderAssembler-ConstRef\t" + aErr.getMessage());
						}
						catch (RuleNotFoundException aErr)
						{
							// treat as property not found
							reportError(aItem, "StreamBuilderAssembler-ConstRef\t" + aErr.getMessage());
						}
					}
					else
					{
						// Something resolved at run time, stream the appropriate value
						flushStream();
						// A runtime property is appended by tools.appendProperty. With the input
						// format (-3), the property is first noted as input and true is passed.
						Property theProp = (Property) mContext.mActive;

						if (aItem.mFormatCode == -3)
						{
							// Have to note the use as input
							addCode("((com.lanritec.belvarex.priv.context.PegaThread) tools.getThread()).noteInputProperty(")
								.append(theProp.getExpression()).append(".getReference());\n");
						}

						// Append the property with appropriate streaming options.
						addCode("tools.appendProperty(").append(theProp.getExpression());
						// Without a stream name, the name is resolved now only when
						// bOptimizeHTMLPropertyLookup is set and getPropField returns one;
						// otherwise null leaves it to the runtime.
						if (aItem.mStreamName == null)
						{
							// Optionally resolve the stream name at codegen time. Use null if name is not found.
							addCode(", ");
							String datum = null;
							if (bOptimizeHTMLPropertyLookup)
							{
								// Get realized pyStreamName if defaulted
								datum = getPropField(theProp, "pyStreamName", "Default");
							}
							if (datum == null)
							{
								addCode("null");
							}
							else
							{
								addCode("\"").append(datum).append('\"');
							}
						}
						else
						{
							addCode(", ");

							// Compute actual needed stream name
							getParameter(aItem.mStreamName).addExpression(true, false);
						}

						if (aItem.mFormatCode == -3)
						{
							addCode(", true);\n");
						}
						else
						{
							addCode(", false);\n");
						}
					}
				}
			}
			finally
			{
				// Restore previous context to allow for transparent recursion
				mContext.mActive = previous;
			}
		}
	}

	/**
	 * Generate the code to construct the requested URL.
	 * <p>
	 * This creates the base URI and appends the specified action at the end, followed by other requested support.
	 *
	 * @param aItem
	 *            The URL request information.
	 */
	void doURL(Stream.URL aItem)
	{
		// Construct the result into one-piece, using a single StringExpression.
		StringExpression url = newStringExpression();

		// Core URI is dirt simple
		url.appendExpression("tools.getThread().getThreadPage().getString(\"pxReqURI\")");

		// Append thread use, if any
		url.appendExpression("(tools.getThread().getThreadPage().getString(\".pyThreadUse\").length() > 0 ? (\"/\" + tools.getThread().getThreadPage().getString(\".pyThreadUse\")) : \"\")");
		// The URL is the request URI, then /threadUse when a thread use is set, then ?, then the
		// action. Option bits add parameters: 2 adds the transaction ID when present, 4 the
		// primary page name and 8 the frame. Example: options 6 add pzTransactionId and
		// pzPrimaryPageName.
		url.appendString("?");

		// Append the parameter value expression
		url.append(getParameter(aItem.mAction));

		// Handle the added options from the options field
		if ((aItem.mOptions & 2) != 0)
		{
			url.appendExpression("(tools.getThread().getThreadPage().containsKey(\"pxClientExchange\") ? (\"&pzTransactionId=\" + tools.getThread().getThreadPage().getString(\"pxClientExchange\")) : \"\")");
		}
		if ((aItem.mOptions & 4) != 0)
		{
			url.appendString("&pzPrimaryPageName=");
			url.appendExpression("(tools.getPrimaryPage() == null ? \"\" : tools.getPrimaryPage().getName())");
		}
		if ((aItem.mOptions & 8) != 0)
		{
			url.appendString("&pzFromFrame=");
			url.appendExpression("tools.getThread().getThreadPage().getString(\"pyHTMLFrame\")");
		}

		// Now force a flush of any pending buffer stuff and generate an append.
		flushStream();
		// The whole URL is one expression passed to tools.appendURL after the pending text is
		// flushed.
		addCode("tools.appendURL(");
		url.addExpression(true, false);
		addCode(");\n");
	}

	/**
	 * Generate code for a when block.
	 * <p>
	 * Conditions that resolve to a constant are handled at generation time: a false clause is skipped and a true clause
	 * ends the chain.
	 *
	 * @param aItem
	 *            The when block whose code is to be generated.
	 */
	void doWhen(Stream.When aItem)
	{
		// Process the clauses in order, until we find a clause that will definitely be taken.
		boolean first = true;
		// Clauses fold against constant conditions. Example: conditions false, X, true give if (X)
		// {…} else {…}. The false clause is dropped, and the true one becomes the final else and
		// ends the chain. A true first clause is streamed inline, with no if.
		Iterator clauseIter = aItem.mClauses.iterator();
		while (clauseIter.hasNext())
		{
			// Get the list of items following the condition. Note we grab the condition using an iterator,
			// leaving the iterator pointed at the remaining code.
			Iterator<Stream.Item> blockIter = ((List<Stream.Item>) clauseIter.next()).iterator();
			// getConditional returns exactly true or false for conditions known now, and those two
			// strings are compared here.
			String cond = getConditional(blockIter.next());
			if (cond.equals("true"))
			{
				// If this is the first, just stream the actions. Otherwise, open up a block at the else level and
				// emit the action there.
				if (first)
				{
					streamItems(blockIter);
				}
				else
				{
					// Cut off at this clause. Close off previous if statement
					flushStream();
					addCode("} else {\n");
					emitConditionResult(blockIter);
				}
				break;
			}
			else if (cond.equals("false"))
			{
				// Not accepted, go to the next one
				continue;
			}

			// Emit this conditional.
			//
			// If this is the first condition, have to open the if statement. Otherwise, it is already open.
			flushStream();
			addCode(first ? "if (" : "} else if (").append(cond).append(") {\n");
			emitConditionResult(blockIter);
			first = false;
		}

		// If we had any clauses which were active, have to terminate the if expression(s).
		if (!first)
		{
			flushStream();
			addCode("}\n");
		}
	}

	/**
	 * Emit the result of a condition.
	 * <p>
	 * This generates a separate support method holding the condition result and adds a call to it in the main flow.
	 *
	 * @param aBlockIter
	 *            Iterator indicating the start of the stream items to emit.
	 */
	private void emitConditionResult(Iterator aBlockIter)
	{
		// Generate and emit the method
		String method = getUniqueID("conditionResult");
		// The clause body goes into its own private support method; the main flow only calls it.
		focusOnSupport();
		addCode("/**\n");
		addCode(" * Build the result of a condition.");
		addCode(" */\n");
		addCode("private void ").append(method).append("() {\n");
		streamItems(aBlockIter);
		flushStream();
		addCode("}\n");
		restoreFocus();

		// And do the call
		addCode(method).append("();\n");
	}

	/**
	 * Generate code for a with
	 *
	 * @param aItem
	 *            The with block whose code is to be generated.
	 */
	@SuppressWarnings({ "rawtypes" })
	void doWith(Stream.With aItem)
	{
		// If the parameter is missing, we can't generate anything intelligible, so just throw away the code
		if (aItem.mSpec.mParam == null)
		{
			// A with item lacking its parameter generates nothing, including its body.
			return;
		}

		// Make sure we have context, required for further support
		if (mContext == null)
		{
			mContext = new Context();
		}

		switch (aItem.mSpec.mOption)
		{
		// Reference: a property known now is made active for the body at assembly time. A runtime
		// reference is made active through tools.putActive and restored in a generated finally
		// block. An unresolved reference drops the body.
		case 31:
		{
			// Value is a reference to a property, hide the previous active, then override active and stream the
			// block, terminating with restoration of hidden active. An unresolved reference is a no-op.
			Object previous = mContext.mActive;
			try
			{
				mContext.mActive = getReference((Stream.Value) aItem.mSpec.mParam);
				if (mContext.mActive != null)
				{
					// If a property, just stream the body with it active.
					if (mContext.mActive instanceof ClipboardProperty)
					{
						streamItems(aItem.mBody.iterator());
					}
					else
					{
						String prevID = getUniqueID("previous");
						flushStream();
						addCode("ClipboardProperty  ").append(prevID).append(" = tools.getActive();\n");
						addCode("try {\n");
						addCode("\ttools.putActive(").append(((Property) mContext.mActive).getExpression()).append(");\n");
						streamItems(aItem.mBody.iterator());
						flushStream();
						addCode("} finally {\n");
						addCode("\ttools.putActive(").append(prevID).append(");\n");
						addCode("\t").append(prevID).append(" = null;\n");
						addCode("}\n");
					}
				}
			}
			finally
			{
				// Restore previous for translation, for additional with blocks
				mContext.mActive = previous;
			}
			break;
		}

		// Target: a nested target is reported as an error. A parameter (-9) or empty placeholder
		// (39) target is recorded as a Parameter for HTML inserts. A runtime reference becomes the
		// target expression, and a missing or assembly-time property sets a null target. The
		// target is cleared at runtime after the body, and in mContext in the finally block.
		case 32:
		{
			// Value is the name of a target, set it and stream the block.
			if (mContext.mTarget != null)
			{
				// Nested target blocks are not supported
				reportError(aItem, "StreamBuilderAssembler-NestedWithTarget");
			}
			else
			{
				try
				{
					flushStream();
					addCode("tools.putTarget(");
					switch (((Stream.Value) aItem.mSpec.mParam).mOption)
					{
					case -9:
						// Treat ValueParm slightly differently for generation purposes.
						StringExpression parm = getParameter(((Stream.ValueParm) aItem.mSpec.mParam).mParam);
						mContext.mTarget = new Parameter(parm);
						parm.addExpression(true, false);
						break;

					case 39:
						// Register a placeholder parameter whose value is always an empty string
						mContext.mTarget = new Parameter(null);
						addCode("\"\"");
						break;

					default:
						mContext.mTarget = getReference((Stream.Value) aItem.mSpec.mParam);
						if (mContext.mTarget == null)
						{
							// Missing property spec, just use null to unset.
							addCode("null");
						}
						else if (mContext.mTarget instanceof ClipboardProperty)
						{
							// Cannot target this, so just use null to unset.
							addCode("null");
						}
						else
						{
							addCode(((Property) mContext.mTarget).getExpression());
						}
						break;
					}
					addCode(");\n");
					streamItems(aItem.mBody.iterator());
					flushStream();
					addCode("tools.putTarget(null);\n");
				}
				finally
				{
					// Clear the target for additional with blocks
					mContext.mTarget = null;
				}
			}
			break;
		}

		// Page: not allowed in fixed lists (code 3). At runtime a stack frame on the named page
		// wraps the body. For assembly the step page is pushed, with the literal name when it is
		// known.
		case 33:
		{
			// Value is the name of a page, push stack frame. Not allowed in fixed lists
			if (mClassCode == 3)
			{
				reportError(aItem, "StreamBuilderAssembler-WithPageInFixedList");
				break;
			}
			try
			{
				StringExpression parm = getParameter(aItem.mSpec.mParam);
				if (parm.isLiteral())
				{
					// Supplied page name literal
					pushStepPage(parm.toString(), false);
				}
				else
				{
					// Page name known only at run time
					pushStepPage((String) null, false);
				}

				// Get the 'push' out
				flushStream();

				// Set up for the With
				String frameId = getUniqueID("pz_StackFrame");
				addCode("PRStackFrame ").append(frameId).append(" = pega.pushStackFrame(\"With Page\", null, ")
					.append("tools.getThread().getPage(");
				parm.addExpression(true, false);
				addCode("), false, false);\n");
				addCode("try {\n");

				// Recursively stream the block
				streamItems(aItem.mBody.iterator());

				// Restore everything and finish up
				flushStream();
				addCode("} finally {\n");
				addCode("\tpega.popStackFrame(").append(frameId).append(", false);\n");
				addCode("}\n");
			}
			finally
			{
				popStepPage();
			}
			break;
		}

		// Embedded page: only a runtime reference is handled; an assembly-time property or an
		// unresolved reference generates nothing.
		case 34:
		{
			// Value is a reference to an embedded page, push a stack frame on it and stream the block.
			// Not allowed in fixed lists
			if (mClassCode == 3)
			{
				reportError(aItem, "StreamBuilderAssembler-WithEmbedInFixedList");
				break;
			}
			Object emPage = getReference((Stream.Value) aItem.mSpec.mParam);
			if ((emPage != null) && !(emPage instanceof ClipboardProperty))
			{
				try
				{
					pushStepPage((String) null, false);

					// Get the 'push' out
					flushStream();

					// Set up for the With
					String frameId = getUniqueID("pz_StackFrame");
					addCode("PRStackFrame ").append(frameId).append(" = pega.pushStackFrame(\"With embeddedPage\", null, ").append(((Property) emPage).getExpression())
						.append(".getPageValue(), false, false);\n");
					addCode("try {\n");

					// Recursively stream the block
					streamItems(aItem.mBody.iterator());

					// Restore everything and finish up
					flushStream();
					addCode("} finally {\n");
					addCode("\tpega.popStackFrame(").append(frameId).append(", false);\n");
					addCode("}\n");
				}
				finally
				{
					popStepPage();
				}
			}
			break;
		}
		}
	}

		/**
		 * Returns a Java boolean expression for the given condition item, or
		 * <code>"true"</code> when there is no condition.
		 */
	String getConditional(Stream.Item aItem)
		{
		// A missing condition is always true.
		if (aItem == null)
			{
			return "true";
			}
		if (mContext == null)
			{
			mContext = new Context();
			}

		// Returns Java boolean source, or exactly true or false when the result is known now;
		// callers fold those two strings.
		switch (aItem.mType)
			{
	
			case 13:
				{
				StringBuilder expr = null;
				Stream.Value cond = (Stream.Value) aItem;
				switch (cond.mOption)
					{
			
					case 20:
						return "(! tools.useModeInput())";
			
					case 21:
						return "tools.useModeInput()";
			
					case 22:
						return "tools.hasInputEnabled()";
			
					// $THIS conditions: an empty name is false. With an assembly-time property
					// everything is decided now: MODE_ and TYPE_ names compare PropertyInfo
					// constants with its mode or type, and other names call a no-argument boolean
					// method on it. While editing, those results come back as (true) or (false),
					// which callers do not fold. Without a known property, a runtime test against
					// tools.getActive() is emitted: a name starting with M compares mode, T
					// compares type, and anything else is called as a method, so isEmpty becomes
					// tools.getActive().isEmpty().
					case 23:
					{
						String parm = getParameter(((Stream.ValueParm) cond).mParam).toString();
						if (parm == null || parm.length() == 0)
							{
							return "false";
							}
						else if (mContext.mActive instanceof ClipboardProperty)
							{
							boolean result;
							try {
								result = false;
								if (parm.startsWith("MODE_"))
									{
									result = PropertyInfo.class.
											getField(parm).getChar(null) ==
												((ClipboardProperty) mContext.mActive).
													getMode();
									}
								else if (parm.startsWith("TYPE_"))
									{
									result = PropertyInfo.class.
											getField(parm).getChar(null) ==
												((ClipboardProperty) mContext.mActive).
													getType();
									}
								else
									{
									result = (Boolean)ClipboardProperty.class.
											getMethod(parm).invoke(mContext.mActive);
									}

								if (this.isEditing())
									{
									return result ? "(true)" : "(false)";
									}
								}
							catch (Exception aErr) {
								// An unknown constant or method is reported, and the condition is
								// false.
								reportError(((Stream.ValueParm) cond).mParam,
										"StreamBuilderAssembler-Unrecognized$This:Cond\t" + parm);
								return "false";
								}
							return result ? "true" : "false";
							} // end of or standard handling
						else if (parm.charAt(0) == 'M')
							{
							// mode constraint
							expr = StringBuilderFactory.acquire(parm.length() + 256);
							expr.append("(tools.getActive().getMode() == PropertyInfo.");
							expr.append(parm).append(')');
							return StringBuilderFactory.exchangeForString(expr);
							}
						else if (parm.charAt(0) == 'T')
							{
							// type constraint
							expr = StringBuilderFactory.acquire(parm.length() + 256);
							expr.append("(tools.getActive().getType() == PropertyInfo.");
							expr.append(parm).append(')');
							return StringBuilderFactory.exchangeForString(expr);
							}
						else
							{
							// method returning boolean
							return StringUtils.concat(0, "tools.getActive().", parm, "()");
							}
						}
		
					// When rule: a support method returns keys naming the when rule on the step
					// page's class, and the condition calls tools.evaluateWhen with them.
					case 24:
					{
						// Generate a support method supplying the keys of the when rule.
						String whenKeys = getUniqueID("whenKeys");
						addToSupport("public StringMap ").append(whenKeys).append("() {\n");
						addToSupport("\tStringMap  keys = new HashStringMap();\n");
						addToSupport("\tkeys.putString(\"pxObjClass\", \"Rule-Obj-When\");\n");
						addToSupport("\tif (tools.getStepPage() != null) {\n");
						addToSupport("\t\tkeys.putString(\"pyClassName\", tools.getStepPage().getClassName());\n");
						addToSupport("\t}\n");
						addToSupport("\tkeys.putString(\"pyBlockName\", ");
						getParameter(((Stream.ValueParm) cond).mParam).addExpression(false,false);
						addToSupport(");\n");
						addToSupport("\treturn keys;\n");
						addToSupport("}\n");
						expr = StringBuilderFactory.acquire(whenKeys.length() + 256);
						expr.append("tools.evaluateWhen(");
						expr.append(whenKeys).append("())");
						return StringBuilderFactory.exchangeForString(expr);
					}
			
					// Negation folds constants and otherwise wraps the condition in (! …).
					case 25:
					{
						String condValue = getConditional(((Stream.ValueParm) aItem).mParam);
						if (condValue.equals("true"))
							{
							return "false";
							}
						else if (condValue.equals("false"))
							{
							return "true";
							}
						else
							{
							return StringUtils.concat(0, "(! ", condValue, ")");
							}
						}
		
					// Equality folds when both sides are literals, and otherwise emits
					// left.equals(right).
					case 26:
					{
						StringExpression one = getParameter(((Stream.ValuePair) aItem).mOne);
						StringExpression two = getParameter(((Stream.ValuePair) aItem).mTwo);
						if (one.isLiteral() && two.isLiteral())
							{
							return one.toString().equals(two.toString()) ? "true" : "false";
							}
						else
							{
							expr = StringBuilderFactory.acquire(2048);
							expr.append(((StringExprImpl) one).getExpression());
							expr.append(".equals(").append(((StringExprImpl) two).getExpression()).append(")");
							return StringBuilderFactory.exchangeForString(expr);
							}
						}
		
					// AND: any false term makes the whole condition false, true terms are dropped,
					// and no remaining terms give true. One term is returned bare and several are
					// parenthesized. Example: A, true, B gives (A && B), because the second term
					// inserts the opening parenthesis and falls through to append.
					case 27:
					{
						Iterator conds = ((Stream.ValueList)aItem).mList.iterator();
						int terms = 0;
						while (conds.hasNext())
							{
							String condValue = getConditional((Stream.Item) conds.next());
							if (condValue.equals("false"))
								{
								return "false";
								}
							else if (condValue.equals("true"))
								{
								// Ignore it.
								continue;
								}
							switch (++terms)
								{
								case 1:
								{
									expr = StringBuilderFactory.acquire(condValue.length() + 1024);
									expr.append(condValue);
									break;
								}
								case 2:
									expr.insert(0, '(');
						
								default:
									expr.append(" && ").append(condValue);
								}
							}
						if (terms == 0)
							return "true";
						if (terms > 1)
							expr.append(")");
						return StringBuilderFactory.exchangeForString(expr);
						}
		
					// OR mirrors AND: any true term gives true, false terms are dropped, and no
					// remaining terms give false.
					case 28:
					{
						Iterator conds = ((Stream.ValueList)aItem).mList.iterator();
						int terms = 0;
						while (conds.hasNext())
							{
							String condValue = getConditional((Stream.Item) conds.next());
							if (condValue.equals("true"))
								{
								return "true";
								}
							else if (condValue.equals("false"))
								{
								// Ignore it.
								continue;
								}
							switch (++terms)
								{
								case 1:
								{
									expr = StringBuilderFactory.acquire(condValue.length() + 1024);
									expr.append(condValue);
									break;
								}
								case 2:
									expr.insert(0, '(');
						
								default:
									expr.append(" || ").append(condValue);
								}
							}
						if (terms == 0)
							return "false";
						if (terms > 1)
							expr.append(")");
						return StringBuilderFactory.exchangeForString(expr);
						}
		
					default:
									break;
					} // end of switch VALUE
				break;
				}
		
			// A Java condition is copied from the source and switches the class to the legacy
			// base.
			case 14:
					mContext.mUseLegacy = true;
					return mSource.substring(
							((Stream.Java) aItem).mFirst,
							((Stream.Java) aItem).mAfter);
		
			default:
							break;
			} // end of switch TYPE_
		// Unhandled conditions are false.
		return "false";
		}

		/**
		 * Returns the target reference for the given value, which must
		 * reference a property: a <code>ClipboardProperty</code> when it can be
		 * resolved during assembly, otherwise a <code>Property</code> reference.
		 * Returns null after reporting an error.
		 */
		Object getReference(Stream.Value aItem)
		{
		if (mContext == null)
			{
			mContext = new Context();
			}

		// Returns null after reporting an error, and for an unhandled option.
		switch (aItem.mOption)
			{
		
			default:
				break;
		
			// $THIS without an active property is an error unless a hint was seen. An
			// assembly-time property is returned itself, and anything else as the runtime active
			// property.
			case -3:
				if (!mContext.mHintIncluded && mContext.mActive == null)
					{
					reportError(aItem, "StreamBuilderAssembler-SymbolicReqActive\t$THIS");
					break;
					}
				if (mContext.mActive instanceof ClipboardProperty)
					{
					return mContext.mActive;
					}
				return Property.oActive;
		
			// A relative reference needs an active property. With an assembly-time property the
			// name must be literal and the child property is returned; otherwise a relative
			// runtime Property is built.
			case -2:
				if (mContext.mActive == null)
					{
					reportError(aItem, "StreamBuilderAssembler-RelativeReqActive");
					break;
					}
				else
					{
					StringExpression param = getParameter(((Stream.ValueParm) aItem).mParam);
					if (mContext.mActive instanceof ClipboardProperty)
						{
						if (param.isExpression())
							{
							reportError(aItem, "StreamBuilderAssembler-RelConstReqLiteral");
							break;
							}
						return ((ClipboardProperty) mContext.mActive).getProperty(param.toString());
						}
					return new Property(param, true);
					}
		
			// Absolute reference: in a fixed-list row, a literal that starts with a dot or is a
			// valid identifier, such as .Name, is read from the row. Anything else becomes an
			// absolute runtime Property.
			case -1:
			{
				StringExpression param = getParameter(((Stream.ValueParm) aItem).mParam);
				if (mContext.mListBase != null && param.isLiteral())
					{
					String relRef = param.toString();
		
					// Resolve literal references directly on the list page.
					if (relRef.startsWith(".") ||
							PropertyReference.isValidIdentifier(relRef))
						{
						return mContext.mListBase.getProperty(relRef);
						}
					}
				return new Property(param, false);
				}
		
		} // end of switch TYPE
		return null;
		}

		/**
		 * Returns a string expression (code) representing the given parameter.
		 */
	StringExpression getParameter(Stream.Item aItem)
		{
		// A missing item yields an empty expression.
		StringExpression result = newStringExpression();
		if (aItem != null)
			{
			getParameter(result, aItem);
			}
		return result;
		}

		/**
		 * Support for getParameter() which adds the parameter expression to an
		 * existing <code>StringExpression</code>.
		 */
	void getParameter(StringExpression aParam, Stream.Item aItem)
		{
		if (aItem == null)
			{
			return;
			}
		if (mContext == null)
			{
			mContext = new Context();
			}

		// Literal and text items add source text, and comments add nothing. A reference unwraps to
		// its value. Java items add raw code and switch to legacy. Lookups add their value, or a
		// call to a lookup method.
		switch (aItem.mType)
			{
		
			case 6:
			aParam.appendString(
						mSource.substring(((Stream.Literal) aItem).mFirst, ((Stream.Literal) aItem).mAfter));
			break;
		
			case 0:
			aParam.appendString(
						mSource.substring(aItem.mPos, aItem.mFinish));
			break;
		
			case 2:
			break;
		
		   case 8:
			aItem = ((Stream.Reference)aItem).mValue;
			// FALL THROUGH!
		
			case 13:
			aParam.append(getValue((Stream.Value) aItem));
			break;
		
			case 14:
					mContext.mUseLegacy = true;
					aParam.appendExpression(
							mSource.substring(((Stream.Java) aItem).mFirst, ((Stream.Java) aItem).mAfter));
			break;
		
			case 15:
			doLookup((Stream.Lookup) aItem, aParam);
			break;
		
			default:
							reportError(aItem, "StreamBuilderAssembler-BadTypeInParameter\t" + aItem.mType);
			break;
			}
		}

		/**
	 * Returns a string expression for the given value, whether it is a
	 * literal or an expression.
	 */
	StringExpression getValue(Stream.Value aItem)
		{
		StringExpression result = newStringExpression();
		if (aItem != null)
			{
			getValue(result, aItem);
			}
		return result;
		}

		/**
		 * Support for getValue() which adds the value expression to an existing
		 * <code>StringExpression</code>.
		 */
	@SuppressWarnings("fallthrough")
	void getValue(StringExpression aValue, Stream.Value aItem)
		{
		boolean alternate = false;
		if (mContext == null)
			{
			mContext = new Context();
			}

		// Each option appends to aValue either literal text known now or a runtime expression.
		// Errors are reported and append nothing.
		switch (aItem.mOption)
			{
		
			default:
							reportError(aItem, "StreamBuilderAssembler-BadOptionInValue\t" + aItem.mOption);
							break;
		
			// A value list concatenates its parts in order.
			case 1:
			{
				Iterator iter = ((Stream.ValueList) aItem).mList.iterator();
		
				while (iter.hasNext())
					{
					getParameter(aValue, (Stream.Item) iter.next());
					}
		
				break;
				}
		
			// Active name, value and messages (-10, -11, -12) need an active property. A property
			// known now gives literal text; otherwise tools.getActive expressions are emitted.
			case -10:
			if (mContext.mActive == null)
				{
				reportError(aItem, "StreamBuilderAssembler-SymbolicReqActive\t$THIS-NAME");
				break;
				}
		
			if (mContext.mActive instanceof ClipboardProperty)
				{
				aValue.appendString(((ClipboardProperty) mContext.mActive).getEntryHandle());
				}
			else
				{
				aValue.appendExpression("tools.getActiveName()");
				}
			break;
		
			case -11:
			if (mContext.mActive == null)
				{
				reportError(aItem, "StreamBuilderAssembler-SymbolicReqActive\t$THIS-VALUE");
				break;
				}
		
			if (mContext.mActive instanceof ClipboardProperty)
				{
				aValue.appendString(((ClipboardProperty) mContext.mActive).toString());
				}
			else
				{
				aValue.appendExpression("tools.getActiveValue()");
				}
			break;
		
			case -12:
			if (mContext.mActive == null)
				{
				reportError(aItem, "StreamBuilderAssembler-SymbolicReqActive\t$THIS-MESSAGE");
				break;
				}
		
			if (mContext.mActive instanceof ClipboardProperty)
				{
				aValue.appendString(((ClipboardProperty) mContext.mActive).getMessages());
				}
			else
				{
				aValue.appendExpression("tools.getActive().getMessages()");
				}
			break;
		
			// A parameter value is read at runtime through tools.getParamValue.
			case -9:
			{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				StringBuilder tempStr = StringBuilderFactory.acquire(1024);
				tempStr.append("tools.getParamValue(");
				tempStr.append(((StringExprImpl) parm).getExpression()).append(')');
				aValue.appendExpression(StringBuilderFactory.exchangeForString(tempStr));
				break;
				}
		
			// -13 reads the property definition and falls through to -14, which reads a qualifier.
			// With an assembly-time property and a literal name, the value is taken from its
			// definition page now; a qualifier name q is read as .pyQualifier(q). Otherwise the
			// dictionary call runs at runtime. A missing active property is accepted when a hint
			// was seen.
			case -13:
			alternate = true;
			case -14:
			if (!mContext.mHintIncluded && mContext.mActive == null)
				{
				reportError(aItem,
						"StreamBuilderAssembler-SymbolicReqActive\t$THIS-" +
								(alternate ? "DEFINITION" : "QUALIFIER"));
				}
			else if (mContext.mActive instanceof ClipboardProperty)
				{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				if (parm.isExpression())
					{
					reportError(aItem, "StreamBuilderAssembler-ReqLiteral$This" +
							(alternate ? "Def" : "Qual"));
					}
				else
					{
					ClipboardProperty basis = (ClipboardProperty) mContext.mActive;
					ClipboardPage thisDef = getPropDef(basis);
					if (thisDef != null)
						{
						String key = parm.toString();
						if (! alternate)
							{
							key = StringUtils.concat(0, ".pyQualifier(", key, ")");
							}
						aValue.appendString(thisDef.getString(key));
						}
					}
				}
			else
				{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				StringBuilder tempStr = StringBuilderFactory.acquire(2048);
				tempStr.append("tools.getDictionary().");
				tempStr.append(alternate ? "fromDefinition" : "getQualifier");
				tempStr.append("(tools.getActive(), ");
				tempStr.append(((StringExprImpl) parm).getExpression()).append(')');
				aValue.appendExpression(StringBuilderFactory.exchangeForString(tempStr));
				}
		
			break;
		
			// The rule's own key, as literal text.
			case -31:
			aValue.appendString(getDefinition().getString("pzInsKey"));
			break;
		
			// A definition field needs a literal name and is read from the rule now.
			case -30:
			{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				if (parm.isLiteral())
					{
					aValue.appendString(getDefinition().getString(parm.toString()));
					}
				else
					{
					reportError(aItem, "StreamBuilderAssembler-$StreamDefReqLiteral");
					}
				break;
				}
		
			// Read from the step page's definition at runtime.
			case -24:
			{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				StringBuilder tempStr = StringBuilderFactory.acquire(2048);
				tempStr.append("tools.getDictionary()");
				tempStr.append(".fromDefinition(tools.getStepPage(), ");
				tempStr.append(((StringExprImpl) parm).getExpression()).append(')');
				aValue.appendExpression(StringBuilderFactory.exchangeForString(tempStr));
				break;
				}
		
			case -3:
			if (!mContext.mHintIncluded && mContext.mActive == null)
				{
				reportError(aItem, "StreamBuilderAssembler-SymbolicReqActive\t$THIS");
				break;
				}
		
			if (mContext.mActive instanceof ClipboardProperty)
				{
				aValue.appendString(((ClipboardProperty) mContext.mActive).toString());
				}
			else
				{
				aValue.appendExpression("tools.getActiveValue()");
				}
			break;
		
			// Relative value: with an assembly-time property, the child's text is taken now and
			// the name must be literal. Otherwise the child is read from tools.getActive() at
			// runtime.
			case -2:
			if (mContext.mActive == null)
				{
				reportError(aItem, "StreamBuilderAssembler-RelativeReqActive");
				break;
				}
		
			if (mContext.mActive instanceof ClipboardProperty)
				{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				if (parm.isExpression())
					{
					reportError(aItem, "StreamBuilderAssembler-RelConstReqLiteral");
					break;
					}
				else
					{
					ClipboardProperty basis = (ClipboardProperty) mContext.mActive;
					aValue.appendString(basis.getProperty(parm.toString()).toString());
					}
				}
			else
				{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				StringBuilder tempStr = StringBuilderFactory.acquire(1024);
				tempStr.append("tools.getActive().getProperty(");
				tempStr.append(((StringExprImpl) parm).getExpression()).append(").toString()");
				aValue.appendExpression(StringBuilderFactory.exchangeForString(tempStr));
				}
			break;
		
			// Absolute value: a literal reference in a fixed-list row is read from the row now;
			// otherwise tools.getProperty is called at runtime.
			case -1:
			{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				if (mContext.mListBase != null && parm.isLiteral())
					{
					String relRef = parm.toString();
					if (relRef.startsWith(".") ||
							PropertyReference.isValidIdentifier(relRef))
						{
						aValue.appendString(mContext.mListBase.getString(relRef));
						break;
						}
					}
				StringBuilder tempStr = StringBuilderFactory.acquire(1024);
				tempStr.append("tools.getProperty(");
				tempStr.append(((StringExprImpl) parm).getExpression()).append(").toString()");
				aValue.appendExpression(StringBuilderFactory.exchangeForString(tempStr));
				break;
				}
		
			// Save values, stored by save items, are read at runtime.
			case -39:
			{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				StringBuilder tempStr = StringBuilderFactory.acquire(2048);
				tempStr.append("tools.getSaveValue(");
				tempStr.append(((StringExprImpl) parm).getExpression()).append(')');
				aValue.appendExpression(StringBuilderFactory.exchangeForString(tempStr));
				}
			break;
		
			// Step page name: nothing inside a fixed-list row or without a step page. Otherwise it
			// is the name when known, or a runtime expression that is empty when there is no step
			// page.
			case -20:
			if (mContext.mListBase != null)
				break;
			PageDescriptor stepPage = getStepPage();

			if (stepPage == null)
				{
				break;
				}

			if (stepPage.getPageName() == null)
				{
				aValue.appendExpression("(tools.getStepPage() == null ? \"\" : tools.getStepPage().getName())");
				break;
				}
			else
				{
				aValue.appendString(stepPage.getPageName());
				}
			break;
		
			// Step page class: the row's class in a fixed list, the literal class when the class
			// is exact, and otherwise a runtime expression.
			case -21:
			{
				if (mContext.mListBase != null)
					{
					aValue.appendString(mContext.mListBase.getClassName());
					break;
					}
				stepPage = getStepPage();

				if (stepPage == null)
					{
					break;
					}
			if (stepPage.isExactClass())
				{
				aValue.appendString(stepPage.getClassName());
				}
			else
				{
				aValue.appendExpression("(tools.getStepPage() == null ? \"\" : tools.getStepPage().getClassName())");
				}
			break;
				}
		
			// Page messages come from the row now, or from the step page at runtime.
			case -22:
			if (mContext.mListBase != null)
				{
				aValue.appendString(mContext.mListBase.getMessagesObject());
				}
			else
				{
				aValue.appendExpression("(tools.getStepPage() == null ? \"\" : tools.getStepPage().getMessagesObject())");
				}
			break;
		
			case -23:
			if (mContext.mListBase != null)
				{
				aValue.appendString(mContext.mListBase.getMessagesAll());
				}
			else
				{
				aValue.appendExpression("(tools.getStepPage() == null ? \"\" : tools.getStepPage().getMessagesAll())");
				}
			break;
			} // end of switch OPTION_
		}

		/**
	 * Returns the property definition page for the given property, from the
	 * engine dictionary at run time or from the edit context's ruleset list
	 * otherwise, or null when none is available.
	 */
	ClipboardPage getPropDef(ClipboardProperty aProp)
		{
		// At runtime the definition is found in the engine dictionary and noted as a dependency
		// for the property's parent class. At design time with an edit context, it is looked up in
		// that context's ruleset list without being noted. Otherwise null is returned.
		if (isRuntime())
			{
			ClipboardPage theOne = EngineDictionary.getInstance().
					getPropertyDefinition(aProp);

			if (theOne != null)
				{
				noteInstanceUsed(theOne,
						createPageDescriptor(null,
							EngineDictionary.getInstance().
								getParentClassNameForProperty(aProp),
									false, false));

				return theOne;
				}
			}
		else if (((FUAManagerImpl) getManager()).mEditContext != null)
			{
			ClipboardPage theOne = EngineDictionary.getStaticCaller().
					getPropertyDefinition(
							((IRulesetContext) ((FUAManagerImpl) getManager()).
								mEditContext).getRulesetList(), aProp);

			return theOne;
			}

		return null;
		}

		/**
			 * Returns the value of the given field shared by the candidate
			 * definitions of the property, the default when none sets it, or
			 * null when they disagree or there are no candidates.
			 */
		String getPropField(Property aProp, String aField, String aDefault)
			{
			// Candidates must agree on the field. Absent fields are ignored, and blank ones never
			// conflict. Example: blank, Text, Text give Text; Text and Date give null; no value at
			// all gives the default.
			List candidateProperties = aProp.getPropertyCandidateList(this);
			if (candidateProperties == null || candidateProperties.size() == 0)
				{
				return null;
				}

			// With the default-only switch, or for a relative reference, an agreed non-default
			// value is rejected as null.
			boolean useDefaultOnly =
					StreamBuilderAssembler.bOptimizeToDefaultOnly || aProp.mRelative;
			Iterator itr = candidateProperties.iterator();
			String theField = "";
			while (itr.hasNext())
				{
				ClipboardPage onePage = (ClipboardPage) itr.next();

				String oneField = onePage.getStringIfPresent(aField);
				if (oneField != null)
					{
					if (theField.equals("") || theField.equals(oneField))
						{
						theField = oneField;
						}
					else if (! oneField.equals(""))
						{
						// Conflicting non-blank values.
						return null;
						}
					}
				}
			if (theField.equals(""))
				{
				theField = aDefault;
				}
			else if (useDefaultOnly && ! theField.equals(aDefault))
				{
				theField = null;
				}

			// A usable value depends on the property definition, so the Rule-Obj-Property for the
			// rightmost name is noted as used.
			if (theField != null)
				{
				String theName = aProp.getRightmostName();
				if (theName != null)
					{
					StringMapFactory smFactory = PREngineProvider.getExec().
						getThreadLocalStringMapFactory();
					    StringMap keys = smFactory.acquire();
						keys.put("pxObjClass", "Rule-Obj-Property");
						keys.put("pyPropertyName", theName);
					    noteInstanceUsed(keys);
					    smFactory.release(keys);
					}
				}

			return theField;
			}

   /**
    * A cascade of show-me rule versions, each parsed once. useDefinition turns it into inline code
    * selected by circumstance at runtime, or into a dynamic call when inlining is off.
    */
   private static class ShowInsert
   {

      private static class ShowOne
      {
         private final RuleCandidate mStreamDef;
         private String              mSource   = null;
         private List                mParsed   = null;
         private boolean             mCompact  = false;

         /**
          * Reads the source and compaction setting from the rule page, and parses the source once
          * as HTML.
          */
         ShowOne(RuleCandidate aStreamDef, PRThread aThread) 
         {
            mSource = aStreamDef.getPage((EngineDatabase)aThread.getDatabase()).getString("pySourceStream");
            // Always parse the source
            Stream parser = new Stream(mSource, true);
            mParsed = parser.getParsed();
            mCompact = "true".equals(aStreamDef.getPage((EngineDatabase)aThread.getDatabase()).getString("pyCompact"));
            mStreamDef = aStreamDef;
         }

         /**
          * Points the caller's mSource and mOmitExtraSpace at this rule's values, which the parsed
          * offsets need, then streams and flushes the items. The caller's previous values are not
          * put back here.
          */
         void addToStream(StreamBuilderAssembler aCaller)
         {
            aCaller.mSource = mSource;
            aCaller.mOmitExtraSpace = mCompact;
            aCaller.streamItems(mParsed.iterator());
            aCaller.flushStream();
         }

         RuleCandidate getRuleCandidate() { return mStreamDef; }
      }

      protected ShowOne[] mOptions;
      ShowMe              mShowMe; // The original show-me stream token

      protected ShowInsert()
      {
      }

      /**
       * All output sits inside an if on the show-me token's inlined condition.
       */
      void useDefinition(StreamBuilderAssembler aCaller)
      {
         aCaller.addCode("if (").append(mShowMe.getInlinedConditionForBuilder()).append(") {\n");

         if (!aCaller.noInlining()) {
            String templateName = null;
            // The first candidate with a template name decides how the rule chooser is created; a
            // chooser is declared only when there is more than one candidate.
            for (int showMeRuleIdx = 0; showMeRuleIdx < mOptions.length; showMeRuleIdx++) {
               RuleCandidate candidate = mOptions[showMeRuleIdx].getRuleCandidate();
               if (candidate.getTemplateName() != null) {
                  // 1st found template will be used
                  templateName = candidate.getTemplateName();
                  break;
               }
            }

            // If we are going to need a RuleChooser eventually, we should create it at the top
            String chooserVar = aCaller.getUniqueID("showMeRuleChooser");
            boolean isOnly = mOptions.length <= 1;
            if (!isOnly) {
               if (templateName == null) {
                  aCaller
                     .addCode("RuleChooser ")
                     .append(chooserVar)
                     .append(
                        " = ((PegaDatabase) tools.getDatabase()).getRuleChooser(tools.getThread());\n");
               } else {
                  FUAInstance.generateCodeToCreateTemplateRuleChooser(aCaller, chooserVar, aCaller.getPageDescriptor(null, false).getClassName());
               }
            }

            boolean firstIfClause = true;
            // Builds an if, else if, else chain in candidate order. Every candidate but the last
            // tests ruleApplies with its circumstance and date range, and the last one is the
            // plain else. A single candidate is just a braced block.
            for (int showMeRuleIdx = 0; showMeRuleIdx < mOptions.length; showMeRuleIdx++) {
               boolean isLast = (showMeRuleIdx + 1 == mOptions.length);

               RuleCandidate candidate = mOptions[showMeRuleIdx].getRuleCandidate();

               Collection duplicates = null;
               // Following candidates that the data layer rates as good as this one are collected
               // as duplicates and skipped. The group then gets one branch holding a comment and
               // the multiple-default message instead of content.
               if (!isLast) {
                  // Look ahead for overlaps
                  for (int nextCandidateIdx = showMeRuleIdx + 1; nextCandidateIdx < mOptions.length; nextCandidateIdx++) {
                     RuleCandidate possibleDuplicate = mOptions[nextCandidateIdx].getRuleCandidate();
                     if (PREngineProvider.getData().invokeRuleChooserRulesAreAsGood(candidate, possibleDuplicate)) {
                        if (duplicates == null) {
                           duplicates = new ArrayList();
                        }
                        duplicates.add(possibleDuplicate);
                        showMeRuleIdx++;
                     } else {
                        break;
                     }

                  }
               }

               aCaller
                  .addCode("/* handling ")
                  .append(showMeRuleIdx)
                  .append(" of ")
                  .append(mOptions.length)
                  .append(" show-me definitions")
                  .append(isLast ? " (isLast) " : " ")
                  .append(isOnly ? " (isOnly) " : " ")
                  .append("*/\n");

               String circumstanceProperty = candidate.getCircumstanceProperty();
               String circumstanceVal = candidate.getCircumstanceVal();
               String circumstanceDateProperty = candidate.getCircumstanceDateProperty();
               Date circumstanceDate = candidate.getCircumstanceDate();
               RuleResolutionStatistics.CircumstanceType circumstanceType = candidate.getCircumstanceType();
               Date startDate = candidate.getStartDate();
               Date endDate = candidate.getEndDate();

               if (!isOnly) {
                  String ifString;
                  if (firstIfClause) {
                     ifString = "if";
                     firstIfClause = false;
                  } else {
                     if (isLast) {
                        ifString = "} else";
                     } else {
                        ifString = "} else if";
                     }
                  }
                  aCaller.addCode(ifString);
                  if (!isLast) {
                     String circumstancePropertyString = circumstanceProperty == null ? "null" : StringUtils.concat(0, "\"",
                        circumstanceProperty, "\"");
                     String circumstanceValString = circumstanceVal == null ? "null" : StringUtils.concat(0, "\"", circumstanceVal, "\"");
                     String circumstanceDatePropertyString = circumstanceDateProperty == null ? "null" : StringUtils.concat(0, "\"",
                        circumstanceDateProperty, "\"");
                     String circumstanceTypeString = circumstanceType == null ? "NONE" : "\"" + circumstanceType + "\"";
                     String circumstanceDateString = circumstanceDate == null ? "null" : StringUtils.concat(0, "\"", PREngineProvider.getExec()
                        .getDateTimeUtils().formatDateTimeStamp(circumstanceDate), "\"");
                     String startDateString = startDate == null ? "null" : StringUtils.concat(0, "\"", PREngineProvider.getExec()
                        .getDateTimeUtils().formatDateTimeStamp(startDate), "\"");
                     String endDateString = endDate == null ? "null" : StringUtils.concat(0, "\"", PREngineProvider.getExec().getDateTimeUtils()
                        .formatDateTimeStamp(endDate), "\"");
                     aCaller
                        .addCode(" (")
                        .append(chooserVar)
                        .append(".ruleApplies(new RuleCharacteristicsImpl(")
                        .append(circumstancePropertyString)
                        .append(", ")
                        .append(circumstanceValString)
                        .append(", ")
                        .append(circumstanceDatePropertyString)
                        .append(", ")
                        .append("RuleResolutionStatistics.CircumstanceType.valueOf(")
                        .append(circumstanceTypeString)
                        .append(")")
                        .append(", ")
                        .append(circumstanceDateString)
                        .append(", ")
                        .append(startDateString)
                        .append(", ")
                        .append(endDateString)
                        .append(", tools))) ");
                  }
               }
               aCaller.addCode("{\n");

               if (duplicates == null) {
                  aCaller.addCode("/* Show-Me Rule instance ").append(candidate).append(" */\n");
                  // Blocked versions contribute only a message comment.
                  if (candidate.getAvailability().equals("Blocked")) {
                     aCaller.addCode("/* ").append(
                        PREngineProvider.getSession().getRuleMessage(
                           StringUtils.concat(0, "FUAInstance-Blocked\t", candidate.getHandle()), aCaller.getDatabase())).append(" */\n");
                  } else {
                     mOptions[showMeRuleIdx].addToStream(aCaller);
                  }
               } else {
                  // There are duplicates
                  aCaller.addCode("/*\n* There are duplicate Rule versions:\t");
                  aCaller.addCode("\n*\t").append(candidate);
                  Iterator duplicateIter = duplicates.iterator();
                  while (duplicateIter.hasNext()) {
                     aCaller.addCode("\n*\t").append(duplicateIter.next());
                  }
                  aCaller.addCode("\n*/");
                  aCaller.addCode("/* ").append(
                     PREngineProvider.getSession().getRuleMessage(
                        StringUtils.concat(0, "FUAInstance-MultipleDefaultRules\t" + candidate.getInstanceClass(), "\t", candidate.getPage((EngineDatabase)aCaller.getDatabase()).getString(
                           "pyStreamName")), aCaller.getDatabase())).append(" */\n");

               }
            }
            // Closes the chain or the single block.
            aCaller.addCode("}\n");

         } else {
            // Not inlining; emit a dynamic call keyed by class and stream name
            try {
               // Without inlining, a call keyed by the first candidate's class and stream name is
               // emitted with the current aspect.
               ExpressionMap keys = new ExpressionMap();
               ClipboardPage page = mOptions[0].getRuleCandidate().getPage((EngineDatabase)aCaller.getDatabase());
               keys.put("pxObjClass", aCaller.newStringExpression(page.getString("pxObjClass"), true));
               keys.put("pyStreamName", aCaller.newStringExpression(page.getString("pyStreamName"), true));
               aCaller.addCode("/* this is where the Virtual Table Differs for ShowMe */\n");
               aCaller.addCode(keys, aCaller.getAspect());
            } catch (FirstUseAssemblerException e) {
               aCaller.reportError(null, e.getMessage());
            }
         }
         // Closes the condition opened at the start.
         aCaller.addCode("}\n");
      }

   }

   /**
    * Generate Java code for handling various HTML insert tags in a stream.
    *
    * @param aItem is a representation of the item to include
    */
   void doHTMLInsert(Stream.HTMLInsert aItem)
   {
      if (mContext == null) {
         mContext = new Context();
      }

      // Form inserts for HTML streams. The options emit attributes, URLs, hidden fields and target
      // changes.
      switch (aItem.mOption) {
         case -3:
         case -2:
         case -1:
         case 1:
         case 2:
         case 3:
            {
               // Under a Parameter target, selected and checked are emitted unconditionally for
               // the negative options, and the positive options add nothing.
               if (mContext.mTarget instanceof Parameter) {
                  switch (aItem.mOption) {
                     case -3:
                        mContext.mStream.append(" selected");
                        break;
                     case -2:
                     case -1:
                        mContext.mStream.append(" checked");
                        break;
                     default:
                        break;
                  }
                  break;
               }
               // Negative options also match an unset target value.
               boolean asDefault = aItem.mOption < 0;
               StringExpression target = newStringExpression();
               target.appendExpression("tools.getTargetName()");

               if (target.isLiteral()) {
                  asDefault = false;
               }

               StringExpression parm;
               String opposite = null;
               // A literal parameter gets its opposite now through getOpposite, and a non-literal
               // one at runtime through tools.getOpposite. Without a parameter, only default
               // options proceed; they test for an unset value and use * as the opposite.
               if (aItem.mParam != null) {
                  parm = getParameter(aItem.mParam);
                  if (parm.isLiteral()) {
                     opposite = getOpposite(parm.toString());
                  }
               } else {
                  if (!asDefault) {
                     break;
                  }
                  parm = null;
                  opposite = "*";
               }

               flushStream();

               // Generated test: the target value is null, or the parameter equals it. The
               // attribute or hidden field is written only when the test holds.
               addCode("if (");
               if (parm == null) {
                  addCode("tools.getTargetValue() == null");
               } else {
                  if (asDefault) {
                     addCode("tools.getTargetValue() == null || ");
                  }
                  addCode("(");
                  parm.addExpression(true, false);
                  addCode(").equals(tools.getTargetValue())");
               }
               addCode(") {\n");

               switch (aItem.mOption) {
                  case -3:
                  case 3:
                     mContext.mStream.append(" selected");
                     break;
                  case -2:
                  case 2:
                     mContext.mStream.append(" checked");
                     break;
                  // Hidden-field options write a hidden input carrying the opposite value, then
                  // open a checked input. Example: parameter Y writes value="N".
                  case -1:
                  case 1:
                     mContext.mStream.append(" type=hidden name=\"");
                     if (target.isLiteral()) {
                        mContext.mStream.append(target.toString());
                     } else {
                        flushStream();
                        addCode("tools.appendString(");
                        target.addExpression(true, false);
                        addCode(");\n");
                     }
                     mContext.mStream.append("\" value=\"");

                     if (opposite == null) {
                        flushStream();
                        addCode("tools.appendString(tools.getOpposite(");
                        parm.addExpression(true, false);
                        addCode("));\n");
                     } else {
                        mContext.mStream.append(opposite);
                     }
                     mContext.mStream.append("\"><input checked");
                     break;
                  default:
                     break;
               }

               flushStream();
               addCode("}\n");
            }
            break;
         // Form action: the request URI, then ?, then the parameter, wrapped in action="…".
         case 11:
            {
               StringExpression parm = newStringExpression();

               parm.appendExpression("tools.getThread().getThreadPage().getString(\"pxReqURI\")");
               parm.appendString("?");
               parm.append(getParameter(aItem.mParam));

               flushStream(" action=\"");
               addCode("tools.appendURL(");
               parm.addExpression(true, false);
               addCode(");\n");

               mContext.mStream.append('"');
            }
            break;
         case 12:
            mContext.mStream.append(" method='post'");
            break;
         case 13:
            mContext.mStream.append(" target='_self'");
            break;
         // Writes hidden inputs for the frame, thread use and transaction ID, and for the primary
         // page name when a primary page exists.
         case 14:
            {
               flushStream("\n<input type=hidden name=pzFromFrame value=\"");
               addCode("tools.appendString(tools.getThread().getThreadPage()").append(
                  ".getString(\"pyHTMLFrame\"));\n");
               flushStream("\">\n<input type=hidden name=pzUseThread value=\"");
               addCode("tools.appendString(tools.getThread().getThreadPage()").append(
                  ".getString(\"pyThreadUse\"));\n");
               flushStream("\">\n<input type=hidden name=pzTransactionId value=\"");
               addCode("tools.appendString(tools.getThread().getThreadPage()").append(
                  ".getString(\"pxClientExchange\"));\n");
               flushStream("\">\n<input type=hidden name=pzPrimaryPageName value=\"");
               addCode("if (tools.getPrimaryPage() != null) {\n");
               addCode("\ttools.appendString(tools.getPrimaryPage().getName());\n");
               addCode("}\n");
               mContext.mStream.append("\">");
            }
            break;

         // Name attribute: taken from the current Parameter target or tools.getTargetName(), or
         // from an explicit parameter (-9) or a reference's entry handle. The placeholder (39) and
         // unusable references write no name.
         case 15:
            {
               StringExpression parm;

               if (aItem.mParam == null) {
                  if (mContext.mTarget instanceof Parameter) {
                     parm = ((Parameter)mContext.mTarget).mName;
                  } else {
                     parm = newStringExpression("tools.getTargetName()", false);
                  }
               } else {
                  switch (((Stream.Value)aItem.mParam).mOption) {
                     case -9:
                        {
                           parm = getParameter(((Stream.ValueParm)aItem.mParam).mParam);
                        }
                        break;
                     case 39:
                        parm = null;
                        break;
                     default:
                        {
                           Object target = getReference((Stream.Value)aItem.mParam);
                           if (target instanceof ClipboardProperty) {
                              reportError(aItem, "StreamBuilderAssembler-TargetConst");
                              parm = null;
                           } else if (target != null) {
                              parm = newStringExpression(((Property)target).getExpression() + ".getEntryHandle()", false);
                           } else {
                              parm = null;
                           }
                        }
                        break;
                  }
               }
               if (parm != null) {
                  mContext.mStream.append(" name=\"");
                  if (parm.isLiteral()) {
                     mContext.mStream.append(parm.toString());
                  } else {
                     flushStream();
                     addCode("tools.appendString(");
                     parm.addExpression(true, false);
                     addCode(");\n");
                  }
                  mContext.mStream.append('"');
               }
            }
            break;
         // Sets the runtime target and records it in mContext, like doWith's target form but
         // without a body or clearing afterwards.
         case 16:
            flushStream();

            switch (((Stream.Value)aItem.mParam).mOption) {
               case -9:
                  {
                     StringExpression parm = getParameter(((Stream.ValueParm)aItem.mParam).mParam);
                     mContext.mTarget = new Parameter(parm);

                     addCode("tools.putTarget(");
                     parm.addExpression(true, false);
                     addCode(");\n");
                  }
                  break;
               case 39:
                  {
                     addCode("tools.putTarget(\"\");\n");
                     mContext.mTarget = new Parameter(null);
                  }
                  break;
               default:
                  mContext.mTarget = getReference((Stream.Value)aItem.mParam);
                  if (mContext.mTarget instanceof ClipboardProperty) {
                     reportError(aItem, "StreamBuilderAssembler-TargetConst");
                     mContext.mTarget = null;
                  }
                  if (mContext.mTarget == null) {
                     addCode("tools.putTarget(null);\n");
                  } else {
                     addCode("tools.putTarget(").append(((Property)mContext.mTarget).getExpression()).append(");\n");
                  }

            }
            break;
         // Clears the target at runtime and in mContext.
         case 17:
            flushStream();
            addCode("tools.putTarget(null);\n");
            mContext.mTarget = null;
            break;
         // Appends the parameter only when show-me output is off.
         case 18:
            flushStream();
            addCode("if (! tools.includeShowMe()) {\n");
            addCode("\ttools.appendString(");
            getParameter(aItem.mParam).addExpression(true, false);
            addCode(");\n");
            addCode("}\n");
            break;

         default:
            break;
      }
   }

   /**
    * For an HTML form parameter, create the opposite value
    * (TRUE <--> FALSE)
    */
   public static String getOpposite(String aValue)
   {
      // Swaps single-letter Y/N, T/F and 1/0, keeping case, and lower-case true/false. Example: "
      // y " gives n, TRUE gives a space, and an empty value gives *. Anything else gives a single
      // space.
      aValue = aValue.trim();
      switch (aValue.length()) {
         case 0:
            return "*";
         case 1:
            switch (aValue.charAt(0)) {
               case 'N':
                  return "Y";
               case 'n':
                  return "y";
               case 'Y':
                  return "N";
               case 'y':
                  return "n";
               case 'T':
                  return "F";
               case 't':
                  return "f";
               case 'F':
                  return "T";
               case 'f':
                  return "t";
               case '1':
                  return "0";
               case '0':
                  return "1";
               default:
                  return " ";
            }
         case 4:
            if (aValue.equals("true")) {
               return "false";
            }
            break;
         case 5:
            if (aValue.equals("false")) {
               return "true";
            }
            break;
      }
      return " ";
   }

   // This method will build the object that represents a cascade of cached Show-Me rules
   private ShowInsert getShowInsert(ShowMe aShowMe, StringMap aKeys, String aPredicate)
   {
      // Reads every version of the show-me rule. A database failure or an empty result returns
      // null, which addHTMLShowMeCode treats as no show-me. Versions keep the order they were
      // returned in, and are noted as used only when inlining.
      Collection definitions = null;
      try {
         definitions = ((FUAManagerImpl)getManager()).mDatabase.openAllVersions(aKeys);
      } catch (DatabaseException aErr) {
         oLog.error("DatabaseException reading " + aKeys.getString("pxObjClass") + "=" + aKeys.getString("pyStreamName"), aErr);
         return null;
      }
      if ((definitions == null) || (definitions.size() == 0)) {
         oLog.info(aKeys.getString("pxObjClass") + "=" + aKeys.getString("pyStreamName") + " not available");
         return null;
      }
      ShowInsert result = new ShowInsert();
      result.mOptions = new ShowInsert.ShowOne[definitions.size()];
      result.mShowMe = aShowMe;
      Iterator iter = definitions.iterator();
      for (int idx = 0; idx < result.mOptions.length; idx++) {
         RuleCandidate candidate = (RuleCandidate)iter.next();
         if (!noInlining()) {
            ClipboardPage theOne = candidate.getPage((EngineDatabase)getDatabase());
            getManager().noteInstanceUsed(theOne, null);
         }
         result.mOptions[idx] = new ShowInsert.ShowOne(candidate, getThread());
      }
      return result;
   }

  /**
   * Helper for managing property references, either relative to the active
   * page or not.
   */
  /**
   * <p>A parameter as the current target (of a put target or an HTML input's value): the
   * StringExpression naming it, null for the placeholder parameter whose value is always an empty
   * string.
   */
  static class Parameter
  {
    /**
     * Null for the placeholder target; in doHTMLInsert a null name writes no name attribute.
     */
    final StringExpression mName;

    Parameter(StringExpression aName)
    {
      mName = aName;
    }
  }

  /**
   * A property reference whose location is known only at runtime: the reference text, and whether
   * it is relative to the active property. oActive stands for the active property itself.
   */
  public static class Property
  {
    /**
     * This represents the active property (the reflective page context).
     */
    public static final Property oActive = new Property(
        null, true);

    /**
     * <p>The StringExpression holding the reference that was used.  For an
     * empty reference, this field will be null.  For relative references, this
     * will simply be the string expression holding the reference (In HTML,
     * something like <CODE>"parms.custFldName"</CODE>).  For anything else, we
     * will see the literal string holding the property reference (such as
     * <CODE>"pyTagLine"</CODE> or <CODE>".CategoryID"</CODE>).
     */
    StringExpression mReference;

    /**
     * <p>This flag tells whether the reference is relative to an active page.
     */
    boolean          mRelative;

    /**
     * <p>The constructor that captures the Reference to the field as a String
     * Expression.
     *
     * @param aReference The string expression that refers to the Property name
     * @param aRelative  The flag that indicates whether this is a relative
     *                   reference.
     */
    public Property(StringExpression aReference, boolean aRelative)
    {
      mReference = aReference;
      mRelative  = aRelative;
    }

    /**
     * <p>The method to obtain the Expression to use for invoking for the
     * property reference.
     *
     * @return String holding the Generated Code expression to use
     */
    String getExpression()
    {
      // An empty reference is the active property. Otherwise a relative reference reads from
      // tools.getActive().getProperty and an absolute one from tools.getProperty, with the
      // reference expression as argument. The pooled builder is released after its text is copied.
      if (mReference == null || mReference.isEmpty())
      {
        return "tools.getActive()";
      }

      StringBuilder expr = StringBuilderFactory.acquire(1024);
      if (mRelative)
      {
        expr.append("tools.getActive().getProperty(");
      }
      else
      {
        expr.append("tools.getProperty(");
      }
      expr.append(((StringExprImpl)mReference).getExpression()).append(')');
      String value = expr.substring(0,expr.length());
      StringBuilderFactory.release(expr);
      return value;
    }

    /**
     * The method to produce the rightmost name from a reference.  We produce
     * a String for this reference if it is a String Literal.
     *
     * @return String for the field name (or null if we can't understand the
     * current Expression)
     */
    String getRightmostName()
    {
      String theReference = null;
      // Works on a literal, or on an expression that is a single quoted string ending at its
      // closing quote, and returns the text after the last dot. Example: .Address.City gives City,
      // and an empty quoted string gives null.
      if (mReference.isLiteral())
      {
        theReference = mReference.toString();
      }
      else
      {
        String testReference = ((StringExprImpl)mReference).getExpression();
        if (testReference.indexOf("\"")==0)
        {
          int testLen = testReference.length()-1;
          if (testReference.indexOf("\"",1) == testLen)
          {
            theReference = testReference.substring(1,testLen);
            if (theReference.length() == 0)
            {
              theReference = null;
            }
          }
        }
      }
      if (theReference != null)
      {
        int idx = theReference.lastIndexOf('.');
        if (idx > -1)
        {
          theReference = theReference.substring(idx+1);
        }
      }
      return theReference;
    }

    /**
     * The method to obtain the candidate list for the property reference.
     *
     * @param aAssembler the assembler used to look up the candidates
     * @return A list holding the possible property matches, or null if the
     *         reference is empty, not a literal or cannot be resolved.
     */
    List getPropertyCandidateList(Assembler aAssembler)
    {
      List candidateList = null;
      try
      {
        // Extracts the literal text the same way as getRightmostName. Relative references use
        // getPropertyCandidates and absolute ones the filtered variant. A failing reference
        // expression is logged at debug level and gives null.
        if (mReference != null && !mReference.isEmpty())
        {
          String theReference = null;
          if (mReference.isLiteral())
          {
            theReference = mReference.toString();
          }
          else
          {
            String testReference = ((StringExprImpl)mReference).getExpression();
            if (testReference.indexOf("\"")==0)
            {
              int testLen = testReference.length()-1;
              if (testReference.indexOf("\"",1) == testLen)
              {
                theReference = testReference.substring(1,testLen);
                if (theReference.length() == 0)
                {
                  theReference = null;
                }
              }
            }
          }
          if (theReference != null)
          {
            if (mRelative)
            {
              candidateList = FUAPagesAndClassesHelper.getPropertyCandidates(
                  aAssembler,
                  PropertyReferencePool.get(theReference));
            }
            else
            {
              candidateList = FUAPagesAndClassesHelper.getPropertyCandidatesFiltered(
                  aAssembler,
                  PropertyReferencePool.get(theReference));
            }
          }
        }
      }
      catch (ExpressionException e)
      {
        oLog.debug("Error looking up expression", e);
        candidateList = null;
      }
      return candidateList;
    }
  }

  /**
   * <p> Adding required extension to the template name
   *
   * @param  filename the template name
   * @param  ext      the extension, with or without a leading '.'
   * @return the file name ending with the extension
   */
  private String addExtension(String filename, String ext)
  {
    if (ext.charAt(0)!='.')
    {
      ext = StringUtils.concat(0,".",ext);
    }
    int elen = ext.length();
    int flen = filename.length();
    if (flen >= elen && filename.substring(flen-elen).equalsIgnoreCase(ext))
    {
      return filename;
    }
    return StringUtils.concat(0,filename,ext);
  }

  /**
   * <p>Return the other versions of the given Stream rule, in the ruleset list
   * of the rule, whose JSP setting differs from that of the given rule.
   *
   * @param aStreamRule The Stream rule for which versions should be checked.
   * @param aTools      The tool set providing access to the current context.
   *
   * @return            The conflicting versions as pages, or null if there
   *                    are none.
   */
  public static Collection getStreamVersionConflicts(ClipboardPage aStreamRule,
                                               PegaAPI aTools)
  {
    // Returns the pages of the rule's versions, in its ruleset list, whose JSP setting differs
    // from the edited rule's, or null when there are none. The edited version itself and the
    // locked key are skipped. A single version gives null at once when both it and the edited rule
    // are unqualified. Database errors become runtime exceptions.
    try
    {
      Collection conflicts = null;
      // Get the Ruleset List for the given rule
      PRThread thread = aTools.getThread();
      EngineDatabase db = (EngineDatabase)thread.getDatabase();
      IRulesetContext rulesetContext =
        PREngineProvider.getData().ctorRulesetContext(aStreamRule, db);
      RulesetList rulesetList = rulesetContext.getRulesetList();

      // Get the class name and instance name of the Stream rule
      String instanceName = aStreamRule.getString("pxInsName");
      String ruleClass = aStreamRule.getString("pxObjClass");
      // A missing pxInsName is derived from the rule page through its class definition.
      if (instanceName==null || instanceName.length()==0)
      {
        instanceName = db.getInstanceName(aStreamRule,
                                                db.getClassDef(ruleClass));
      }

      // Get all versions of the Stream rule in the ruleset list
      Collection<RuleCandidate> candidates = db.openAllVersions(
                                                            ruleClass,
                                                            instanceName,
                                                            rulesetList);

      StreamTools streamTools = PREngineProvider.getGen().getStreamTools();
      // isJSPRule decides from pyJavaGenerateAPIVersion and the class, the same way for the edited
      // rule and for each candidate.
      boolean isEditedVersionJSP = streamTools.isJSPRule(aStreamRule.getString("pyJavaGenerateAPIVersion"),
                                                         aStreamRule.getString("pxObjClass"));
      String editedHandle = db.getHandle(aStreamRule);
      // With a single version, no conflict is reported when both the edited
      // rule and that version are unqualified.
      if (candidates.size()==1)
      {
        RuleCandidate editedRule = PREngineProvider.getData().ctorPageRuleCandidate(aStreamRule);
        if (!editedRule.isQualified())
        {
          RuleCandidate other = candidates.iterator().next();
          if (!other.isQualified())
          {
            return conflicts;
          }
        }
      }

      Iterator<RuleCandidate> candidateIter = candidates.iterator();
      while (candidateIter.hasNext())
      {
        RuleCandidate candidate = candidateIter.next();
        // Don't count the rule being edited nor the currently checked out version
        if (!candidate.getHandle().equals(editedHandle) &&
            !candidate.getHandle().equals(aStreamRule.getProperty("pxInstanceLockedKey").getStringValue()))
        {
          ClipboardPage candidatePage = candidate.getPage(db);
          boolean isCandidateJSP = streamTools.isJSPRule(candidatePage.getString("pyJavaGenerateAPIVersion"),
                                                         candidatePage.getString("pxObjClass"));
          if (isEditedVersionJSP)
          {
            if (!isCandidateJSP)
            {
              if (conflicts == null)
              {
                conflicts = new ArrayList();
              }
              conflicts.add(candidatePage);
            }
          }
          else if (isCandidateJSP)
          {
            if (conflicts == null)
            {
              conflicts = new ArrayList();
            }
            conflicts.add(candidatePage);
          }
        }
      }
      return conflicts;
    }

    catch (DatabaseException ex)
    {
      throw new PRRuntimeException(ex);
    }
  }

  /**
   * <p>The generic method for appending a source line to a stream.  When
   * spaces are to be omitted, runs of white space outside of <% %> sections
   * are reduced to a single space.
   *
   * @param aTarget the buffer on which to append the new string
   * @param aInputLine   The input string to process
   * @param aOmitSpaces  tells whether to trim and reduce spaces
   */
  public static void appendLine(StringBuffer aTarget,
                                 String     aInputLine,
                                 boolean    aOmitSpaces)
  {
    // Compacts through eliminateSpaces only when asked; otherwise the line is appended unchanged.
    if (aOmitSpaces)
    {
      eliminateSpaces(aTarget, aInputLine,0,aInputLine.length());
    }
    else
    {
      aTarget.append(aInputLine);
    }
  }

  /**
   * For the specified string segment, append to the Target Buffer, using the
   * following rules:
   *  - Eliminate white space characters (anything <= ' ') following the first
   *    white space character, inserting a blank (whether that is a Space, Line
   *    Feed, etc)
   * @param aTarget - The buffer into which text is appended
   * @param aInput  - The source buffer (the text to eliminate extra whitespace)
   * @param aOffset - The offset for beginning the evaluation
   * @param aLength - The length to scan, following offset
   */
  private static void eliminateSpaces(StringBuffer aTarget,
                                      String     aInput,
                                      int        aOffset,
                                      int        aLength)
  {
    // Leading whitespace is dropped when the target is empty or already ends in a space; otherwise
    // a leading space, but not a tab or newline, yields one space. Later runs of characters at or
    // below ' ' become one space. Text between <% and %> is copied unchanged. Example: target abc
    // and input "  x   y" give "abc x y".
    boolean bRemoveAllFrontSpace     = true;
    boolean bFoundFirstNonWhitespace = false;
    char    cLastAppened             = '\0';
    if (aTarget.length() > 0)
    {
      if (aTarget.charAt(aTarget.length() - 1) != ' ')
      {
        bRemoveAllFrontSpace = false;
      }
    }
    boolean bOmitSpaces = true;
    for (int i = aOffset; i < (aOffset + aLength); i++)
    {
      // Whitespace handling applies only outside <% %>; inside, every character goes through the
      // else branch and is copied.
      if (bOmitSpaces && aInput.charAt(i) <= ' ') // if we are looking for html and find white space
      {
        // if nothing has been appended yet
        if (!bFoundFirstNonWhitespace)
        {
          //if we don't want to remove front spaces (target does not end with a space)
          //and the first char in the line is a space (not just white space)
          if (!bRemoveAllFrontSpace && aInput.charAt(i) == ' ')
          {
            // add a space to the buffer
            aTarget.append(' ');
            cLastAppened = ' ';
            bFoundFirstNonWhitespace = true;
          }
        }
        else if (cLastAppened != ' ')
        {
          //we found a non whitespace char already, replace white space characters with a single ' ' if the
          //last appended was not a space
          aTarget.append(' ');
          cLastAppened = ' ';
        }
      }
      else //found a non whitespace char
      {
        if (bOmitSpaces) //see if a <% section starts
        {
          // The < that starts <% has already been appended, so only the mode switch changes here.
          if (cLastAppened=='<' && aInput.charAt(i) == '%')
          {
            bOmitSpaces = false;
          }
        }
        else if (cLastAppened == '%' && aInput.charAt(i) == '>')
        {
          bOmitSpaces=true;
        }
        //append the character
        aTarget.append(aInput.charAt(i));
        cLastAppened = aInput.charAt(i);
        bFoundFirstNonWhitespace = true;
      }
    }
    //if we didn't have a space at the front or a non whitespace char, add a space at the end
    if (aInput.length() != 0 && !bRemoveAllFrontSpace &&
        !bFoundFirstNonWhitespace)
    {
      aTarget.append(' ');
    }
  }

  /**
   * <p>True when the rule API version is above 401.
   */
  private boolean isJSP()
  {
    // Decides JSP versus directive generation from the rule API version alone; many branches in
    // this class fork on it.
    return this.getRuleAPIVersion() > 401;
  }

  /**
   * @return returns the source of the stream as stored in the DB.
   */
  public String getSource()
  {
    return mSource;
  }

  /**
   * Returns the handler registered for the tag, or the default handler for
   * unknown tags and for prefixes other than "pega" and "p".
   */
  public TagAssemblyHandler getTagHandler(String aPrefix, String aTag)
  {
    // Handlers are registered on first use. Only the pega and p prefixes look up their tag; any
    // other prefix, or an unknown tag, gets the handler registered under $default.
    if (mContext==null)
    {
      mContext = new Context();
    }
    if (mRegisteredTags == null)
    {
      registerTagHandlers();
    }
    TagAssemblyHandler handler = null;
    if (aPrefix.equals("pega") || aPrefix.equals("p"))
    {
      handler = mRegisteredTags.get(aTag);
    }
    if (handler == null)
    {
      handler = mRegisteredTags.get("$default");
    }
    return handler;
  }

  /**
   * <p>Registers the handlers for all supported tags.
   */
  private void registerTagHandlers()
  {
    if (mContext==null)
    {
      mContext = new Context();
    }

    // Each handler is given this assembler. The map belongs to this assembler, not to the shared
    // Context.
    mRegisteredTags = new HashMap();

    registerTagHandler(new AcDataSourceTagHandler(this));
    registerTagHandler(new AssertTagHandler(this));
    registerTagHandler(new AutoCompleteTagHandler(this));
    registerTagHandler(new BundleTagHandler(this));
    registerTagHandler(new ChooseTagHandler(this));
    registerTagHandler(new ContentURLTagHandler(this));
    registerTagHandler(new DataSourceTagHandler(this));
    registerTagHandler(new DefaultTagHandler(this));
    registerTagHandler(new DsFieldHandler(this));
    registerTagHandler(new DsFieldsHandler(this));
    registerTagHandler(new FileTagHandler(this));
    registerTagHandler(new BinaryFileTagHandler(this));

    registerTagHandler(new ForEachTagHandler(this));
    registerTagHandler(new IncludeTagHandler(this));
    registerTagHandler(new KeyTagHandler(this));
    registerTagHandler(new ListToListHandler(this));
    registerTagHandler(new ListViewAndChartTagHandler(this));
    registerTagHandler(new LookupTagHandler(this));
    registerTagHandler(new OnlyOnceTagHandler(this));
    registerTagHandler(new OtherwiseTagHandler(this));
    registerTagHandler(new OptionTagHandler(this));
    registerTagHandler(new ParamTagHandler(this));

    registerTagHandler(new ReferenceTagHandler(this));
    registerTagHandler(new SaveTagHandler(this));
    registerTagHandler(new StaticTagHandler(this));
    registerTagHandler(new UrlTagHandler(this));
    registerTagHandler(new WhenTagHandler(this));
    registerTagHandler(new WithEmbeddedTagHandler(this));
    registerTagHandler(new WithPageTagHandler(this));
    registerTagHandler(new WithReferenceTagHandler(this));
  }

  /**
   * <p>The method to register an individual TagHandler under each of its
   * tag names.  Handlers without tag names are stored under the special
   * key "$default".
   *
   * @param aHandler The handler that generates code for one or more tags.
   */
  private void registerTagHandler(TagAssemblyHandler aHandler)
  {
    // A handler with null tag names becomes the $default handler. On a name collision the handler
    // registered later wins, so registration order matters.
    String[] names = aHandler.getTagNames();
    if (names == null)
    {
      mRegisteredTags.put("$default",aHandler);
    }
    else
    {
      for (String name : names)
      {
        mRegisteredTags.put(name,aHandler);
      }
    }
  }

  /**
   * <p>The method to acquire the active rule parameter.  This represents
   * the current 'Active' page that will be used when property references
   * are discovered.
   */
  public Object getActive()
  {
    return (mContext == null ? null : mContext.mActive);
  }

  /**
   * <p>The method to update the active rule parameter.  This represents
   * the current 'Active' page that will be used when property references
   * are discovered.
   * return the previous value of the active rule parameter
   */
  public Object putActive(Object aActive)
  {
    // Returns the previous active, so callers can restore it after their nested content, as the
    // do* methods here do with mActive.
    if (mContext==null)
    {
      mContext = new Context();
    }
    Object prevActive = mContext.mActive;
    mContext.mActive = aActive;

    return prevActive;
  }

  /**
   * <p>Acquire the code buffer for building stream content.</p>
   *
   */
  public CodeBuffer getCodeBuffer()
  {
    return getManager().getCodeBuffer();
  }

  /**
   * <p>Register trace information with the manager.
   */
  public void registerTraceInfoID(RuleTraceInfo aTraceInfo)
  {
    getManager().registerTraceInfoID(aTraceInfo);
  }

  /**
   * <p>Acquire the trace info identifier for an instance key.
   */
  public String getTraceInfoIDForKey(String aInsKey)
  {
    return getManager().getTraceInfoIDForKey(aInsKey);
  }

  /**
   * <p>Registers trace information for the given rule definition.
   *
   * @param aDefinition   the rule being added to the caller's trace list.
   */
  public void addTraceInfo(ClipboardPage aDefinition)
  {
    // Insert key of the rule definition.
    String sInsKey = aDefinition.getString("pzInsKey");
    //Get the key name for the definition
    String sKeyName = getKeyNameForDefinition(getThread(),aDefinition);

    // The trace info holds the insKey as ID, the key name from getKeyNameForDefinition, the
    // ruleset, its version and the optional update time.
    RuleTraceInfo rtiNew =
      new RuleTraceInfo(sInsKey,                // ID - insKey
                        sKeyName,              // key - instance name
                        aDefinition.getString("pyRuleSet"),
                        aDefinition.getString("pyRuleSetVersion"),
                        aDefinition.getStringIfPresent("pxUpdateDateTime"));

    getManager().registerTraceInfoID(rtiNew);
  }

  /**
   * <p>Acquire the Assembler support wrapper.</p>
   *
   */
  public IAssemblyStreamSupport getAssemblySupport()
  {
    return mSupportWrapper;
  }

  /**
   * <p>Produce the SHA-1 hash for a stream.  This is built using the
   * Instance Key (pzInsKey), followed by the pxUpdateDateTime.  Falls back
   * to the string hash code if the digest cannot be computed.
   */
  private String generateUniqueHash()
  {
    // Hashes insKey, an underscore and the update time. The same insKey and time always give the
    // same text, so the generated pxUniqueStreamHash and the UI assembly's hash match. BigInteger
    // drops leading zero digits, so the hex text can be shorter than 40 characters. The fallback
    // is the decimal hashCode, which may be negative.
    String uniqName = getDefinition().getString("pzInsKey") + "_" +
                      getDefinition().getStringIfPresent("pxUpdateDateTime");
    String streamHash = "";
    try
    {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      digest.reset();
      digest.update(uniqName.getBytes("UTF8"));

      streamHash = new BigInteger(1,digest.digest()).toString(16);
    }
    catch (NoSuchAlgorithmException e)
    {
      streamHash = String.valueOf(uniqName.hashCode());
    }
    catch (UnsupportedEncodingException e)
    {
      streamHash = String.valueOf(uniqName.hashCode());
    }
    return streamHash;
  }

  /**
   * <p>Generates the JSP code, wrapped in a separate private method that is
   * then called when bGenerateJSPinSeparateMethod is set.
   */
  private void generateMethodForJsp(boolean aIncludeThrows)
  {
    IGeneratedMethod mthd = null;
    // With the switch on, generateJSP's code goes into a new private method whose name comes from
    // createMethod and close, and a call to it is left in place. JSP streams declare throws
    // Throwable on that method. With the switch off, the code stays inline.
    if (bGenerateJSPinSeparateMethod)
    {
      mthd = createMethod("performStream",true);
      addCode("private void ");
      mthd.insertMethodName(mthd.put(""));
      if (aIncludeThrows)
      {
        addCode("() throws Throwable {\n");
      }
      else
      {
        addCode("() {\n");
      }
    }

    generateJSP();

    if (bGenerateJSPinSeparateMethod)
    {
      addCode("}\n");
      String mthdName = mthd.close();
      addCode("\n\t" + mthdName + "();\n\n");
    }
  }
}
