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
 * This represents the activity assembler context while an activity definition 
 * is getting processed. 
 * 
 * This instance will be saved by the step instance in the instance variable
 * so that the steps can be processed one at a time.
 */
public class ActivityAssemblerContext 
{
  /**
   * The returned value is kept only so that ModuleVersion.register is called once when the class
   * loads.
   */
  private static final String VERSION = ModuleVersion.register ( "$Id: ActivityAssemblerContext.java 90851 2014-05-26 19:15:43Z JaneDoe $" );

  /**
   * One array shared by every step. setCurrentStepContext reassigns mStepPageNames to it rather
   * than copying it, so writing into its elements would change the default for all steps.
   */
  private static final String[] oDefaultPageNames = new String [] { "\"\"", "null", "" };

  public Assembler mFUA;
  public String mActivityClass;
  public String mActivityName;
  public String mActivityType;
  public String mPrimaryPageClass;
  public ClipboardPage mActivityDefinition;
  public String mInsHandle = "";
  public int mCircumstanceCount;

  boolean mUsesLegacyAPI;

  // below are for defining variables for this activity
  public List mPageParamList = null;
  // contains parameter variable name as key and parameter type as value
  public HashMap mParameterVariables = null;
  // contains local variable name as key and its type as value
  public HashMap mLocalVariables = null;
  public Set mStepLabels = null; 
  public Set mStepLabelReferences = null;

  public int mNumSteps;
  public int mStepNum = - 1;

  public boolean mMustEndConsolidatedBlock = false;
  public String[] mStepPageNames = oDefaultPageNames;

  public ActivityAssemblerStepContext mCurrentStepContext;
  public ActivityAssemblerStepContext [] mAllStepContext;

  /**
   * allocateCollections must run first; until then mStepLabels is null.
   */
  public void addStepLabel(String aLabel)
  {
    mStepLabels.add(aLabel);
  }

  /**
   * Labels that are blank after trimming are dropped. The property itself is stored rather than
   * its text, so duplicate label text from different properties gives separate entries.
   */
  public void addStepLabelReference(ClipboardProperty aReferenceProperty)
  {
    String aStepLabelName = aReferenceProperty.getStringValue().trim();
    if (aStepLabelName.length() > 0)
    {
      mStepLabelReferences.add(aReferenceProperty);
    }
  }

  public void allocateCollections() {
    mPageParamList = new ArrayList();
    mParameterVariables = new HashMap();
    mLocalVariables = new HashMap();
    mStepLabels = new HashSet();
    mStepLabelReferences = new HashSet();
  }

  /**
   * Needs allocateCollections to have run first, because the label sets are cleared here. On a
   * handle lookup failure mInsHandle becomes "" instead of throwing.
   */
  public void initializeNewDefinition(ClipboardPage aDefinition, int aCircumCount)
  {
    mActivityDefinition = aDefinition;
    mCircumstanceCount = aCircumCount;

    // get the activity instance handle
    try{
      mInsHandle = mFUA.getDatabase().getHandle(mActivityDefinition);
    }catch(DatabaseException aBadClassException) {
      mInsHandle = "";
    }

    // ...and keep its class name
    mPrimaryPageClass = mActivityDefinition.getString("pyClassName");
    mActivityName  = mActivityDefinition.getString("pyActivityName");
    mActivityClass = mActivityDefinition.getString("pxObjClass");
    String versionValue = mActivityDefinition.getStringIfPresent(".pyJavaGenerateAPIVersion");
    // Counts as legacy when the version is absent, empty or starts with "02".
    mUsesLegacyAPI = versionValue == null || versionValue.length() <= 0 || versionValue.startsWith("02");
    mActivityType  = mActivityDefinition.getString("pyActivityType");
    mStepLabels.clear();
    mStepLabelReferences.clear();

    ClipboardProperty theSteps = mActivityDefinition.getProperty(".pySteps");
    List<ActivityAssemblerStepContext> allStepsList = new ArrayList<ActivityAssemblerStepContext>();
    // Flatten steps so that all of the top and sub steps are in one array, where substeps have a parentStep property.
    mStepNum = 0;
    flattenNestedSteps(theSteps, allStepsList, false, null);
    // Reset to -1 so the pre-increment below fills indices from 0.
    mStepNum = -1;
    
    mNumSteps = allStepsList.size();
    mAllStepContext = new ActivityAssemblerStepContext[mNumSteps];
    
    for (ActivityAssemblerStepContext stepCtx : allStepsList) {
      mAllStepContext[++mStepNum] = stepCtx;
    }
    
    // The last step always ends its method.
    if ((mNumSteps > 0) && ((mAllStepContext[mAllStepContext.length -1] != null))) {
        mAllStepContext[mAllStepContext.length-1].mMustEndMethod = true;
   }

// Runs only after every step is initialized, because naming depends on mHasParentStep and
// mNestedChildren.
assignStepNames(allStepsList,null);

    mCurrentStepContext = null;
  }

