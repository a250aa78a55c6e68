package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A simple container representing the context for each of the parsing steps
 * to be used during the generation of ActivityAssembler.
 */
public class ActivityAssemblerContext
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
	public static final String VERSION = ModuleVersion.register("$Id: ActivityAssemblerContext.java 0 2019-10-10 14:59:01Z - $");

    // the default names of a property or literal used as the pageName in lieu
	// of an actual name
	private static final String[] oDefaultPageNames = new String[] { "\"\"", "null", "" };

	public Assembler	mFUA;
	public int			mCircumstanceCount;

	// valid for the whole activity
	public ClipboardPage mActivityDefinition;
	public 	String				mInsHandle 				= "";
	public 	String				mActivityClass;
	public String				mActivityType;
	public String				mPrimaryPageClass;
	public String				mActivityName;
	boolean				 		mUsesLegacyAPI;

	// Used to collect the page and parameter names prior to emitting this
	// code into the constructor.
	public  List    		mPageParamList      = null;	// of ExpressionMap
	public  HashMap			mParameterVariables = null;	// of ClipboardPage
	public  HashMap			mLocalVariables     = null;	// of String
	public  Set				mStepLabels 		= null;	// of String
	public 	Set   			mStepLabelReferences= null;	// of ClipboardProperty, each containing a reference to a step label

	// Number of addressable steps in the activity
	public int 			mNumSteps;

	// The current step number we are in the process of compiling.
	public int 			mStepNum = -1;

	public boolean 			mMustEndConsolidatedBlock = false;
	public String[]		mStepPageNames = oDefaultPageNames;

	// the context we are currently parsing
	public ActivityAssemblerStepContext mCurrentStepContext;

	// this array contains a list of step context, which will be in the order of execution of the flattened steps, expanding the nested ones properly
	public ActivityAssemblerStepContext[] mAllStepContext;

	/**
	 * allocateCollections must have run first. Duplicate labels collapse because the collection is
	 * a set.
	 */
	public void addStepLabel(String aLabel)
	{
		mStepLabels.add(aLabel);
	}

	/**
	 * Records a step label reference, unless its value is blank.
	 *
	 * @param aReferenceProperty
	 */
	public void addStepLabelReference(ClipboardProperty aReferenceProperty)
	{
		// Blank or whitespace-only references are dropped and never checked against labels.
		String value = aReferenceProperty.getStringValue().trim();
		if (value.length() > 0)
		{
			mStepLabelReferences.add(aReferenceProperty);
		}
	}

	/**
	 * Each call replaces all five collections with new empty ones.
	 */
	public void allocateCollections()
	{
		mPageParamList = new ArrayList();
		mParameterVariables = new HashMap();
		mLocalVariables = new HashMap();
		mStepLabels = new HashSet();
		mStepLabelReferences = new HashSet();
	}

	// do some initialization for the activity that is about to be checked
	public void initializeNewDefinition(ClipboardPage aDefinition, int aCircumCount)
	{
		mActivityDefinition = aDefinition;
		mCircumstanceCount = aCircumCount;

		try
		{
			// A database failure leaves the handle empty so that generation can continue.
			mInsHandle = mFUA.getDatabase().getHandle(mActivityDefinition);
		}
		catch (DatabaseException aBadClassException) { mInsHandle = ""; }

		mPrimaryPageClass = mActivityDefinition.getString("pyClassName");
		mActivityName	  = mActivityDefinition.getString("pyActivityName");
		mActivityClass	  = mActivityDefinition.getString("pxObjClass");

        String versionValue = mActivityDefinition.getStringIfPresent(".pyJavaGenerateAPIVersion");
        // The legacy API is assumed when the version is missing or empty, or when it starts with
        // "02".
        mUsesLegacyAPI = versionValue == null || versionValue.length() <= 0 || versionValue.startsWith("02");

		mActivityType = mActivityDefinition.getString("pyActivityType");

		// Make sure we start in a clean state.
		mStepLabels.clear();
		mStepLabelReferences.clear();

		// get all the steps, that we need at the very outset
		ClipboardProperty theSteps = mActivityDefinition.getProperty(".pySteps");

		// The context of harvesting step information is maintained in 3 structures
		// - aAllStepsList : Contains information of the overall flattened steps (top level ones as well as the nested ones), in the order of execution
		// - mAllStepContext : contains flattened list of step context, same order as above, but array structure, instead of list, good to use during method generation
		// - mStepNum : this is used by a lot of other generation stuff. This basically represents the step number currently being processed (starting from 1) [: for a nested activity : e.g. for 1.1 : mStepNum == 2]
		List<ActivityAssemblerStepContext> aAllStepsList = new ArrayList<ActivityAssemblerStepContext>();

		// Flatten out the steps to also include the nested steps, in the order of execution.
		// mStepNum will be incremented to its appropriate level in the below method that is doing the flattening
		mStepNum = 0;
		// Starting at 0 makes the pre-increment in flattenNestedSteps number the first step 1.
		flattenNestedSteps(theSteps, aAllStepsList, false, null);

		// Starting at -1 makes the pre-increment fill index 0 first. Afterwards mStepNum equals
		// mNumSteps - 1, for example 4 for five steps.
		mStepNum = -1; // reset the step counter, as it will be used in the following loop again.
		mNumSteps = aAllStepsList.size();
		mAllStepContext = new ActivityAssemblerStepContext[mNumSteps];

		// loop through these stepcontext to create an array from the list
		for (ActivityAssemblerStepContext stepCtx : aAllStepsList)
		{
			mAllStepContext[++mStepNum] = stepCtx;
		}

		// since the last step will always end a method
		if (mNumSteps > 0 && mAllStepContext[mAllStepContext.length - 1] != null)
		{
			// The last flattened step always ends a method, whatever the page-change logic
			// decided.
			mAllStepContext[mAllStepContext.length - 1].mMustEndMethod = true;
		}

		// go through this list recursively to assign name to each step
		assignStepNames(aAllStepsList, null);

		mCurrentStepContext = null;
	}

	/**
	 * Loops through the list of step and assign names to them, this is needed while looking for step references, who might be direct one, or nested ones
	 * This is called recursively to assign names to nested activities first
	 *
	 * @param aStepsList
	 * @param aParentStepName : the parent name
	 */
	protected void assignStepNames(List<ActivityAssemblerStepContext> aStepsList, String aParentStepName)
	{
        // Each call keeps its own counter, so numbering restarts at 1 under every parent.
        int stepNum = 0;
		for (ActivityAssemblerStepContext stepCtx : aStepsList)
		{
			// A parent precedes its children in the flattened list, and recursion names the
			// children first. In the top-level pass, nested steps are therefore already named and
			// are skipped. Example: steps 1, 2 with two children, and 3 give "1", "2.1", "2.2",
			// "2.0", "3".
			if (!stepCtx.mHasParentStep)
			{
				String stepName = String.valueOf(++stepNum);
				stepCtx.mStepName = stepName.intern();
			}
			else
			{
				// the step name has already been assigned, skip it
				if (stepCtx.mStepName != null)
				{
					continue;
				}

				// Children take the parent's name before the ".0" suffix is added, which gives
				// "2.1" rather than "2.0.1".
				String stepName = StringUtils.concat(0, String.valueOf(aParentStepName), ".", String.valueOf(++stepNum));
				stepCtx.mStepName = stepName.intern();
			}

			// now see if there are any nested children, which needs to be worked out
			if (stepCtx.mHasNestedSteps && stepCtx.mNestedChildren != null)
			{
				assignStepNames(stepCtx.mNestedChildren, stepCtx.mStepName);

				// the parent of nested steps gets a ".0" suffix
				String dotPath = StringUtils.concat(0, stepCtx.mStepName, ".0");
				stepCtx.mStepName = dotPath.intern();
			}
		}
	}

	/**
	 * Set the focus for the step whose info will be active. Also reset the
	 * step page names to the defaults and clear the current repeat type.
	 */
	public void setCurrentStepContext(int aStepNum)
	{
		// aStepNum is a zero-based index, while mStepNum becomes one-based. The page names and
		// repeat type are reset so that the previous step's values do not carry over.
		mCurrentStepContext = mAllStepContext[aStepNum];
		// mStepNum provides the step number starting from 1
		mStepNum = aStepNum + 1;
		mStepPageNames = oDefaultPageNames;
		mFUA.setCurrentRepeatType(null);
	}

	/**
	 * This is a very sensitive piece of logic, which is going to put together a proper representation of the activity steps
	 * including the nested ones. Step context should be created in the order of execution. This will determine
	 * the proper step numbering, which is very important for GoTo resolution.
	 * A recursive call is made to this method to determine the nested step context.
	 *
	 * @param theSteps
	 * @param aAllStepsList : the context that will be updated, with the step context itself
	 * @param isNested : determines if the above step context is <I> nested</I> one
	 * @param aParentStep : most obviously the parent step context
	 *
	 */
	protected void flattenNestedSteps(ClipboardProperty theSteps, List aAllStepsList, boolean isNested, ActivityAssemblerStepContext aParentStep)
	{
		String lastStepPage = null;
		ActivityAssemblerStepContext prevStepContext = null;

		// Get the step page of all steps
		Iterator stepList = theSteps.iterator();
		while (stepList.hasNext())
		{
			// mStepNum is a shared field, so numbering continues across nesting levels in
			// execution order. Example: top-level steps 1, 2 (with two children) and 3 get the
			// numbers 1, 2, 3, 4, 5.
			mStepNum++;

			// Create a new step context and add it to the list of step context
			ActivityAssemblerStepContext stepContext = new ActivityAssemblerStepContext();
			// The step is added before its children are flattened, which keeps each parent ahead
			// of its nested steps.
			aAllStepsList.add(stepContext);

			// reset and setup the parent step, which is important during the flattening of nested sub steps
			if (isNested && aParentStep != null)
			{
				if (aParentStep.mNestedChildren == null)
				{
					aParentStep.mNestedChildren = new ArrayList();
				}
				aParentStep.mNestedChildren.add(stepContext);
				stepContext.mParentStep = aParentStep;
			}

			// Assign the step context
			mCurrentStepContext = stepContext;

			ClipboardProperty nextStep = (ClipboardProperty)stepList.next();
			// the page value of the step property holds the step definition
			ClipboardPage nextStepRef = nextStep.getPageValue();

			// initialize the step data from the step definition
			stepContext.initializeStepData(this, nextStepRef, mStepNum);

			// this is required to see if this is a new method or not
			if (!stepContext.mIsCommentedOut)
			{

				// A new method starts after a step that ended one, or when the step page changes.
				if (prevStepContext != null && prevStepContext.mMustEndMethod)
				{
					stepContext.mMustStartNewMethod = true;
				}
				else
				if (!stepContext.mStepPageName.equals(lastStepPage))
				{
					stepContext.mMustStartNewMethod = true;
				}

				if (stepContext.mMustStartNewMethod)
				{
					if (prevStepContext != null)
					{
						prevStepContext.mMustEndMethod = true;
					}
				}

				// Set up for the next step
				prevStepContext = stepContext;
				lastStepPage = stepContext.mStepPageName;
			}

			// see if this step itself has sub-steps
			if (nextStepRef.getIfPresent(".pySteps") != null)
			{
				ClipboardProperty tempNestedSteps = nextStepRef.getProperty(".pySteps");
				flattenNestedSteps(tempNestedSteps, aAllStepsList, true, stepContext);
			}
		}
	}

	/**
	 * The map returned from this method contains the variables with the according types, which will be used when doing the
	 * code generation.
	 * @return the local variables plus one ClipboardPage variable per page parameter
	 */
	public Map<String, String> getGeneratedVariablesAndTypes()
	{
		Map<String, String> mapResult = new HashMap<String, String>();
		// Local variables come first. A local named like a prefixed page parameter is overwritten
		// with the type ClipboardPage.
		mapResult.putAll((Map)mLocalVariables);

		for (String key : (Set<String>)mParameterVariables.keySet())
		{
			// For example, the parameter "Work" becomes the variable "pageParam_Work" of type
			// ClipboardPage.
			mapResult.put("pageParam_" + key, "ClipboardPage");
		}

		return mapResult;
	}
}
