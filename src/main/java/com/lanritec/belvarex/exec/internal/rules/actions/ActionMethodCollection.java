/*
 * Generates an int-returning method whose body is a list of child actions, and delegates body and
 * support code to an ActionCollection. methodBody adds a closing "return CODE_CONTINUE;" unless
 * the children already end in an unguarded return, so every path returns a code.
 * generateMethodCallStatement maps returned codes to handler code and wraps the call in a switch,
 * or in an if when only one code is handled.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ActionMethodCollection extends AbstractActionMethod {

  private static final String VERSION = ModuleVersion.register("$Id: ActionMethodCollection.java 93988 2014-06-17 07:35:04Z SarathVakacharla $");

  private final ActionCollection mDelegate;

  /**
   * The method name computed by the superclass (mName) becomes the collection's name, and the
   * parent action is passed on to the delegate.
   */
  public ActionMethodCollection(ModelAssembler aAssembler, ActionType aActionType, ClipboardProperty aActionList, String aNamePrefix, Map<String, String> aParameters, Map<String, String> aContextClasses,
          boolean aBeginRepeat, Action aParentAction) {
    super(aAssembler, aActionType, "int", aNamePrefix, aParameters, aContextClasses, aBeginRepeat);
    String aMethodName = mName;
    mDelegate = new ActionCollection(aAssembler, aActionList, aMethodName, aParentAction);

  }

  /**
   * Variant for a prebuilt list of actions; the delegate gets no method name or parent.
   */
  ActionMethodCollection(ModelAssembler aAssembler, ActionType aActionType, List<Action> aActionList, String aNamePrefix, Map<String, String> aParameters, Map<String, String> aContextClasses,
          boolean aBeginRepeat) {
    super(aAssembler, aActionType, "int", aNamePrefix, aParameters, aContextClasses, aBeginRepeat);
    mDelegate = new ActionCollection(aAssembler, aActionList);
  }

  /**
   * Convenience form with no parameters, no context classes, no repeat and no parent action.
   */
  public ActionMethodCollection(ModelAssembler aAssembler, ActionType aActionType, ClipboardProperty aActionList, String aNamePrefix) {
    this(aAssembler, aActionType, aActionList, aNamePrefix, Collections.EMPTY_MAP, null, false, null);
  }

  protected List<ActionMethod> methodBody() {
    List<ActionMethod> result = mDelegate.generate();
    if (!mDelegate.hasUnguardedReturn()) {
      mAssembler.addCode("return CODE_CONTINUE;\n");
    }
    return result;

  }

  protected void methodFinish() {
    // The superclass finishes the method first, then the delegate emits its support code.
    super.methodFinish();
    mDelegate.generateSupport();
  }

  /**
   * A collection call must be a statement, because its returned code has to be dispatched.
   */
  public String generateMethodCallExpression(Map<String, String> aArgs) {
    throw new IllegalStateException("Collection methods must call generateMethodStatement");
  }

  public String generateMethodCallStatement() {
    return generateMethodCallStatement(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
  }

  public String generateMethodCallStatement(Map<String, String> aArgs, Map<String, String> aCases) {
    // The TreeMap orders cases by key, so the output is deterministic: CODE_EXIT_ITERATION comes
    // before CODE_EXIT_MODEL.
    Map<String, String> cases = new TreeMap<String, String>();
    // Inside a for-each, an exit-iteration code is passed up to the caller by returning it again.
    if (mAssembler.isRepeatTypeForEach()) {
      cases.put("CODE_EXIT_ITERATION", "return CODE_EXIT_ITERATION;\n");
    }
    String actionEndForExitModel = AssemblerHelperImpl.addActionEnd("\"" + ActionType.EXIT_MODEL.getActionName() + "\"");
    // The exit-model handler records the action end, then returns with or without the code
    // depending on whether the enclosing method is void.
    cases.put("CODE_EXIT_MODEL", mAssembler.isVoidReturn() ? actionEndForExitModel + "return;\n" : actionEndForExitModel + "return CODE_EXIT_MODEL;\n");
    // Caller cases replace defaults with the same key. For example, the for-each default generator
    // turns CODE_EXIT_ITERATION into a labelled break.
    cases.putAll(aCases);
    if (cases.size() > 0) {
      StringBuilder result = StringBuilderFactory.acquire(256);
      // With two or more codes, the method is called once inside a switch. The handlers built here
      // end in return or break, and in a for-each the exit-iteration arm first records the
      // for-each action end.
      if (cases.size() > 1) {
        result.append("switch (").append(super.generateMethodCallExpression(aArgs)).append(") {\n");
        for (Map.Entry<String, String> entry : cases.entrySet()) {
          result.append("case ").append(entry.getKey()).append(":\n");
          if (mAssembler.isRepeatTypeForEach()) {
            result.append(traceActionEndForExit(entry.getKey()));
          }
          result.append(entry.getValue());
        }
        result.append("}\n");
      } else {
        // With exactly one code, the call's result is compared in an if and the handler runs when
        // it matches.
        for (Map.Entry<String, String> entry : cases.entrySet()) {
          result.append("if (").append(super.generateMethodCallExpression(aArgs)).append(" == ").append(entry.getKey()).append(") {\n");
          if (mAssembler.isRepeatTypeForEach()) {
            traceActionEndForExit(entry.getKey());
          }
          result.append(entry.getValue());
          result.append("}\n");
        }
      }
      return StringBuilderFactory.exchangeForString(result);
    }
    return super.generateMethodCallExpression(aArgs) + ";\n";
  }

  /**
   * Only the exit-iteration code gets trace output, which marks the end of the for-each action.
   * Every other code gets an empty string.
   */
  private String traceActionEndForExit(String currentCase) {
    if ("CODE_EXIT_ITERATION".equals(currentCase)) {
      return AssemblerHelperImpl.addActionEnd("\"" + ActionType.FOR_EACH_PAGE_IN.getActionName() + "\"");
    }
    return "";
  }

}
