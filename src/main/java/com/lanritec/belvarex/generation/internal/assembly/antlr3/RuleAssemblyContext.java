/*
 * Holds the state for assembling code from one rule expression, drawn from the current thread, the
 * rule definition page and an optional assembler. The constructor takes the database and
 * dictionary from the thread context and copies class names from the rule page. It decodes the
 * expected-type generator into flags and, when an assembler is given, copies its editing mode,
 * parameters, pages and classes, declarative settings, known pages and unique-ID counter. During
 * assembly, callers record messages, used properties, instances and declarative references here,
 * and draw unique identifiers and cached variable names. propagateOutputToFirstUseAssembler then
 * pushes the recorded properties, instances, step-page flag and counter back to an assembler.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ast.expr.Expression;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativePropertyChecker;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.generation.external.assembly.PageClassLists;
import com.lanritec.belvarex.generation.external.assembly.PageDescriptorFactory;
import com.lanritec.belvarex.generation.internal.assembly.FUAInstance;
import com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl;
import com.lanritec.belvarex.generation.internal.assembly.FUAPagesAndClassesHelper;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.AbstractParseContextImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.Antlr4Semantics;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.ParsedExpressionResult;
import com.lanritec.belvarex.generation.internal.assembly.translator.GeneratedCodeImpl;
import com.lanritec.belvarex.generation.internal.library.LibraryUtilityBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.codegeneration.il.ILELBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each instance serves one expression assembly and holds mutable per-instance state (counter,
 * message lists, buffers). The two type maps are shared statics written only in the static
 * initializer.
 */
public class RuleAssemblyContext extends AbstractParseContextImpl implements AssemblyContext  {

	private static final String VERSION = ModuleVersion.register("$Id: RuleAssemblyContext.java 161957 2015-11-05 19:02:10Z SampleUser $");		
	private static final LogHelper oLog = new LogHelper(RuleAssemblyContext.class);
	/**
	 * Two-way lookup between generated-type names and integer codes, filled once by the static
	 * block; code 4, "Value", is the fallback in both directions.
	 */
	private static final Map oGeneratedTypeNameMap = new HashMap<>();
	private static final Map oGeneratedTypeValueMap = new HashMap<>();
	/**
	 * Counter behind getUniqueID. The constructor seeds it from the assembler's counter, and it is
	 * handed back in propagateOutputToFirstUseAssembler and getScopedContextSwitcher so
	 * identifiers keep counting across contexts.
	 */
	private int mSimpleID = 0;
	/**
	 * Assembler handle cast to FUAInstance. getFUAInstance users, noteDeclarativePropertyUsed, the
	 * inlining check and the variable-name cache all go through it, so they need a context built
	 * with an assembler.
	 */
	private FUAInstance mFUA;
	/**
	 * Set only when the assembler given to the constructor is a MultiStepContextAssembler;
	 * otherwise it stays null.
	 */
	private MultiStepContextAssembler mScopedFUA;
	private IPRThread mThread;
	private EngineDatabase mDatabase;
	private Dictionary mDictionary;
	private RulesetContext mEditContext;
	private boolean mIsEditing;
	private boolean mIsILEditing;
	private String mRuleClassName;
	private String mAppliesToClassName;
	private String mDefinedPrimaryPageClassName;
	/**
	 * Trimmed and lowercased repeat type, or null when the assembler gives none or only blanks.
	 */
	private String mCurrentRepeatType;
	private String mDeclarativeContextClassName;
	private String mDeclarativePageContext;
	private String mDeclarativeContextBehavior;
	private CodeGenerator mDeclarativeTarget;
	private boolean mIsDeclarativeRule;
	private boolean mIsDeclarativeInvoked;
	private boolean mIsSupportingLinkedReference;
	private boolean mIsLocatePageSupported;
	private String mLocatePageMethodName;
	private ClipboardPage mRuleDefinition;
	private ClipboardProperty mLocalVariables;
	private ClipboardProperty mRuleParameters;
	private ClipboardProperty mPageAndClasses;
	private PageDescriptor mPrimaryPage;
	private PageClassLists mNormalizedPagesAndClasses;
	/**
	 * Known page descriptors keyed by unquoted page name; only plain, undotted names reach this
	 * map.
	 */
	private Map mKnownPages;
	/**
	 * The three usage lists stay null until their first entry, and their getters return null in
	 * that case rather than an empty list.
	 */
	private List mDeclarativePropertiesUsed;
	private List mPropertiesUsed;
	private List<StringMap> mInstancesUsed;
	private boolean mIsStepPageChecked;
	/**
	 * Message lists are created on the first non-empty message; getErrorList, getWarningList and
	 * getInfoList return the live list or null.
	 */
	private List mErrorList = null;
	private List mWarningList = null;
	private List mInfoList = null;
	private boolean mHasExpectedTypeInfo = false;
	private TypeCodesJavaImpl mExpectedJavaType = null;
	private TypeCodesPegaImpl mExpectedPegaType = null;
	/**
	 * Default 4 is the "Value" code, the same fallback used by getCodeGeneratorTypeFromName.
	 */
	private int mExpectedGeneratedType = 4;
	private boolean mExpectedUseIfPresent = false;
	private boolean mExpectedAvoidJavaPropLookup = false;
	private boolean mExpectedMustHaveVariable = false;
	private boolean mExpectedForcePAndCLookup = false;
	private final PageDescriptorFactory mPageDescriptorFactory;
	private String mExpression = null;
	private int mDebugFlags = 0;
	private boolean mRefNameOnly = false;
	private boolean mForcePAndCLookup = false;
	private ArrayList mDeclarativeReferences = null;
	private boolean mAssemblingDeclarativePageContext;
	private boolean mGenerateLHSForPropertySet = false;
	private boolean mGenerateForCodeBlock = false;
	private String mLHS71OptimizedCode = null;
	/**
	 * Accumulated supporting code, created by appendSupportingCode and emptied by
	 * getSupportingCode.
	 */
	private StringBuilder mSupportingCode = null;

