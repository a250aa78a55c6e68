package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.runtime.AbstractActivity;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Iterator;
import java.util.Map;

/**
 * Generates the Java source for an activity rule. Per-step method generation is handed to
 * ActivityAssemblerImpl, which works on the shared mContext rather than on this object.
 */
public class ActivityAssembler extends Assembler implements JavaGenerator
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
	public static final String VERSION   = ModuleVersion.register("$Id: ActivityAssembler.java 0 2019-10-10 14:59:01Z - $");

	/**
	 * Indicates if we should attempt to "reuse" Activity classes in the FUA scheme or not. When reuse is
	 * enabled without inlining, the generated class also implements the FUAReusable interface.
	 */
	protected boolean mReuseActivities = false;

	// the logging object
	private static final LogHelper oLog = new LogHelper(ActivityAssembler.class);

	// -------------------------------------------------------------------
	// Context information
	// -------------------------------------------------------------------
	protected ActivityAssemblerContext mContext = null;

	// -----------------------------
	// Constants for steptype
	// -----------------------------
	protected static final int STEP_TYPE_ACTIVITY   = 1;
	protected static final int STEP_TYPE_JAVA       = 2;
	protected static final int STEP_TYPE_FLOW       = 3;
	protected static final int STEP_TYPE_METHOD     = 4;
	protected static final int STEP_TYPE_COLLECTION = 5;

	// Repeat types
	public static final String REPEAT_TYPE_EMBEDDED      = "embedded";
	public static final String REPEAT_TYPE_PAGE          = "page";
	public static final String REPEAT_TYPE_PROPERTYLIST  = "propertylist";
	public static final String REPEAT_TYPE_PROPERTYGROUP = "propertygroup";

	public String getDefinedPrimaryPageClass()
	{
		return mContext.mPrimaryPageClass;
	}

	public ActivityAssembler(FirstUseAssembler aFua)
	{
		super((Assembler) aFua);
		// A nested assembler built from another ActivityAssembler shares that assembler's context
		// object, so both see the same step state and collections.
		if (aFua instanceof ActivityAssembler)
			mContext = ((ActivityAssembler) aFua).mContext;
		else if (aFua == null)
		{
			// A top-level assembler owns a fresh context whose mFUA points back at it.
			mContext = new ActivityAssemblerContext();
			mContext.mFUA = this;
		}

		// If the setting is absent, reuse follows noInlining(), so it is on by default only when
		// inlining is off.
		mReuseActivities = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/nofua/vtable/reuseactivities", (noInlining()));
	}

	@Override
	public void finishCtor(IExecutable aCaller, String aPrimaryPageClassForAssembly)
	{
		// The collections are created here because initializeNewDefinition clears mStepLabels and
		// mStepLabelReferences, and addStepLabel writes to them directly.
		mContext.allocateCollections();
		super.finishCtor(aCaller, aPrimaryPageClassForAssembly);
	}

	public String getInterfaceName()
	{
		// The reusable interface list applies only when both conditions hold. Reuse with inlining
		// still gets the plain list.
		if (noInlining() && mReuseActivities)
			return getFUAReuseableInterfaceName();
		return "com.lanritec.belvarex.pub.runtime.Activity" + ", " + "FUASupport" + ", "
				+ "WebAllowable" + ", "
				+ "com.lanritec.belvarex.priv.runtime.ITracerMetaData";
	}

	public String getFUAReuseableInterfaceName()
	{
		return "com.lanritec.belvarex.pub.runtime.Activity" + ", " + "FUAReusable" + ", "
				+ "FUASupport" + ", "
				+ "WebAllowable" + ", "
				+ "com.lanritec.belvarex.priv.runtime.ITracerMetaData";
	}

	public void addClassHeader(StringBuffer aCode)
	{
		mAssemblerBase.addClassHeaderForFUAReusable(aCode);
	}

	public String getPagesAndClassesName()
	{
		return ".pyPagesAndClasses";
	}

	public String getParametersName()
	{
		return ".pyParameters";
	}

	public String getLocalParametersName()
	{
		return ".pyLocalParameters";
	}

	public String getConstructorBody()
	{
		return ActivityAssemblerImpl.getConstructorBodyImpl(mContext);
	}

	public void methodHeader()
	{
		ActivityAssemblerImpl.methodHeaderImpl(mContext);
	}

	public String methodVersionHeader(int aVersion)
    {
       // The method name is made unique so that several version methods can coexist in one class.
       // The body opened here is closed by methodVersionFinish.
       String methodName = getUniqueID("performVersion");
       addCode("private void ").append(methodName).append("() {\n");
       return methodName;
    }

	public void methodInit()
	{
		ActivityAssemblerImpl.methodInitImpl(mContext);
	}

	public void methodBody(int aCircumstanceCount)
	{
		ActivityAssemblerImpl.methodBodyImpl(mContext, aCircumstanceCount);
	}

	public void methodClose()
	{
		ActivityAssemblerImpl.methodCloseImpl(mContext);
	}

	public void methodVersionFinish(int aVersion)
    {
       addCode("}\n");
    }

	public void methodFinish()
	{
		ActivityAssemblerImpl.methodFinishImpl(mContext);
	}

	public void methodCall(String aMethodName, ExpressionMap aKeys)
	{
		// if the intent is not to generate the whole methodCall logic as part of the
		// current method, aMethodName will be sent as null and we forward the call
		// to use the regular mechanism that expects the "keymap" to be passed in
		if (aMethodName == null)
		{
			String keys = getUniqueID("keys");	// used for a map of named inputs for the called method.

			// Builds the key-map declaration and its putString calls, emitting each call ahead of
			// its value expression and all of them ahead of the doActivity call.
			StringBuilder keyBuffer = StringBuilderFactory.acquire(256);
			addImport("com.lanritec.belvarex.pub.util.StringMap");
			addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
			addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
			keyBuffer.append("StringMap ").append(keys).append(" = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");

			// Each key name is written as a literal map key, and its expression supplies the
			// value.
			Iterator iter = aKeys.keySet().iterator();

			while (iter.hasNext())
			{
				String keyName = (String)iter.next();
				keyBuffer.append(keys).append(".putString(\"").append(keyName).append("\", ");
				addCode(keyBuffer.toString());
				keyBuffer.setLength(0);
				aKeys.getExpression(keyName).addExpression(true,false);
				keyBuffer.append(");\n");
			}

			// The buffer is emitted before the call so that the map is populated when doActivity
			// runs.
			addCode(StringBuilderFactory.exchangeForString(keyBuffer));
			addCode("tools.doActivity(").append(keys).append(", ");
			addCode(", tools.getStepPage(), tools.getParameterPage());\n");

			// Release the StringMap.
			addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(").append(keys).append(");\n");
		}
		else
		{
			// the method must be present in the class: just generate the method call
			addCode(aMethodName).append("()");
		}
	}

	public void methodCallVersion(String aVersionMethod) {
      addCode(aVersionMethod).append("();\n");
	}

	/**
	 * Generate a call to the method accessor for the given keys.
	 *
	 * @param aKeys
	 * @return always 0
	 */
	public byte methodAccess(ExpressionMap aKeys)
	{
		// Always takes the key-map path by passing a null method name.
		this.methodCall(null, aKeys);
		return (byte) 0;
	}

	public void methodAbsent(String aMsgDescr)
	{
		// Emits a throw, so a missing method fails when the generated code runs, not during
		// assembly.
		addCode("throw new UnresolvedAssemblyError(");
		newStringExpression(aMsgDescr, true).addExpression(true, false);
		addCode(");\n");
		addImport("com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError");
	}

	/**
	 * A helper function for ActivityAssemblerImpl trying to determine the class of the page which will be used as
	 * the step page, while creating a PageDescriptor for this page. The class is guessed through the
	 * AssemblerHelper, falling back to the class of the current step page or the primary page.
	 */
	public static final PageDescriptor guessPageClass(ActivityAssemblerContext aContext, String aReference, ClipboardProperty aPropertyForError)
	{
		PageDescriptor defaultDescriptor = null; // the fallback value
		String defaultClass = null;

		if (oLog.isDebugEnabled())
		{
			oLog.debug(StringUtils.concat(0, "guessPageClass, entry: ", aReference));
		}
		// bypass class resolution if this is for primary
		if (aReference.equalsIgnoreCase("primary"))
		{
			return aContext.mFUA.getPrimaryDescriptor();
		}

		// the step page can be different from the primary page class
		boolean isNestedStep = aContext.mCurrentStepContext.mHasParentStep;
		// The default page is chosen in this order: the step's own page, then the parent step's
		// page for a nested step, then the primary page.
		if (aContext.mCurrentStepContext.mStepPageDescriptor != null)
		{
			defaultDescriptor = aContext.mCurrentStepContext.mStepPageDescriptor;
			defaultClass = aContext.mCurrentStepContext.mStepPageClass;
		}
		else
		{
			if (isNestedStep)
			{
				defaultDescriptor = aContext.mCurrentStepContext.mParentStep.mStepPageDescriptor;
				defaultClass =  aContext.mCurrentStepContext.mParentStep.mStepPageClass;
			}
			else
			{
				defaultDescriptor = aContext.mFUA.getPrimaryDescriptor();
				defaultClass = aContext.mPrimaryPageClass;
			}
		}

		// more sanity check
		if (! defaultClass.equalsIgnoreCase(defaultDescriptor.getClassName()))
		{
			throw new IllegalStateException("Type mismatch: " + defaultClass + " != " + defaultDescriptor.getClassName());
		}

		/*
		 * Now see if our best guess about page class can be refined.
		 */
		String guessedClass = null;
		if (aReference != null && aReference.length() > 0)
		{
            guessedClass = PREngineProvider.getExec().getAssemblerHelper().guessPageClassReturningNullOnUnknown(aContext.mFUA, aReference, isNestedStep, defaultDescriptor.getClassName());
            // A message is recorded only while editing and only when a property was supplied.
            // FUAActivityHelper.wasActivityCreatedInPRPCVersion(aContext, 7) decides which form
            // the message takes.
            if (((aPropertyForError != null) && (guessedClass == null) && aContext.mFUA.isEditing()) )
            {
            	if (FUAActivityHelper.wasActivityCreatedInPRPCVersion(aContext, 7))
            	{
            		aPropertyForError.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzInvalid-PageReference");
            	}
            	else
            	{
            		HashStringMap hsm = new HashStringMap();
            		hsm.put ( "Reference", aReference );
            		AssemblerHelperImpl.addGuardrailMessage(null, "pxNotDefinedPC", hsm, null, aContext.mActivityDefinition);
            	}
            }
		} // other than null or empty string, guess the class for the Page

		if (guessedClass != null)
		{
			oLog.debug(String.format("In ActivityAssembler.guessPageClass, the class of page %s has been guessed to be: %s", aReference, guessedClass));
			// A guessed class is never marked as the primary page for assembly.
			return aContext.mFUA.createPageDescriptor(aReference, guessedClass, true, false, false);
		}
		else
		{
			oLog.debug(String.format("In ActivityAssembler.guessPageClass, we could not guess the class of page %s , defaulting to: %s", aReference, defaultDescriptor.getClassName()));
			// fallback behavior, default to using the default descriptor's classname
			return aContext.mFUA.createPageDescriptor(aReference, defaultDescriptor.getClassName(), true, false, defaultDescriptor.isPrimaryPageForAssembly());
		}
	} // guessPageClass

	/**
	 * Requires a current step context whose repeat definition is set, otherwise getString fails on
	 * null.
	 */
	public static Map createForEachParamsMap(ActivityAssemblerContext mContext)
	{
		ClipboardPage repeatNode = mContext.mCurrentStepContext.mRepeatDefinition;

		String thisIterationProp = repeatNode.getString("pyForEachProperty");
		String thisStepBlockType = mContext.mCurrentStepContext.mRepeatTypeName;
		String stepPageName = mContext.mCurrentStepContext.mStepPageName;

		return AssemblerHelperImpl.createForEachParamsMap( thisIterationProp,
												thisStepBlockType,
												stepPageName,
												true );
	}

	/**
	 * Builds tracer metadata from the rule definition.
	 */
	public RuleTraceInfo getRuleTraceInfo()
	{
		IPRThread thread = (IPRThread)this.getThread();
		// Disable auto-chaining while reading the definition, restoring the previous setting afterwards
		boolean previousAutoChainSetting = false;
		// Auto-chaining is disabled only when a thread exists. The finally block restores the
		// previous value even if a read throws.
		if (thread != null)
		{
			previousAutoChainSetting = thread.getDisableAutoChaining();
			thread.setDisableAutoChaining(true);
		}
		try
		{
			ClipboardPage cpDefinition = getDefinition();
			String sInsKey = cpDefinition.getString("pzInsKey");
			String sKeyName = getKeyNameForDefinition(thread, cpDefinition);
			String sRuleSet = cpDefinition.getString("pyRuleSet");
			String sRuleSetVersion = cpDefinition.getString("pyRuleSetVersion");
			boolean bMayStart = cpDefinition.getBoolean("pyInputMayStart");
			boolean bAuthenticatedOnly = cpDefinition.getBoolean("pyAuthenticatedOnly");
			String sRolesPriviledges = null;
			String sActivityType = cpDefinition.getString(".pyActivityType");

			// Roles are joined with ", ", then ";" starts the privileges, which are joined with
			// ",". A privilege with a blank class uses the definition's pyClassName. Example:
			// roles A and B, privilege P1 in class C, and P2 with no class on class W give "A,
			// B;C.P1,W.P2".
			StringBuilder sbRolesPrivs = StringBuilderFactory.acquire(1024);
			Iterator iter = cpDefinition.getProperty("pyActivityRolesList").iterator();
			boolean bFirstRole = true;
			while(iter.hasNext()){
				ClipboardProperty propRoleEntry = (ClipboardProperty)iter.next();
				String sRoleName = propRoleEntry.getPageValue().getString("pyActivityRole");
				// Null role names are skipped. An empty role name is still appended.
				if (sRoleName != null) {
					if (bFirstRole) {
						sbRolesPrivs.append(sRoleName);
						bFirstRole = false;
					} else {
						sbRolesPrivs.append(", ").append(sRoleName);
					}
				}
			}
			iter = cpDefinition.getProperty("pyActivityPrivilegeList").iterator();
			boolean bFirstPriv = true;
			while(iter.hasNext()){
				ClipboardProperty propPrivEntry = (ClipboardProperty)iter.next();
				String sPrivClass = propPrivEntry.getPageValue().getString("pyPrivilegeClass");
				String sPrivName = propPrivEntry.getPageValue().getString("pyPrivilegeName");
				// Privileges with null or whitespace-only names are skipped, so they add no
				// separator.
				if (sPrivName != null && !sPrivName.trim().equals("")) {
					if (bFirstPriv) {
						sbRolesPrivs.append(";");
						bFirstPriv = false;
					} else{
						sbRolesPrivs.append(",");
					}

					if (sPrivClass == null || sPrivClass.equals("")) {
						sbRolesPrivs.append(cpDefinition.getString("pyClassName")).append(".").append(sPrivName);
					} else {
						sbRolesPrivs.append(sPrivClass).append(".").append(sPrivName);
					}
				}
			}

			sRolesPriviledges = StringBuilderFactory.exchangeForString(sbRolesPrivs);

			ActivityTraceInfo atiEntry = new ActivityTraceInfo( sInsKey, sKeyName, sRuleSet, sRuleSetVersion, bMayStart, bAuthenticatedOnly, sRolesPriviledges, sActivityType,
					cpDefinition.getStringIfPresent("pxUpdateDateTime"), cpDefinition.getString("pxObjClass") );

			return (RuleTraceInfo) (Object) atiEntry;
		}
		finally
		{
			if (thread != null)
				thread.setDisableAutoChaining(previousAutoChainSetting);
		}
	}

	public Class<?> getExtensionClass()
	{
		return AbstractActivity.class;
	}
}
