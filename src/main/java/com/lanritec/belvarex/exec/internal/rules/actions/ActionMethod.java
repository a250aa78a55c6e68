/*
 * Action emitted as a generated method that can build an expression calling that method with given
 * argument expressions.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public interface ActionMethod extends Action {

  final static String VERSION = ModuleVersion.register("$Id: ActionMethod.java 28676 2012-06-04 11:23:43Z PraveenDesabandu $");

  public String generateMethodCallExpression(Map<String, String> aArgs);
}