	static {
		oGeneratedTypeNameMap.put("ClipboardProperty", 1);
		oGeneratedTypeNameMap.put("Local", 2);
		oGeneratedTypeNameMap.put("Param", 3);
		oGeneratedTypeNameMap.put("Value", 4);
		oGeneratedTypeValueMap.put(1, "ClipboardProperty");
		oGeneratedTypeValueMap.put(2, "Local");
		oGeneratedTypeValueMap.put(3, "Param");
		oGeneratedTypeValueMap.put(4, "Value");
	}
	
	/**
	 * Lookup is case-sensitive, and unknown or null names yield 4; e.g. "Param" gives 3, but
	 * "param" gives 4.
	 */
	public static int getCodeGeneratorTypeFromName(String aName) {
		int value = 4;
		if (oGeneratedTypeNameMap.containsKey(aName)) {
			value = (Integer) oGeneratedTypeNameMap.get(aName);
		}	
		return value;
	}

	/**
	 * Reverse lookup; any code outside 1 to 4 falls back to "Value", e.g. 7 gives "Value".
	 */
	public static String getCodeGeneratorTypeFromValue(int aName) {
		String value = "Value";
		if (oGeneratedTypeValueMap.containsKey(aName)) {
			value = (String) oGeneratedTypeValueMap.get(aName);
		}
		return value;
	}

