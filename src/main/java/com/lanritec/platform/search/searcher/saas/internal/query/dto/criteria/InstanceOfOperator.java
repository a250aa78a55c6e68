/*
 * A CriteriaExpression with the fixed operator "instanceOf" and instance-of arguments.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The instances of a case class (with its descendants, if asked), optionally only those meeting the nested criteria; written as {"instanceOf": arguments}.
 */
public class InstanceOfOperator extends CriteriaExpression {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public InstanceOfOperator(InstanceOfOperatorArguments arguments) {
    super("instanceOf", arguments);
  }
}
