/*
 * A criteria tree node. Visitors process it through accept; SearchInput and
 * InstanceOfOperatorArguments carry it as "criteria".
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

import com.lanritec.platform.search.searcher.saas.internal.query.converter.filterlogic.BooleanExpressionVisitor;

/**
 * Represents boolean expression.
 * Implements visitor interface.
 */
public interface BooleanExpression {

  void accept(BooleanExpressionVisitor visitor);

}