	/**
	 * aDefinition, aExpectedType and aFUA may each be null, and each non-null one fills its own
	 * group of fields. A thread context must be present, since the database and dictionary are
	 * read from ThreadContainer.
	 */
	public RuleAssemblyContext(PageDescriptorFactory aPageDescriptorFactory, ClipboardPage aDefinition, CodeGenerator aExpectedType, String aExpression, Assembler aFUA) {
		this.mErrorList = null;
		this.mWarningList = null;
		this.mInfoList = null;
		this.mDebugFlags = 0;
		this.mExpression = aExpression;
		this.mPageDescriptorFactory = aPageDescriptorFactory;
		this.mDeclarativeReferences = new ArrayList();
		this.mKnownPages = new HashMap();

		// The dictionary taken here may be replaced below by the edit context's dictionary while
		// editing.
		mThread = (IPRThread) ThreadContainer.get();
		mDatabase = (EngineDatabase)this.mThread.getDatabase();
		this.mDictionary =this.mThread.getDictionary();

		if (aDefinition != null) {
			this.mRuleDefinition = aDefinition;
			this.mRuleClassName = mRuleDefinition.getClassName();
			this.mAppliesToClassName = mRuleDefinition.getString("pyClassName");   //Initialize to Rule's applies to, may change for units
			// The primary page class starts as the applies-to class; the assembler's builder
			// supplies it only when the rule page gave none.
			this.mDefinedPrimaryPageClassName = this.mAppliesToClassName;
			this.mDeclarativeContextClassName = mRuleDefinition.getString("pyPageContextClass");
			this.mDeclarativeContextBehavior = mRuleDefinition.getString(".pyContextBehavior");
		}

		this.mForcePAndCLookup = (this.mIsDeclarativeRule || this.mIsDeclarativeInvoked);

		this.mHasExpectedTypeInfo = false;
		this.mExpectedJavaType = null;
		this.mExpectedPegaType = null;
		this.mRefNameOnly = false;
		this.mExpectedGeneratedType = 4;
		this.mExpectedUseIfPresent = false;
		this.mExpectedAvoidJavaPropLookup = false;
		this.mExpectedMustHaveVariable = false;
		this.mExpectedForcePAndCLookup=false;

		// Two marker generators, compared by identity, select the LHS and code-block modes. Any
		// other generator supplies the expected-type details.
		if (aExpectedType != null) {
			if (aExpectedType == GeneratedCodeImpl.getLHSForPropertySetInstance()) {
				this.mGenerateLHSForPropertySet = true;
			} else if (aExpectedType == GeneratedCodeImpl.getForCodeBlock()) {
				this.mGenerateForCodeBlock = true;
			} else {
				this.mHasExpectedTypeInfo = true;
				if (aExpectedType.getJavaType() != null) {
					this.mExpectedJavaType = TypeCodesJavaImpl.getFromName(aExpectedType.getJavaType());
				}
				if (aExpectedType.getPegaTypeName() != null) {
					this.mExpectedPegaType = TypeCodesPegaImpl.getFromName(aExpectedType.getPegaTypeName());
				}
				this.mRefNameOnly = aExpectedType.getRefNameOnly();
				this.mExpectedGeneratedType = aExpectedType.getGeneratedType();
				this.mExpectedUseIfPresent = aExpectedType.getUseIfPresent();
				this.mExpectedMustHaveVariable = aExpectedType.getMustHaveVariable();
				this.mExpectedAvoidJavaPropLookup = aExpectedType.getAvoidJavaPropertyLookup();
				this.mExpectedForcePAndCLookup = aExpectedType.getForcePAndCLookup();

				// This only raises the flag: a force already set stays set even if the expected
				// type does not ask for it.
				if (!this.mForcePAndCLookup) {
					this.mForcePAndCLookup = aExpectedType.getForcePAndCLookup();
				}
			}
		}
		// Expected-type info counts only when a Java or engine type name was resolved. A generator
		// with neither name leaves the flag false, although its other expected settings were still
		// copied.
		if ((this.mExpectedJavaType == null) && (this.mExpectedPegaType == null)) {
			this.mHasExpectedTypeInfo = false;
		}

		if (aFUA != null) {
			this.mIsEditing = aFUA.isEditing();
			this.mIsILEditing = aFUA.isILEditing();

			// While editing, rules and the dictionary come from the ruleset context of the rule
			// definition. If that lookup throws, the context stays null and the thread dictionary
			// remains in use.
			if (this.mIsEditing) {
				if (this.mRuleDefinition != null) {
					try {
						this.mEditContext = mDatabase.getRulesetContext(this.mRuleDefinition);
					} catch (DatabaseException dbe) {
						this.mEditContext = null;
					}
				}
				if (this.mEditContext != null) {
					this.mDictionary = this.mEditContext.getDictionary();
				}
			}

			if (this.mDefinedPrimaryPageClassName == null) {
				this.mDefinedPrimaryPageClassName = aFUA.getBuilder().getDefinedPrimaryPageClass();
			}
			this.mLocalVariables = aFUA.getLocalParameters();
			this.mRuleParameters = aFUA.getParameters();
			this.mPageAndClasses = aFUA.getPagesAndClasses();

			// Locate-page support needs both a method name from the assembler and a page name
			// starting with "locate" among the normalized pages and classes. mPageAndClasses is
			// assigned just above, so the normalization sees it.
			if (aFUA.getLocatePageMethodName() != null) {
			    if ( ! isLocateMethodRequired()) {
			        this.mIsLocatePageSupported = false;
			    }
			    else {
	                this.mIsLocatePageSupported = true;
	                this.mLocatePageMethodName = aFUA.getLocatePageMethodName();
			    }
			}
			else {
			    this.mIsLocatePageSupported = false;
			}

			// setDeclarativeRule and setDeclarativeInvoked also switch on the forced
			// pages-and-classes lookup when their flag is true.
			setDeclarativeRule(aFUA.isDeclarativeRule());
			this.mDeclarativeTarget = aFUA.getDeclarativeTarget();
			this.mDeclarativePageContext = aFUA.getDeclarativePageContext();
			setDeclarativeInvoked(aFUA.isDeclarativeInvoked());

			this.mFUA = (FUAInstance)aFUA.getBug11518Handle();
			if (aFUA instanceof MultiStepContextAssembler)
				mScopedFUA = (MultiStepContextAssembler) aFUA;

			if (aFUA.getCurrentRepeatType() == null) {
				this.mCurrentRepeatType = null;
			}
			else {
				// Example: a repeat type of "  Page " becomes "page". A value that is empty after
				// trimming is stored as null, so callers only need a null check.
				this.mCurrentRepeatType = StringUtils.toLowerCase(null, aFUA.getCurrentRepeatType().trim());
				if (this.mCurrentRepeatType.length() == 0) {
					this.mCurrentRepeatType = null;
				}
			}

			PageDescriptor primaryPage =  aFUA.getPrimaryDescriptor();
			if (primaryPage != null) {
				// The assembler's primary descriptor is passed through this context's factory, and
				// the factory's result is what gets stored.
				this.mPrimaryPage = mPageDescriptorFactory.createPageDescriptor(primaryPage);
			}
			
			// Each known page from the assembler's manager goes through addKnownPageDescriptor, so
			// dotted names, dotted classes and $-prefixed classes are dropped here as well.
			Map fuaPages = aFUA.getManager().getKnownPages();
			Iterator itr = fuaPages.values().iterator();
			while (itr.hasNext()) {
				PageDescriptor desc = (PageDescriptor) itr.next();
				addKnownPageDescriptor(desc.getPageName(), desc.getClassName());
			}

			// Seeds the counter with what the assembler's resetUniqueId returns for -1. A negative
			// result leaves the counter at zero, because resetSimpleID ignores negative values.
			resetSimpleID(aFUA.resetUniqueId(-1));
			this.setStepPageChecked(aFUA.isMyStepPageChecked());
			this.mAssemblingDeclarativePageContext = aFUA.isAssemblingDeclarativePageContext();
		}
	}

