package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.exec.internal.rules.ModelAssemblerActionContext;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Absract class for all Append actions.
 *
 */
public abstract class AbstractAppendAction extends AbstractAction
{
  static final private String VERSION = ModuleVersion.register ("$Id: AbstractAppendAction.java 93988 2014-06-17 07:35:04Z DevUserOne $");

  /**
   * Property that determines the relation of this append action to other append actions
   * that msut occur before this append.
   *
   */
  public enum Relation
  {
    NEW_PAGE,
    EXISTING_PAGE,
    EXISTING_PAGE_LIST,
    CURRENT_SOURCE_PAGE;
  };


  /** The target property in the action page. */
  protected ClipboardProperty mTargetPropRef;

  /** The source property in the action page. */
  protected ClipboardProperty mSourcePropRef;

  /** Has the relation to the target of the current append action */
  protected Relation mRelation;

  /** Generated code that computes the target for the assignment */
  protected GeneratedCode targetGeneratedCode;

  /** Reference to variable holding the target property the ClipboardProperty */
  protected String targetPropRefVar;

  /** This is set to true if the Target Property is a Page List. */
  protected boolean targetIsPageList;
  /**
   * Basic getter.
   *
   * @return a Relation object
   */
  public Relation getRelation()
  {
    return mRelation;
  }

  /**
   * Constructor.
   *
   * @param aAssembler the assebler that generates the action
   * @param aPage the action page
   * @param aActionIndex the action index
   * @param aParentAction the parent action
   */
  public AbstractAppendAction ( ModelAssembler  aAssembler, ClipboardPage       aPage,
                               String           aActionIndex, Action aParentAction)
  {
    super(aAssembler, aPage, aActionIndex, aParentAction);
    
    // Initialize properties names values in case we need to do apply 
    mTargetPropRef = mPage.getProperty("pyPropertiesName"); 
    mSourcePropRef = mPage.getProperty("pyPropertiesValue");
  }

  /**
   * Basic method to contruct target for append actions based on whether or not  the target is Page List property or no.
   *
   * @param aActionName action name for error handling purposes
   * @return boolean status
   */
  public boolean generateTargetCode (String aActionName)
  {
    String targetPropStringValue = mTargetPropRef.getStringValue();
    // test target here
    if (targetPropStringValue.length() == 0 )
    {
      if(mAssembler.isEditing())
        mTargetPropRef.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidTarget-MayNotBeBlank");
      String sErrorMessage = "Target property cannot be blank.  Details: Invalid value for target property passed to " + aActionName + " action";
      mAssembler.addCode("{\n")
                      .append("/*")
                      .append(sErrorMessage)
                      .append("*/\n")
                      .append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"")
                      .append(sErrorMessage)
                      .append("\",this);\n}");
      // false tells the caller no target variable was declared and no action context was set.
      return false;
    }

    GeneratedCode targetType = mAssembler.createGeneratedCode();
    targetType.setJavaType(mAssembler.getJavaTypeCodeClipboardProperty());
    targetType.setUseIfPresent(false);
    // The translated target must yield a ClipboardProperty reference rather than its value, since
    // the append needs the list itself.
    targetType.setGeneratedType(1);
    //to evaluate expressions against the target property's step page, we need to push the target scope as a step page
    boolean doPop = mAssembler.pushScopeAsStep("TARGET",true);
    try { targetGeneratedCode = (GeneratedCode)mAssembler.translateExpression(targetPropStringValue,mTargetPropRef,targetType,false); }
    finally { if (doPop) mAssembler.popStepPage(); }
    // At runtime the target is taken to be a Page List without checking; otherwise the check may
    // fail and the target variable stays null.
    targetIsPageList = mAssembler.isRuntime() || mAssembler.verifyAndValidatePageListOrGroupExpression(
        targetGeneratedCode, 
        mTargetPropRef, 
        new AssemblerHelperImpl.ActualTypeOfExpectedPageListOrGroupExpression[]{AssemblerHelperImpl.ActualTypeOfExpectedPageListOrGroupExpression.PAGE_LIST});
    // declare the target property variable; it is assigned only if the target of append is a Page List
    targetPropRefVar = mAssembler.getUniqueID("targetProperty");
    mAssembler.addCode("// Acquire reference to the target property; we append to this list\n");
    // Declared null on every path so later generated code can reference the variable even when the
    // target is not a Page List.
    mAssembler.addCode("ClipboardProperty ").append(targetPropRefVar).append(" = null;\n");
    if(targetIsPageList)
    {
      // The primary code must be emitted before the tertiary expression that reads its results.
      mAssembler.addCode(targetGeneratedCode.getPrimary());
      mAssembler.addCode(targetPropRefVar).append(" = ").append(targetGeneratedCode.getTertiary()).append(";\n");
      ModelAssemblerActionContext actionContext = new ModelAssemblerActionContext();
      actionContext.setGeneratedTargetRef(targetPropRefVar);
      // The action context carrying the target variable is set only for a Page List target.
      mAssembler.setActionContext(actionContext);
    }
    return true;
  }

}
