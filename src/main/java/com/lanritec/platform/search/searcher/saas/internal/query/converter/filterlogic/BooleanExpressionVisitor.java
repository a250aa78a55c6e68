/*
 * Declares one visit overload per expression class, and each expression's accept passes itself to
 * the overload for its own type. InstanceOfOperator and InstanceOfDataClassOperator inherit accept
 * from CriteriaExpression, so they reach the CriteriaExpression overload.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filterlogic;

import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.Conjunction;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.CriteriaExpression;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.Disjunction;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.NegationExpression;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.SearchCriteria;

/**
 * Walks the criteria of a search service query, one method per kind of expression.
 */
public interface BooleanExpressionVisitor {

  /**
   * Also receives the CriteriaExpression subclasses, since they do not override accept.
   */
  void visit(CriteriaExpression expression);

  void visit(SearchCriteria expression);

  void visit(Conjunction expression);

  void visit(Disjunction expression);

  void visit(NegationExpression expression);
}