	/**
	 * The argument must also be an Assembler, since it is cast. Properties are replayed as (class,
	 * property, page) triples in recording order, then instances, and the ID counter is written
	 * last.
	 */
	public void propagateOutputToFirstUseAssembler(FirstUseAssembler aFUA) {
		Assembler fua = (Assembler)aFUA;
		fua.setMyStepPageChecked(this.isStepPageChecked());

		if (this.mPropertiesUsed != null) {
			Object triple[];
			Iterator itr = this.mPropertiesUsed.iterator();
			while (itr.hasNext()) {
				triple = (Object[])itr.next();
				fua.notePropertyUsed((String)triple[0], (String)triple[1], (PageDescriptor)triple[2]);
			}
		}

		if (this.mInstancesUsed != null) {
			StringMap map;
			Iterator itr = this.mInstancesUsed.iterator();
			while (itr.hasNext()) {
				map = (StringMap)itr.next();
				fua.noteInstanceUsed(map);
			}
		}

		//Propagate mSimpleID back to Assembler instance
		fua.resetUniqueId(mSimpleID);
	}

	@Override
	public void setExpression(String aExpression) {
		this.mExpression = aExpression;
	}

	/**
	 * Setting true forces the pages-and-classes lookup; setting false leaves the force flag as it
	 * was.
	 */
	@Override
	public void setDeclarativeRule(boolean aIsDeclarativeRule) {

		this.mIsDeclarativeRule = aIsDeclarativeRule;
		if (this.mIsDeclarativeRule) {
			setForcePAndCLookup(true);
		}
	}

    /**
     * Determine whether any page name in the normalized pages and classes
     * starts with the locate method prefix.
     * 
     * @return True if a locate page name is present.
     */
    @Deprecated 
    private boolean isLocateMethodRequired()
    {
        boolean isLocateMethodRequired = false;
        // The first call caches the normalized pages and classes, so later calls do not see
        // changes to the pages-and-classes property.
        List<String> pageNameList = getNormalizedPagesAndClasses().getPageNames();
        Iterator<String> itr = pageNameList.iterator();
        while (itr.hasNext()) {
            String name = itr.next();
            // The prefix test is case-sensitive: "locatePage" matches, "LocatePage" does not. The
            // loop stops at the first match.
            if(name.startsWith("locate"))
            {
                isLocateMethodRequired = true;
                break;
            }
        }
        return isLocateMethodRequired;
    }
	
	
	@Override
	public void setDeclarativeInvoked(boolean aIsDeclarativeInvoked) {
		// Like setDeclarativeRule, only a true value touches the force flag.
		this.mIsDeclarativeInvoked = aIsDeclarativeInvoked;
		if (this.mIsDeclarativeInvoked) {
			setForcePAndCLookup(true);
		}
	}


	@Override
	public void addKnownPageDescriptor(String aPageName, String aClassName) {
	    // Null names, names empty after unquoting, dotted page or class names and $-prefixed class
	    // names are ignored without notice. A later entry for the same page name replaces the
	    // earlier one. Example: page "Order" with class "Data-Order" is stored, but "Order.Items"
	    // is not.
	    if (aPageName == null || aClassName == null) {
            return;
        }
        
        aPageName = StringUtils.unquote(aPageName);
        aClassName = StringUtils.unquote(aClassName);

        if (aPageName.length() == 0) {
            return;
        }

        if (aClassName.length() == 0) {
            return;
        }

        // The pageName can be in the embedded property format, we don't want to include these names
        if (aPageName.indexOf('.') >= 0) {
            return;
        }

        // The className can be a fully-qualified instance label with interior dots.  We only
        // want to store non-dotted (direct) classNames.
        if (aClassName.indexOf('.') >= 0) {
            return;
        }

        // Class names with a $ prefix identify fully-qualified descriptors
        if (aClassName.charAt(0) == '$') {
            return;
        }

        PageDescriptor result = mPageDescriptorFactory.createPageDescriptor(aPageName, aClassName, true, false);

        this.mKnownPages.put(aPageName, result);
        return;
	}

