/*
 * A CriteriaExpression with the fixed operator "instanceOfDataClass".
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The instances of a data class (with its descendants, if asked), optionally only those meeting the nested criteria; written as {"instanceOfDataClass": arguments}.
 */
public class InstanceOfDataClassOperator extends CriteriaExpression {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public InstanceOfDataClassOperator(InstanceOfOperatorArguments arguments) {
    // The only difference from InstanceOfOperator is this operator name.
    super("instanceOfDataClass", arguments);
  }
}
