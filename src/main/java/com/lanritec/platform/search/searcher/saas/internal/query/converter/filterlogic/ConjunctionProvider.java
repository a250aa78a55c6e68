/*
 * Wraps a list of expressions in a single Conjunction, through a static helper.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filterlogic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.Conjunction;

import java.util.List;

/**
 * Joins the parts of a query's criteria (the full text search and each set of filters) so that
 * all must hold.
 */
public final class ConjunctionProvider {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The private constructor prevents instantiation; the class only offers a static method.
   */
  private ConjunctionProvider() {
  }

  public static BooleanExpression provideConjunctionWith(List<BooleanExpression> expressions) {
    // Conjunction copies the list, so later changes to the caller's list do not affect the result.
    // An empty list serializes as {"and": []}.
    return new Conjunction(expressions);
  }
}