  /* This is called after the steps are flattened to make sure all the child nodes
   * in the flattened and preprocessed steps array are assigned the step names.
   */
  protected void assignStepNames(List<ActivityAssemblerStepContext> aStepsList, String aParentStepName)
  {
    int stepNum = 0;
    for (ActivityAssemblerStepContext stepCtx : aStepsList) {
      String stepName;
      if (!stepCtx.mHasParentStep) {
        ++stepNum;
        stepCtx.mStepName = String.valueOf(stepNum).intern();
      } else if (stepCtx.mStepName == null) {
        stepName = String.valueOf(aParentStepName);
        ++stepNum;
        stepCtx.mStepName = StringUtils.concat(0, stepName, ".", String.valueOf(stepNum)).intern();
      } else {
        // This child was already named by the recursive call for its parent, which comes earlier
        // in the flat list.
        continue;
      }
      if (stepCtx.mHasNestedSteps && stepCtx.mNestedChildren != null) {
        assignStepNames(stepCtx.mNestedChildren, stepCtx.mStepName);
        stepCtx.mStepName =  StringUtils.concat(0, stepCtx.mStepName, ".0").intern();
      }
    }
  }

  /////////
  // Iterator helper ops

  public void setCurrentStepContext(int aStepNum)
  {
    mCurrentStepContext = mAllStepContext[aStepNum];
    mStepNum = aStepNum + 1;
    mStepPageNames = oDefaultPageNames;
    mFUA.setCurrentRepeatType(null);
  }

  // Run as a recursive function, this goes through the steps and processes any nested steps.
  protected void flattenNestedSteps(ClipboardProperty theSteps, List stepsContext, boolean isNested, ActivityAssemblerStepContext parentCtx) {
    
    ActivityAssemblerStepContext stepCtx;
    ClipboardPage stepDefinition;
    String previousStepPageName = null;
    ActivityAssemblerStepContext previousStepContext = null;
        
    // Iterate through all steps
    Iterator stepList = theSteps.iterator(); 
    
    while (stepList.hasNext())
{
      mStepNum++;
    stepCtx = new ActivityAssemblerStepContext();
      stepsContext.add(stepCtx);
      
      if (isNested){
        // mParentStep must be set before initializeStepData, which derives mHasParentStep from it.
        if (parentCtx != null){
          // If it's nested we need to add it to the parent for resolving step labels.
        if (parentCtx.mNestedChildren == null)
        {
            parentCtx.mNestedChildren = new ArrayList<ActivityAssemblerStepContext>();
        }
        parentCtx.mNestedChildren.add(stepCtx);
        stepCtx.mParentStep = parentCtx;
      }
      }
      
      // Set before initializeStepData because the page-class lookup there reads
      // aContext.mCurrentStepContext.
      mCurrentStepContext = stepCtx;

      ClipboardProperty pcp= (ClipboardProperty)stepList.next();
      stepDefinition= pcp.getPageValue();
      stepCtx.initializeStepData(this, stepDefinition, mStepNum);
      // A step starts a new method when the previous active step had to end one, or when the step
      // page changes. Starting a method also closes the previous one.
      if (!stepCtx.mIsCommentedOut) {
        // commented-out steps don't take part in method grouping

        if (previousStepContext != null && previousStepContext.mMustEndMethod) {
          stepCtx.mMustStartNewMethod = true;
        }
        else if (!stepCtx.mStepPageName.equals(previousStepPageName)) {
          stepCtx.mMustStartNewMethod = true;
        }

        if (stepCtx.mMustStartNewMethod) {

          if (previousStepContext != null)
                previousStepContext.mMustEndMethod = true;

        }

        previousStepContext = stepCtx;
        previousStepPageName = stepCtx.mStepPageName;
      }

      if (stepDefinition.getIfPresent ( ".pySteps" ) != null) {
        flattenNestedSteps(stepDefinition.getProperty ( ".pySteps" ), stepsContext, true, stepCtx);
    }
  }
  }

  /**
   * Page parameters go in after the locals, so a "pageParam_" key would replace a local variable
   * of the same name.
   */
  public Map<String,String> getGeneratedVariablesAndTypes(){
      Map<String,String> variables = new HashMap<String,String>();
      variables.putAll(mLocalVariables);
      for (Object name : mParameterVariables.keySet()){
          
              // page parameters are typed as ClipboardPage
                variables.put("pageParam_"+(String)name, "ClipboardPage");          
          
      }
    return variables;    
  }

}