	@Override
	public void setStepPageChecked(boolean aValue) {
		this.mIsStepPageChecked = aValue;
	}

	/**
	 * Returns the previous counter. A negative argument only reads it, e.g. resetSimpleID(-1)
	 * returns the current value and changes nothing.
	 */
	public int resetSimpleID(int aNewValue) {
		int old = this.mSimpleID;
		if (aNewValue >= 0) {
			this.mSimpleID = aNewValue;
		}
		return old;
	}

	@Override
	public FUAInstance getFUAInstance() {
		return this.mFUA;
	}

	@Override
	public void noteDeclarativePropertyUsed(String aPropertyName, String aChangeType) {
		// Forwards at once to the assembler's manager, unlike lazilyNoteDeclarativePropertyUsed,
		// which only records the pair locally.
		this.mFUA.mManager.noteDeclarativePropertyUsed(aPropertyName, aChangeType);
	}

	@Override
	public String getAppliesToClassName() {
		return mAppliesToClassName;
	}

	@Override
	public String getCurrentRepeatType() {
		return mCurrentRepeatType;
	}

	@Override
	public Database getDatabase() {
		return mDatabase;
	}

	@Override
	public String getDeclarativeContextBehavior() {
		return mDeclarativeContextBehavior;
	}

	@Override
	public String getDeclarativeContextClassName() {
		return mDeclarativeContextClassName;
	}

	@Override
	public String getDeclarativePageContext() {
		return mDeclarativePageContext;
	}

	@Override
	public CodeGenerator getDeclarativeTarget() {
		return mDeclarativeTarget;
	}

	@Override
	public String getDefinedPrimaryPageClassName() {
		return mDefinedPrimaryPageClassName;
	}

	@Override
	public Dictionary getDictionary() {
		return mDictionary;
	}

	@Override
	public RulesetContext getEditContext() {
		return mEditContext;
	}

	@Override
	public int getExpectedGeneratedType() {
		return mExpectedGeneratedType;
	}

	@Override
	public TypeCodesPegaImpl getExpectedPegaType() {
		return mExpectedPegaType;
	}

	@Override
	public String getExpression() {
		return mExpression;
	}

	@Override
	public boolean getForcePAndCLookup() {
		return mForcePAndCLookup;
	}

	@Override
	public ClipboardProperty getLocalVariables() {
		return mLocalVariables;
	}

	@Override
	public PageClassLists getNormalizedPagesAndClasses() {
		// Normalized once on first request and cached; a null pages-and-classes property is passed
		// to the helper as is.
		if (mNormalizedPagesAndClasses == null) {
			mNormalizedPagesAndClasses = FUAPagesAndClassesHelper.normalizePagesAndClasses(getPagesAndClasses());
		}
		return mNormalizedPagesAndClasses;
	}

	@Override
	public PageDescriptor getPageDescriptor(String aPageName, boolean aFlagMissing) {
		// Resolution uses both the assembler and this context's known pages; aFlagMissing is
		// handed to the helper unchanged.
		return FUAPagesAndClassesHelper.getPageDescriptor(mFUA, mKnownPages, aPageName, aFlagMissing);
	}


	private ClipboardProperty getPagesAndClasses() {
		return mPageAndClasses;
	}

	@Override
	public PageDescriptor getPrimaryPageDescriptor() {
		return mPrimaryPage;
	}

	@Override
	public String getRuleClassName() {
		return mRuleClassName;
	}

	@Override
	public ClipboardPage getRuleDefinition() {
		return mRuleDefinition;
	}

	@Override
	public ClipboardProperty getRuleParameters() {
		return mRuleParameters;
	}

	@Override
	public PRThread getThread() {
		return mThread;
	}

	@Override
	public boolean hasErrors() {
		if (mErrorList == null)
			return false;
		return ! mErrorList.isEmpty();
	}

	@Override
	public boolean isEditing() {
		return mIsEditing;
	}

	@Override
	public boolean isILEditing() {
		return mIsILEditing;

	}

	@Override
	public void addDeclarativeReference(DeclarativeReference aReference) {
			// The list is null after clearDeclarativeReferences, so it is recreated here on
			// demand.
			if ( mDeclarativeReferences == null ) {
				mDeclarativeReferences = new ArrayList(); 
			}
			mDeclarativeReferences.add(aReference);
	}

	@Override
	public void addInfo(String aMessage) {
		// Null and empty messages are dropped, and duplicates are kept; the same rule holds for
		// addError and addWarning.
		if ((aMessage == null) || (aMessage.length() == 0)) {
			return;
		}
		if (mInfoList == null) {
			mInfoList = new ArrayList();
		}
		mInfoList.add(aMessage);
	}

	@Override
	public void addError(String aMessage) {
		if ((aMessage == null) || (aMessage.length() == 0)) {
			return;
		}
		if (mErrorList == null) {
			mErrorList = new ArrayList();
		}
		mErrorList.add(aMessage);
	}

