package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.exec.internal.rules.ModelAssemblerActionContext;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Code generator for the Append and Map To action; the relation read from the definition picks
 * between a ForEach delegation, a null-checked single source page, or the current source page.
 */
public class ActionAppendAndMapTo extends AbstractAppendAction implements Action
{
  private static final String VERSION = ModuleVersion.register("$Id: ActionAppendAndMapTo.java 93988 2014-06-17 07:35:04Z builduser $");

  protected static AbstractAppendAction.Relation getRelationFromDefinition(ClipboardPage aDefinition)
  {
    // The trimmed pyRelationNameAppend value must match a Relation constant name exactly; valueOf
    // throws IllegalArgumentException for any other text, including blank.
    return AbstractAppendAction.Relation.valueOf(aDefinition.getProperty("pyRelationNameAppend").getStringValue().trim());
  }


  /**
   * Constructor.
   */
  public ActionAppendAndMapTo(ModelAssembler aAAssembler, ClipboardPage aAPage, String aActionIndex, Action aParentAction)
  {
    super(aAAssembler, aAPage, aActionIndex, aParentAction);
    // The relation is fixed at construction, so generate() always branches on the definition as it
    // stood here.
    mRelation = getRelationFromDefinition(aAPage);
  }


  public List<ActionMethod> generate()
  {
    String traceStepMethod =  ActionType.APPEND_AND_MAP_TO.getActionName();
    
    // A false result means target generation recorded an error; no code or methods are produced
    // for this action then.
    boolean noErrorMessage = generateTargetCode(traceStepMethod);

    if (!noErrorMessage)
    {
      return Collections.emptyList();
    }

    String targetPageVar = mAssembler.getUniqueID("ctxt_page");
    String targetStringValue = mTargetPropRef.getStringValue();

    MultiStepContextAssembler.ScopedContext targetContext = null;

    if (targetIsPageList)
    {
      // Only this branch builds code for the target page; any other target yields a comment-only
      // context typed $ANY.
      StringBuilder genCode = StringBuilderFactory.acquire();
      ImmutablePropertyInfo targetPropInfo = targetGeneratedCode.getPropInfo();

      // LIST_APPEND makes each evaluation add a new element to the target page list and bind it to
      // the target page variable.
      genCode.append(targetPageVar).append(" = ").append(targetPropRefVar).append(".getPageValue(ClipboardProperty.LIST_APPEND);\n");


      ClipboardProperty pncList = mAssembler.getPagesAndClasses();
      String className = null;

      // Pages and Classes entries are 1-based, so the loop runs from 1 through size() inclusive.
      for (int i = 1; i <= pncList.size(); i++)
      {
        ClipboardPage pncPage = pncList.getPageValue(i);
        String pageName = pncPage.getString("pyPagesAndClassesPage");

        //we maybe need to trim this down. If it has parentheses on the end.
        int n = pageName.indexOf("()");

        if (n != -1)
        {
          pageName = pageName.substring(0, n);
        }

        String targetPageName = targetStringValue;
        int start = -1;

        // The first bracketed subscript is stripped from the target, so "Items[3].Sub" compares as
        // "Items.Sub"; an unclosed '[' leaves the name unchanged.
        if ((start = targetPageName.indexOf('[')) >= 0)
        {
          int end = -1;

          if ((end = targetPageName.indexOf(']', start+1)) >= 0)
          {
            targetPageName = targetPageName.substring(0, start) + targetPageName.substring(end+1);
          }
        }

        if (targetPageName.equals(pageName))
        {
          className = pncPage.getString("pyPagesAndClassesClass");
          // The first matching Pages and Classes entry wins; later duplicates are ignored.
          break;
        }

      }

      // $ANY, $NONE and $CLASS are not concrete classes, so no class is stamped onto the new page
      // for them.
      if ( className != null && !(className.equalsIgnoreCase("$ANY") || className.equalsIgnoreCase("$NONE") || className.equalsIgnoreCase("$CLASS")) )
      {
        // The generated code sets pxObjClass only when it is empty, so a class already on the
        // appended page is kept.
        genCode.append("if(\"\".equals(").append(targetPageVar).append(".getString(\"pxObjClass\"))) {\n");
        genCode.append("\t").append(targetPageVar).append(".putString(\"pxObjClass\", \"").append(className).append("\");\n");
        genCode.append("}\n");
      }

      targetContext = new MultiStepContextAssembler.ScopedContext(StringBuilderFactory.exchangeForString(genCode),
                                        targetPropInfo != null ? targetPropInfo.getEmbeddedPageClass() : "$ANY",
                                        mAssembler.getUniqueID("pop_ctxt_page"),
                                        targetPageVar,
                                        targetStringValue,
                                        false);
    }
    else
    {
      targetContext = new MultiStepContextAssembler.ScopedContext("/* invalid target expression */\n",
                                     "$ANY",
                                     mAssembler.getUniqueID("pop_ctxt_page"),
                                     targetPageVar,
                                     targetStringValue,
                                     false);
    }

    // The scope always holds TARGET; SOURCE is added only for the existing-page relation, which is
    // why it is sized for two.
    Map<String, MultiStepContextAssembler.ScopedContext> scope = new HashMap<String, MultiStepContextAssembler.ScopedContext>(2);

    scope.put("TARGET", targetContext);

    // OK, when we have a relation of existing page list, we're really doing a ForEach.
    // Otherwise, we're going to do direct code generation
    if (mRelation.equals(AbstractAppendAction.Relation.EXISTING_PAGE_LIST))
    {
      // If it's a ForEach, we just use a ForEach Action
      AppendAndMapToGenerator generator = new AppendAndMapToGenerator( mPage.getProperty(".pyAppendActionWhenProp"), mPage.getProperty(".pyProperties"), scope);

      // The ForEach iterates the source reference under the name SOURCE; the generator supplies
      // each iteration's body with the TARGET scope.
      ActionForEach delegate = new ActionForEach( mAssembler,
          "SOURCE",
          null,
          mSourcePropRef,
          generator,
          mActionIndex);

      List<ActionMethod> l = delegate.generate();
      ModelAssemblerActionContext context = mAssembler.getCurrentActionContext();
      // The epilog below reads the source and target references from this context, so it must
      // point at this action first.
      context.setAssemblingAction(this);

      AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceStepMethod, context.getGeneratedSourceRef(), context.getGeneratedTargetRef());

      // Don't let the action context leak after we exit
      mAssembler.setActionContext(null);

      return l;
    }
    else
    if (mRelation.equals(AbstractAppendAction.Relation.EXISTING_PAGE))
    {
      String sourceStringValue = mSourcePropRef.getStringValue().trim();

      // A blank source is flagged on the rule and also compiled into code that raises an
      // unresolved-assembly error when run.
      if (sourceStringValue.length() == 0)
      {
        // Mark it
        mSourcePropRef.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidSource-MayNotBeBlank");

        // Add code that'll let it fail at runtime
        String sErrorMessage = "Source property cannot be blank with 'existing page' relation.  Details: Invalid value for source property passed to Append and Map to action";
        mAssembler.addCode("{\n/*").append(sErrorMessage).append("*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(sErrorMessage).append("\",this);\n}");

        // Close epilog
        AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceStepMethod, mAssembler.getCurrentActionContext().getGeneratedSourceRef(), mAssembler.getCurrentActionContext().getGeneratedTargetRef());

        mAssembler.setActionContext(null);

        // Returning here skips opening the scope provider, so no matching close or brace is
        // emitted.
        return Collections.emptyList();
      }
      // Evaluate the source expression, allowing null values to pass through...
      // We'll need this one for two purposes: the first is to add in code to check the
      // reference to verify that it's OK at runtime; the second is we want to save the value here
      // so that we don't regenerate it (and re-popup if necessary)
      MultiStepContextAssembler.ScopedContext dummySourceContext =
        mAssembler.createScopedContextFromExpression(
            "SOURCE",
            mSourcePropRef,
            true);

