/*
 * Wraps any boolean expression in a negation expression, so the result holds where the given
 * expression does not.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.NegationExpression;

public class NegationExpressionCreator {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	BooleanExpression create(BooleanExpression expression) {
		return new NegationExpression(expression);
	}
}