	@Override
	public void addError(List aMessage) {
		// A null or empty list adds nothing. Otherwise every element is appended as given, without
		// the per-message emptiness check of the String overload.
		if ((aMessage == null) || (aMessage.size() == 0)) {
			return;
		}
		if (mErrorList == null) {
			mErrorList = new ArrayList();
		}

		mErrorList.addAll(aMessage);
	}
	
	@Override
	public void addWarning(String aMessage) {
		if ((aMessage == null) || (aMessage.length() == 0)) {
			return;
		}
		if (mWarningList == null) {
			mWarningList = new ArrayList();
		}
		mWarningList.add(aMessage);
	}

	@Override
	public void lazilyNoteDeclarativePropertyUsed(String aPropertyName, String aChangeType) {
		if (mDeclarativePropertiesUsed == null) {
			mDeclarativePropertiesUsed = new ArrayList();
		}
		// Stored as two-element arrays of property name and change type, returned as a copied list
		// by getDeclarativePropertiesUsed.
		mDeclarativePropertiesUsed.add(new String[]{aPropertyName, aChangeType});
	}

	@Override
	public void notePropertyUsed(String aClassName, String aPropertyName, PageDescriptor aResolvedAgainstPage) {
		if (mPropertiesUsed == null) {
			mPropertiesUsed = new ArrayList();
		}
		// The array layout (class name, property name, page) is what
		// propagateOutputToFirstUseAssembler reads back by index, so both must change together.
		mPropertiesUsed.add(new Object[]{aClassName, aPropertyName, aResolvedAgainstPage});
	}

	@Override
	public void noteInstanceUsed(StringMap aKeys) {
		if (this.mInstancesUsed == null) {
			this.mInstancesUsed = new ArrayList();
		}
		// Each call adds a new HashStringMap built from the keys; repeated keys produce repeated
		// entries.
		this.mInstancesUsed.add(new HashStringMap(aKeys));
	}


	@Override
	public void setDebugFlags(int aDebugFlags) {
		this.mDebugFlags = aDebugFlags;
	}

	@Override
	public void setForcePAndCLookup(boolean aForcePAndCLookup) {
		this.mForcePAndCLookup = aForcePAndCLookup;
	}

	@Override
	public TypeCodesJavaImpl getExpectedJavaType() {
		return mExpectedJavaType;
	}

	@Override
	public boolean getRefNameOnly() {
		return mRefNameOnly;
	}

	@Override
	public boolean hasExpectedTypeInfo() {
		return mHasExpectedTypeInfo;
	}

	@Override
	public boolean isDeclarativeInvoked() {
		return mIsDeclarativeInvoked;
	}

	@Override
	public boolean isDeclarativeRule() {
		return mIsDeclarativeRule;
	}

	@Override
	public boolean getExpectedUseIfPresent() {
		return mExpectedUseIfPresent;
	}

	@Override
	public boolean getExpectedAvoidJavaPropertyLookup() {
		return mExpectedAvoidJavaPropLookup;
	}

    @Override
    @Deprecated
    public String getLocatePageMethodName()
    {
        return mLocatePageMethodName;
    }

    @Override
    @Deprecated
    public boolean getLocatePageSupported()
    {
        return mIsLocatePageSupported;
    }

	@Override
	public boolean getExpectedForcePAndCLookup() {
		return mExpectedForcePAndCLookup;
	}

	@Override
	public boolean getExpectedMustHaveVariable() {
		return mExpectedMustHaveVariable;
	}

    public MultiStepContextAssembler.ScopedContextSwitcher getScopedContextSwitcher() {
        // Requires a multi-step assembler. The counter is pushed to the scoped assembler first, so
        // it continues from this context's identifiers.
        mScopedFUA.resetUniqueId(mSimpleID);
        // The scope name is null when the assembler has no step page.
        String scopeName = (mFUA.getStepPage() == null) ? null : mFUA.getStepPage().getScopeName();
        String label = getExpression();
        
        // Context-switch expressions are not used as labels
        label = label.startsWith("targetcontext(") || label.startsWith("sourcecontext(") ? "" : label;
        // Only the first line becomes the label, e.g. "a\nb" gives "a". A newline at index 0
        // leaves the label whole, because the check is eol > 0.
        final int eol = label.indexOf('\n');
        if (eol > 0)
            label = label.substring(0, eol);
        // $Any is not passed on as a label
        if ("$Any".equals(label)) 
        	label = "";
        MultiStepContextAssembler.ScopedContextSwitcher switcher = mScopedFUA.createScopedContextSwitcher(scopeName, label);
        return switcher;
    }

    @Override
	public int getDebugFlags() {
		return mDebugFlags;
	}

    @Override
	public List getDeclarativeReferences() {
		// Returns a shallow copy, so callers cannot change the stored list, or null after
		// clearDeclarativeReferences.
		if (mDeclarativeReferences == null) {
			return null;
		}
		return (List) mDeclarativeReferences.clone();
	}

