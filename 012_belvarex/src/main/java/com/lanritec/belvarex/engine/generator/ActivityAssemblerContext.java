package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

//------------------------------------------------------------------------------
//This class is used by reference to ActivityAssemblerContext and methods whose
//bodies are in ActivityAssemblerImpl to refer to on the stack structures managed 
//by ActivityAssembler.
//------------------------------------------------------------------------------

/** Context information for the implementation of the activity assembler */
class ActivityAssemblerContext {
    /** Holds the copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";

    /**
     * Holds version control information.
     */
    public static final String VERSION = ModuleVersion.register("$Id: ActivityAssemblerContext.java,v 1.13 2006/04/26 21:10:26 devuser Exp $");

    /** Default page names meaning 'no page name'. */
    private static final String[] oDefaultPageNames = {
            "\"\"", "null", ""
        };

    public FirstUseAssembler mFUA;
    public int mCircumstanceCount;

    public ClipboardPage mActivityDefinition;
    /** Instance Handle contains pxClass and pxInsName. */
    public String mInsHandle = "";
    public String mActivityClass; // from pxObjClass
    public String mActivityType;
    public String mPrimaryPageClass;
    public String mActivityName;
    /** Is this Activity using the legacy 02 API. */
    boolean mUsesLegacyAPI;

    /** Holds the list of declared page parameters for this activity. */
    public List mPageParamList = null;

    /** Holds the list of declared parameters for this activity. */
    public HashMap mParameterVariables = null;

    /** Holds the list of declared locals for this activity. */
    public HashMap mLocalVariables = null;

    /** Holds the list of all step labels for this activity. */
    public Set mStepLabels = null;

    /** Holds the list of all step label references for this activity. */
    public Set mStepLabelReferences = null;

    /** Lists all generated instance variables or constants with their initial values. */
    public HashMap mGeneratedInstanceVariables = null;

    public int mNumSteps;
    public int mStepNum = -1;

    /** Flag set at the end of a consolidated block */
    public boolean mMustEndConsolidatedBlock = false;

    /** All the page names for every step. */
    public String[] mStepPageNames = oDefaultPageNames;

    /** Data that changes with every step. */
    public ActivityAssemblerStepContext mCurrentStepContext;
    /** All the step-specific data for the entire method. */
    public ActivityAssemblerStepContext[] mAllStepContext;

    /**
     * Add a label to the list of step labels for this activity.
     *
     * @param aLabel The label.
     */
    public void addStepLabel(String aLabel) {
        mStepLabels.add(aLabel);
    }

    /**
     * Adds a step label reference.
     *
     * @param aReferenceProperty Property containing step name.
     */
    public void addStepLabelReference(ClipboardProperty aReferenceProperty) {
        // Blank or whitespace-only references are ignored, so they are never checked against the
        // step labels.
        String value = aReferenceProperty.getStringValue().trim();
        if (value.length() > 0) {
            mStepLabelReferences.add(aReferenceProperty);
        }
    }

    /**
     * Adds an instance variable to the list.
     *
     * @param aName   The name of the variable.
     * @param aDecoration      What type of variable it is.
     * @param aInitialValue    The initial value.
     */
    public void addInstanceVariable(String aName, String aDecoration, String aInitialValue) {
        // A name that is already present has its decoration and initial value replaced.
        mGeneratedInstanceVariables.put(aName, new String[] {
                aDecoration, aInitialValue
            });
    }

    /** Allocates data structures that are required at the beginning of FUA. */
    public void allocateCollections() {
        mPageParamList = new ArrayList();
        mParameterVariables = new HashMap();
        mLocalVariables = new HashMap();
        mStepLabels = new HashSet();
        mStepLabelReferences = new HashSet();
        mGeneratedInstanceVariables = new HashMap();
    }

    /**
     * Set up for regenerating the method body for a new definition.
     *
     * @param aDefinition                   rule containing the activity
     * @param aCircumCount  number of circumstances to be assembled
     */
    public void initializeNewDefinition(ClipboardPage aDefinition, int aCircumCount) {
        mActivityDefinition = aDefinition;
        mCircumstanceCount = aCircumCount;

        // set up the instance handle
        try {
            // If the handle cannot be resolved, an empty handle is used and assembly goes on.
            mInsHandle = mFUA.getDatabase().getHandle(mActivityDefinition);
        } catch (DatabaseException aBadClassException) {
            mInsHandle = "";
        }

        mPrimaryPageClass = mActivityDefinition.getString("pyClassName");
        mActivityName = mActivityDefinition.getString("pyActivityName");
        mActivityClass = mActivityDefinition.getString("pxObjClass");

        // check the API version field
        String versionValue = mActivityDefinition.getStringIfPresent(".pyJavaGenerateAPIVersion");
        
        // An absent or empty version counts as the legacy API, and so does any value starting with
        // "02".
        mUsesLegacyAPI = (versionValue == null || versionValue.length() <= 0) ? true : versionValue.startsWith("02");
        mActivityType = mActivityDefinition.getString("pyActivityType");

        mStepLabels.clear();
        mStepLabelReferences.clear();

        // Step 1: Collect information about each step:
        ClipboardProperty theSteps = mActivityDefinition.getProperty(".pySteps");
        mNumSteps = theSteps.size();
        mStepNum = -1;

        mAllStepContext = new ActivityAssemblerStepContext[mNumSteps];
        int stepNum = 0;
        String lastStepPage = null;
        ActivityAssemblerStepContext previousContext = null;
        Iterator stepList = theSteps.iterator();

        while (stepList.hasNext()) {
            ActivityAssemblerStepContext stepContext = new ActivityAssemblerStepContext();

            // stepNum is incremented before initialzeStepData is called, so each step gets a
            // one-based number.
            mAllStepContext[stepNum++] = stepContext;
            mCurrentStepContext = stepContext;

            // get the step page
            ClipboardPage nextStepRef = ((ClipboardProperty)stepList.next()).getPageValue();

            // Create the step context data
            stepContext.initialzeStepData(this,nextStepRef, stepNum);
            
            // Determine how to generate this step
            if (!stepContext.mIsCommentedOut) {
                // In order to generate JAVA code for this step, it must not be commented out
                //
                if (previousContext != null && previousContext.mMustEndMethod) {
                    stepContext.mMustStartNewMethod = true;
                } else if (!stepContext.mStepPageName.equals(lastStepPage)) {
                    stepContext.mMustStartNewMethod = true;
                }

                if (stepContext.mMustStartNewMethod && previousContext != null) {
                    // Starting a new method marks the previous live step as ending its method, so
                    // method boundaries stay paired.
                    previousContext.mMustEndMethod = true;
                }

                previousContext = stepContext;

                lastStepPage = stepContext.mStepPageName;
            }
        }

        if (previousContext != null) {
            // The last live step always ends the final method.
            previousContext.mMustEndMethod = true;
        }

        // Cleared after the scan, so setCurrentStepContext has to run before any step is
        // assembled.
        mCurrentStepContext = null;
    }

    /**
     * Sets the current step.  This must be called before doing any
     * kind of assembly.
     * @param aStepNum The zero-based index of the step.
     */
    public void setCurrentStepContext(int aStepNum) {
        mCurrentStepContext = mAllStepContext[aStepNum];
        // mStepNum is one-based while the argument is zero-based; for example, index 0 gives step
        // 1.
        mStepNum = aStepNum + 1;
        mStepPageNames = oDefaultPageNames;
        ((FUAInstance)mFUA).setCurrentRepeatType(null);
    }
   
}
