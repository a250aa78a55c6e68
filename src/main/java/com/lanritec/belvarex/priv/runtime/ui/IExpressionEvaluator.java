package com.lanritec.belvarex.priv.runtime.ui;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * IExpressionEvaluator defines the API for declaring a client-side expression.
 */
public interface IExpressionEvaluator
{
  /**
   * Registers this interface's version string with ModuleVersion when the interface is first
   * initialized.
   */
  public final static String VERSION = ModuleVersion.register("$Id$");

  //Symbol Node attributes for 'when' attribute
  public static final String REFRESH_WHEN = "refreshWhen";
  /**
   * These names are the 'when' attribute keys set on symbol nodes, so a renamed value no longer
   * matches nodes that already carry the old key.
   */
  public final static String SECTION_REFRESH_WHEN = "sectionRefreshWhen";
  public final static String SHOW_WHEN = "showWhen";
  public final static String ACTIVE_WHEN = "activeWhen";
  public final static String DISABLE_WHEN = "disableWhen";
  public final static String REQUIRED_WHEN = "requiredWhen";
  public final static String READONLY_WHEN = "readonlyWhen";
  public final static String CELL_REFRESH_WHEN = "cellRefreshWhen";

  /**
   * Writes out the expressions collected so far, so it is meant to run after every addExpression
   * and addExpressionGroup call it should cover.
   */
  public abstract void emitExpressionJson();
  /**
   * Add an expression with no qualifier/group flag (default is on)
   * @param property the property name to which the expression
   *    is to be applied; e.g. "%Name"
   * @param expr the expression text; e.g. "<pzPVStream><Name>Main Street</Name>...</pzPVStream>"
   * @return the the expression that was added
   */
  public abstract IExpression addExpression(final String property, final String expr);


  /**
   * Add an expression that resolves to a boolean result.
   *
   * @param property the property name to which the expression
   *    is to be applied; e.g. "%anyReference"
   *
   * @param expression the data representation of the expression
   *    in text format (i.e. pxExpressionDefinition, pyExpressionDefinition);
   *    e.g. <pzPVStream><Property>pxEmptyString_ou2</Property><Condition><Parameters><Parameter><Property>pxEmptyString_ou2</Property><PageName>Code-Formula-MinMax.129</PageName>...</Condition></pzPVStream>
   *
   * @param expressionType the qualifier of when the expression will
   *    be evaluated; must be one of NodeType values (._when, .expand,
   *    .onChange, .sectionCircumstance, .file, .ignore)
   *
   * @return the the expression that was added
   */
  public abstract IExpression addExpression(final String property, 
                                            final String expression, 
                                            final String expressionType);

  /**
   * This API is an extension of basic addExpression() API to include one additional argument that converts EC
   * instructions into corresponding data transform
   */
  public IExpression addExpression(final String property, final String expression, boolean isWhenDirties);

  /**
   * This API is an extension of another version of addExpression() API to include one additional argument that converts EC
   * instructions into corresponding data transform
   */
  public IExpression addExpression(final String property, final String expression, final String expressionType,
                                   boolean isWhenDirties);

  
  /**
   * Add an expression group (for general applicability to all runtimes).
   *
   * @param property the targeted property path
   *
   * @param names a list of names (JsonArray of JsonString expr names)
   *    forming the set of expressions that are to be applied to the targeted property given qualifications...
   *    Note: right now, a qualifier is required (can be nullified by passing in EMPTY constant)
   *
   * @param expressionType the qualifier of when the group of expressions will
   *    be evaluated; must be one of NodeType values (._when, .expand,
   *    .onChange, .sectionCircumstance, .file, .ignore)
   *
   * @return the the expression group that was added
   */
  public abstract IExpression addExpressionGroup(final String property, 
                                                 final ArrayList<String> names, 
                                                 final String expressionType);
  
  /**
   * Two-argument form with no expressionType; the names list plays the same role as in the
   * three-argument form above.
   */
  public IExpression addExpressionGroup(String searchPattern, ArrayList<String> expressionNames);

  /**
   * Add a defaultValue to JsonExpressionStream. The defaultValue is further being consumed by 
   * JSONTemplateOutputStream and JS Renderer
   * @param property
   * @param defaultValue
   */
  public void addDefaultValue(String property, String defaultValue);

  /**
   * Pushes the element onto the stack.
   * @param element
   */
  public void pushToRepeatingStack(String element);


  /**
   * Pops the element from the stack if Repeating Stack has at least one element otherwise returns null
   * @return
   */
  public String popFromRepeatingStack();

  /**
   * Structured Behaviours Changes - 
   * When a propRef has a non any cell, there will be a set of expressions associated to it from the Control page(parameters/ rawParametrs page)
   * these set of expressions will be added to JSONExpressionSteam, however in auto generated html these expressions are not emitted
   * only the UIControl properties are used - like pyDisable, pyShowWhen etc
   * So if there is no offline section, the expressions are emitted but not used
   * if there is an offline section, there expressions are used by JS controls dependency computation.
   * 
   * @param status
   */
  public void setNTExpressionStatus(boolean status);
  

  /**
   * Reads back the flag set by setNTExpressionStatus.
   */
  public boolean getNTExpressionStatus();
}