	@Override
	public void clearDeclarativeReferences() {
		// After this, getDeclarativeReferences returns null until addDeclarativeReference
		// recreates the list.
		mDeclarativeReferences = null;
	}

    @Override
	public List getErrorList() {
		return mErrorList;
	}

	@Override
	public boolean getGenerateForCodeBlock() {
		return this.mGenerateForCodeBlock;
	}

	@Override
	public boolean getGenerateLHSForPropertySet() {
		return mGenerateLHSForPropertySet;
	}

	@Override
	public void setLHS71OptimizedCode(String aCode) {
		this.mLHS71OptimizedCode = aCode;
	}

	@Override
	public String getLHS71OptimizedCode() {
		return this.mLHS71OptimizedCode;
	}
	
	@Override
	public List getInfoList() {
		return mInfoList;
	}

	@Override
	public List getPropertiesUsed() {
		// Returns a copy of the triples list, or null when nothing was recorded.
		if (mPropertiesUsed == null) {
			return null;
		}
		return new ArrayList(mPropertiesUsed);
	}

	@Override
	public List getWarningList() {
		return mWarningList;
	}

	@Override
	public boolean hasDebugFlags(int aDebugFlags) {
		// True when any requested bit is set. For example, with flags 5, asking for 4 gives true
		// and asking for 10 gives false.
		return ((mDebugFlags & aDebugFlags) != 0);
	}

	@Override
	public boolean isStepPageChecked() {
		return mIsStepPageChecked;
	}

	@Override
	public String getUniqueID(String aPrefix) {
		// The counter is pre-incremented, so the first ID after a zero counter ends in 1. Example:
		// prefix "pRef_" with counter 4 gives "pRef_5", and prefix "my-var" with counter 0 gives
		// "my_var1".
		StringBuilder name = fixInBuffer(aPrefix);
		// The numeric suffix follows the prefix directly, without a '_' separator
		name.append(++mSimpleID);
		return StringBuilderFactory.exchangeForString(name);
	}

	private static StringBuilder fixInBuffer(String aSource) {
		// Sixteen extra characters leave room for the decimal suffix.
		int len = (aSource == null) ? 16 : aSource.length()+16;
		StringBuilder name = StringBuilderFactory.acquire(len);

		// A null or empty prefix gives an empty buffer, so the ID is the number alone, e.g. "7".
		if (aSource == null || aSource.length() == 0) {
			return name;
		}
		
		name.append(aSource);
		// Invalid characters become '_', e.g. "9abc" becomes "_abc" and "a-b" becomes "a_b". '$'
		// is a valid identifier character and is kept.
		if (!Character.isJavaIdentifierStart(name.charAt(0))) {
			name.setCharAt(0,'_');
		}
		for (int idx=1; idx < aSource.length(); idx++) {
			if (!Character.isJavaIdentifierPart(name.charAt(idx))) {
				name.setCharAt(idx, '_');
			}
		}
		return name;
	}

	@Override
	public ClipboardPage openRule(StringMap aKeyPage, boolean aForceDBOpen) throws DatabaseException {
		// While editing, rules open through the edit ruleset context unless a database open is
		// forced. If the edit context could not be obtained, the database is used instead.
		if (isEditing() && !aForceDBOpen && getEditContext() != null) {
			return getEditContext().openDefault(aKeyPage);
		}
		return getDatabase().openDefault(aKeyPage, false);
	}

	@Override
	public List getDeclarativePropertiesUsed() {
		// Returns a copy of the pairs list, or null when nothing was recorded.
		return (this.mDeclarativePropertiesUsed == null) ? null : new ArrayList(this.mDeclarativePropertiesUsed);
	}


	@Override
	public boolean isAssemblingDeclarativePageContext() {
		return this.mAssemblingDeclarativePageContext;
	}

	@Override
	public boolean isSupportingLinkedReference() {
		return this.mIsSupportingLinkedReference;
	}

	@Override
	public void setIsSupportingLinkedReference(
			boolean aIsSupportingLinkedReference) {
		this.mIsSupportingLinkedReference = aIsSupportingLinkedReference;
	}

	@Override
	public PageDescriptorFactory getPageDescriptorFactory() {
		return mPageDescriptorFactory;
	}

    @Override
    public MultiStepContextAssembler getScopedFUA() {
        return mScopedFUA;
    }

    
    @Override
    public String getSupportingCode() {
        // Draining read: it returns the accumulated text and clears the buffer, so a second call
        // returns "" until more is appended.
        String result = this.mSupportingCode == null ? "" : this.mSupportingCode.toString();
        this.mSupportingCode = null;
        return result;
    }

