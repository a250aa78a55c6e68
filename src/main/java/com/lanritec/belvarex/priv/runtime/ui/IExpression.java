package com.lanritec.belvarex.priv.runtime.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * IExpression defines the API for declaring a hybrid application client-side expression.
 */
public interface IExpression
{
  /**
   * Registers this interface's version string with ModuleVersion when the interface is first
   * initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Add an expression with no qualifier/group flag (default is on)
   * @param property the property name to which the expression
   * is to be applied; e.g. "%Name"
   * @param expr the expression text; e.g. "<pzPVStream><Name>Main Street</Name>...</pzPVStream>"
   * @return the id of the expression
   */
  public abstract String addExpression(final String property, final String expr);

  /**
   * Add an expression that resolves to a boolean result.
   * @param property the property name to which the expression is to be applied;
   * e.g. "%anyReference"
   * @param expression the top-level expression JSON element (AST: Abstract Syntax Tree);
   * the JsonElement can be a simple primitive (i.e. prop, string, number, boolean),
   * or an expression tree that is  composed of nested JsonArray elements, each being an
   * operator, condition, or function; for example:
   * <code>
   * ["if",["regex","[@]","\"abc\"","true","false"],"Yes","No"]
   * </code>
   * @return the id of the expression that was added
   */
  public abstract String addExpression(final String property,
                                     final JsonElement expression);

  /**
   * Add an expression that resolves to a boolean result. This version is for
   * when the expression is a single dataTransform.
   * @param property the property name to which the expression is to be applied;
   * e.g. "%anyReference"
   * @param dataTransform the name of the data transform to call
   * @param parameters the parameters to send to the data transform as JSON
   */
  public abstract void addDataTransform(final String property,
                                     final String dataTransform,
                                     final String parameters);

  /**
   *
   * @param property the property name to which the expression is to be applied;
   * e.g. "%anyReference"
   * @param activityClass applicable activity class name for the activity
   * @param activityName name of activity, here target page will be passed as param
   * @param paramPath path without target Level
   */
  public abstract void addActivity(final String property, 
                                   final String activityClass,  
                                   final String activityName, 
                                   final String paramPath);
  
  /**
   * Return the id of the expression.
   * @return the id of the expression
   */
  public abstract String getId();

  /**
   * Returns the stream's representation as a JSON.
   * @return the stream's representation as a JSON
   */
  public abstract JsonObject getJsonObject();
}