      // Now we want to generate code that detects NULL/page class mismatches first
      // ...so add code to either pop up the target or propagate the reference
      mAssembler.addCode("// Acquire a reference to the source Page; we use this as the new source context\n");

      // Declared as null first so the null test below still compiles when the source expression
      // had errors and its code was not added.
      mAssembler.addCode("ClipboardPage ").append(dummySourceContext.getPageVar()).append(" = null;\n");

      // The source's evaluation code is emitted only when it produced no messages; otherwise the
      // page stays null and the body is skipped.
      if (mSourcePropRef.getMessageCount() == 0)
      {
        mAssembler.addCode(dummySourceContext.getGeneratedCode());
      }

      // Start an if block
      mAssembler.addCode("if (").append(dummySourceContext.getPageVar()).append(" != null) {\n");

      // Define our actual source context
      String sourcePageRefVar = mAssembler.getUniqueID("sourcePageRef");

      // Define our actual source context
      mAssembler.getCurrentActionContext().setGeneratedSourceRef(dummySourceContext.getPageVar());

      // The real SOURCE context copies the already evaluated page variable, so the source
      // expression is not evaluated a second time.
      scope.put("SOURCE",
        new MultiStepContextAssembler.ScopedContext(sourcePageRefVar + " = " + dummySourceContext.getPageVar() + ";\n",
          dummySourceContext.getType(),
          mAssembler.getUniqueID("pop_ctxt_page"),
          sourcePageRefVar,
          sourceStringValue,
          dummySourceContext.isPrimaryReference()));
    }

    MultiStepContextAssembler.ScopedContextProvider provider = mAssembler.createScopedContextProviderFromScopedContexts(scope);

    // Now open the scope itself
    List<ActionMethod> l = null;

    // Every code path past this point must reach provider.close(), which the finally block
    // guarantees.
    mAssembler.addCode(provider.open());

    // This variable will hold a reference to the source page
    String sourceContext = mAssembler.getUniqueID("sourcepage");

    if (mRelation.equals(AbstractAppendAction.Relation.CURRENT_SOURCE_PAGE))
    {
      // For the current-source-page relation, the source reference is fetched from the SOURCE
      // scope opened just above.
      mAssembler.addCode("ClipboardPage " + sourceContext + " =" + "pega.getScopedStepContext(\"SOURCE\");\n");

      mAssembler.getCurrentActionContext().setGeneratedSourceRef(sourceContext);
    }

    // Create children
    ActionMethodCollection children = null;

    try
    {
      AssemblerHelperImpl.addModelActionProlog(mAssembler, mActionIndex, traceStepMethod, mAssembler.getCurrentActionContext().getGeneratedSourceRef(), mAssembler.getCurrentActionContext().getGeneratedTargetRef());

      children = new ActionMethodCollection(mAssembler,
                                            ActionType.APPEND_AND_MAP_TO,
                                            mPage.getProperty(".pyProperties"),
                                            "appendAndMapTo",
                                            Collections.emptyMap(),
                                            provider.getContextClasses(),
                                            false,
                                            this);

      mAssembler.addCode(children.generateMethodCallStatement());
    }

    finally
    {
      // The epilog and scope close are emitted even when child generation throws, keeping the
      // generated blocks balanced.
      AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceStepMethod, mAssembler.getCurrentActionContext().getGeneratedSourceRef(), mAssembler.getCurrentActionContext().getGeneratedTargetRef());

      // Always close it, even if we're leaving from a non-clean exit
      mAssembler.addCode(provider.close());
    }

    // If we added an if block, remember to close it
    if (mRelation.equals(AbstractAppendAction.Relation.EXISTING_PAGE))
    {
      // Closes the "if (page != null) {" opened only for the existing-page relation; the test must
      // match that branch exactly.
      mAssembler.addCode("}\n");
    }

    // Don't let the action context leak after we exit
    mAssembler.setActionContext(null);

    // Only the child method collection is returned; if its construction threw, this line is never
    // reached.
    l = Collections.<ActionMethod>singletonList(children);
    return l;
  }


  /**
   * Builds each ForEach iteration body for the existing-page-list relation, optionally guarded by
   * a When condition.
   */
  public class AppendAndMapToGenerator implements ActionForEach.ForEachBodyGenerator
  {
    final Map<String, MultiStepContextAssembler.ScopedContext> mOtherScopes;
    final ClipboardProperty mWhenProp;
    final ClipboardProperty mChildren;
    String traceStepMethod =  ActionType.APPEND_AND_MAP_TO.getActionName();

    public AppendAndMapToGenerator(ClipboardProperty aWhenProp, ClipboardProperty aChildren, Map<String, MultiStepContextAssembler.ScopedContext> aOtherScopes)
    {
      super();

      mWhenProp = aWhenProp;
      mChildren = aChildren;
      mOtherScopes = aOtherScopes;
    }


    /**
     * {@inheritDoc}
     */
    public ModelAssembler getAssembler()
    {
      return mAssembler;
    }

    /**
     * {@inheritDoc}
     */
    public void addModelActionProlog(String aStep, String aSource, String aTarget)
    {
      AssemblerHelperImpl.addModelActionProlog(mAssembler, aStep, traceStepMethod, aSource, aTarget);
    }

    /**
     * {@inheritDoc}
     */
    public List<ActionMethod> generate(Map<String, String> args, Map<String, String> aContextClasses, String aLoopLabel, GeneratedCode loopCode)
    {
      List<ActionMethod> l = null;
      String whenProp = mWhenProp.getStringValue();

      // A blank or null When leaves the body unconditional; otherwise the When action wraps the
      // same body through the closure.
      if (whenProp != null && whenProp.length() > 0)
      {
        ActionWhen.Builder whenBuilder = new ActionWhen.Builder(mAssembler);

        ActionWhen actionWhen = whenBuilder.setWhen(
            null,
            null,
            mWhenProp,
            mWhenProp,
            aContextClasses,
            mActionIndex,
            new ActionAppendAndMapToAppendAndMapToGeneratorClosure(this, args, aContextClasses, aLoopLabel, loopCode)
        ).build(args);

        l = actionWhen.generate();
      }
      else
      {
        l = generateAppendAndMapTo(args, aContextClasses, aLoopLabel, loopCode);
      }

      return l;
    }

    protected List<ActionMethod> generateAppendAndMapTo(Map<String, String> args, Map<String, String> aContextClasses, String aLoopLabel, GeneratedCode loopCode)
    {
      // Note we don't need to push the scopes for the loop context here:
      // Our source will be the only thing pointing there, and we're going to inline the generation
      // That being said, we still do need to create the other scopes
      MultiStepContextAssembler.ScopedContextProvider provider = mAssembler.createScopedContextProviderFromScopedContexts(mOtherScopes);

      try
      {
        mAssembler.addCode(provider.open());

        // A copy is made so the caller's context-class map is left unchanged when the provider's
        // classes are merged in.
        Map<String, String> contextClasses = new HashMap<String, String>(aContextClasses);

        contextClasses.putAll(provider.getContextClasses());

        return new ActionForEach.DefaultForEachBodyGenerator(mAssembler, ActionType.APPEND_AND_MAP_TO, mChildren, mActionIndex).generate(args, contextClasses, aLoopLabel, loopCode);
      }

      finally
      {
        // The provider is closed even if generating the body throws, so its open and close code
        // stay paired.
        mAssembler.addCode(provider.close());
      }
    }
  }

}