    @Override
    public StringBuilder appendSupportingCode(String aText) {
        // The buffer is created on first use with room for 512 characters and returned, so callers
        // can keep appending to it before it is drained.
        if (this.mSupportingCode == null) {
            this.mSupportingCode = new StringBuilder(512); 
        }
        this.mSupportingCode.append(aText);
        return this.mSupportingCode;
    }
	
	/**
	 * Whether rule references are resolved at runtime.
	 */
	@Override
	public boolean isRufRuntimeResolutionEnabled(){
		// Reads a static flag, so the answer is the same for every context.
		return RUFReferenceHelper.rufRuntimeResolution;
	}
	
	@Override
	public boolean isDataPageName(String aName){
		return PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(aName);
	}
	
	@Override
	public DeclarativePageDefinition getDataPageDefinition(String aPageName){
		return ((IPRRequestor)this.getThread().getRequestor()).getDataPageDefinition(aPageName, this.getThread());
	}
	
	@Override
	public ParsedExpressionResult applySemantics(IPRNodeInfo aNode){
		// A new analyzer is made on each call, and the node must be a PRNodeInfo, since it is
		// cast.
		Antlr4Semantics analyzer = new Antlr4Semantics();
		
		//Use first stage
		return analyzer.applySemantics(this, (PRNodeInfo)aNode, 0);
	}

	@Override
	public DeclarativePropertyChecker getDeclarativePropertyChecker() {
		return PREngineProvider.getExec().getDeclarativeCacheManager();
	}

	@Override
	public boolean isInliningProbited() {
		// Inlining is reported as prohibited when the generator uses a vtable for the assembler's
		// aspect; this needs an assembler.
		return PREngineProvider.getGen().useVTableFor(this.getFUAInstance().getAspect());
	}

	@Override
	public boolean isAnyPropertyReference(String propName){
		return EngineDictionary.getStaticCaller().isAnyPropertyReference(propName);
	}

	@Override
	public boolean isAnyPropertyAssoc(String propName){
		return EngineDictionary.getStaticCaller().isAnyPropertyAssoc(propName);
	}
	
	@Override
	public PRExecProvider getExec() {
		return PREngineProvider.getExec();
	}
	
	public ILELBridge getILELBridge(){
		return this.getFUAInstance().getILELBridge(this,this.getDictionary());
	}

	@Override
	public PageDescriptor detectPageInPagesAndClasses(List<String> aReference) {
		return FUAPagesAndClassesHelper.detectPageInPagesAndClasses(this,aReference);
	}

	@Override
	public Collection doLibraryCall(RulesetContext aRulesetContext, String aFunctionName, int aNumOfParams) {
		return LibraryUtilityBase.doLibraryCall(aRulesetContext, aFunctionName, aNumOfParams);
	}

	
    @Override
    public String calculateStaticVariableNameForArrayExpression(String arrayExpr) {
        // Array expressions share the property-reference buffer with the prefix "pRef_", so two
        // array expressions that print the same get one variable name.
        return getVarNameForExpression(arrayExpr, false, "pRef_");
    }

    /**
     * The expression is parsed and its printed form used as the cache key, so "a . b" and "a.b"
     * share a name. New names come from getUniqueID, so the counter advances only on a cache miss.
     * A parse failure is logged at debug level and yields null.
     */
    private String getVarNameForExpression(String expression, boolean forQuery, String varPrefix) {
        String varName = null;
        String prefix = varPrefix;

        try {
            Expression javaParseExpression = JavaParser.parseExpression(expression);

            String normalized = javaParseExpression.toString();

            Map<String, String> expBuffer = null;
            if (forQuery) {
                // Prefix is derived from the query field type, e.g. "fooType_"
                prefix = FUAManagerImpl.queryFieldType(javaParseExpression); 
                // Only the first character is lowercased before the underscore is appended; for
                // queries the varPrefix argument is replaced entirely.
                prefix = prefix.substring(0,1).toLowerCase()+prefix.substring(1)+"_";
                // Query names and property names use separate buffers on the manager, so one
                // expression text can map to different names in each.
                expBuffer = this.mFUA.getManager().getQueryRefBuffer(); 
            } else {
                expBuffer = this.mFUA.getManager().getPropRefBuffer();
            }
            
            // Reuse the variable name already assigned to the same normalized expression
            varName = expBuffer.get(normalized);

            if (varName == null) {
                varName = this.getUniqueID(prefix);

                expBuffer.put(normalized, varName);
            }
        } catch (ParseProblemException pp) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Failed to parse the given expression: " + expression, pp);
            }
        }

        return varName;
    }

    @Override
    public String calculateStaticVariableNameForQuery(String queryBuilderExpr) {
        // The check is case-insensitive, so "Stream" or "STREAM" is also refused. It reads the
        // aspect from the assembler, which must therefore be present.
        if ("stream".equalsIgnoreCase(mFUA.getAspect()))
            throw new IllegalStateException();

        return getVarNameForExpression(queryBuilderExpr, true, "query_");
    }
}
