/*
 * Maps a filter's operation type to an expression built by one of five injected creators. Every
 * NOT_ case and IS_NOTNULL builds the positive expression first and wraps it with the negation
 * creator, rather than using an operator of its own. Equality and its negation share one helper,
 * so a composite filter is handled the same way on both sides.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

import javax.inject.Inject;

/**
 * Turns a filter on a property into the search service's condition: a comparison (equals,
 * greater than, begins with, ...), a test for one or all of several values, a range, or a null
 * test. The NOT_ operations are the negation of their positive form; a filter on equality with
 * several values matches any of them.
 */
public class PropertyFilterConverter {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final SimpleExpressionCreator simpleExpressionCreator;
	private final CollectionExpressionCreator collectionExpressionCreator;
	private final BetweenExpressionCreator betweenExpressionCreator;
	private final NullExpressionCreator nullExpressionCreator;
	/**
	 * Wraps an already built expression; it is used only for the negated cases.
	 */
	private final NegationExpressionCreator negationExpressionCreator;

	@Inject
	public PropertyFilterConverter(SimpleExpressionCreator simpleExpressionCreator,
								   CollectionExpressionCreator collectionExpressionCreator,
								   BetweenExpressionCreator betweenExpressionCreator,
								   NullExpressionCreator nullExpressionCreator,
								   NegationExpressionCreator negationExpressionCreator) {
		this.simpleExpressionCreator = simpleExpressionCreator;
		this.collectionExpressionCreator = collectionExpressionCreator;
		this.betweenExpressionCreator = betweenExpressionCreator;
		this.nullExpressionCreator = nullExpressionCreator;
		this.negationExpressionCreator = negationExpressionCreator;
	}

	public BooleanExpression convert(SearchFilter filter) {
		// Switching on an enum throws NullPointerException when getOperationType returns null.
		switch (filter.getOperationType()) {
			case NOT_EQUALS:
				// Negates the same form that equality uses, so for a composite filter this means
				// "none of the values".
				return negationExpressionCreator.create(equality(filter));
			case GT:
				return simpleExpressionCreator.create(SimpleOperator.GREATER_THAN, filter);
			case GTE:
				return simpleExpressionCreator.create(SimpleOperator.GREATER_OR_EQUAL, filter);
			case LT:
				return simpleExpressionCreator.create(SimpleOperator.LOWER_THAN, filter);
			case LTE:
				return simpleExpressionCreator.create(SimpleOperator.LOWER_OR_EQUAL, filter);
			case STARTS_WITH:
				return simpleExpressionCreator.create(SimpleOperator.BEGINS_WITH, filter);
			case NOT_STARTS_WITH:
				// Builds the positive BEGINS_WITH expression and negates it; NOT_ENDS_WITH,
				// NOT_CONTAINS, IS_NOTNULL and NOT_BETWEEN follow the same pattern.
				return negationExpressionCreator.create(simpleExpressionCreator.create(SimpleOperator.BEGINS_WITH, filter));
			case ENDS_WITH:
				return simpleExpressionCreator.create(SimpleOperator.ENDS_WITH, filter);
			case NOT_ENDS_WITH:
				return negationExpressionCreator.create(simpleExpressionCreator.create(SimpleOperator.ENDS_WITH, filter));
			case CONTAINS:
				return simpleExpressionCreator.create(SimpleOperator.CONTAINS, filter);
			case NOT_CONTAINS:
				return negationExpressionCreator.create(simpleExpressionCreator.create(SimpleOperator.CONTAINS, filter));
			case IS_NULL:
				return nullExpressionCreator.create(filter);
			case IS_NOTNULL:
				return negationExpressionCreator.create(nullExpressionCreator.create(filter));
			case ONEOF:
				// ONE_OF and ALL_OF both go to the collection creator and differ only in the
				// operator passed.
				return collectionExpressionCreator.create(CollectionOperator.ONE_OF, filter);
			case ALLOF:
				return collectionExpressionCreator.create(CollectionOperator.ALL_OF, filter);
			case BETWEEN:
				return betweenExpressionCreator.create(filter);
			case NOT_BETWEEN:
				return negationExpressionCreator.create(betweenExpressionCreator.create(filter));
			// EQUALS and any operation type not listed above fall through to equality, so a new
			// operation type is treated as equality until a case is added for it.
			case EQUALS:
			default:
				return equality(filter);
		}
	}

	private BooleanExpression equality(SearchFilter filter) {
		// When isComposite is true, a filter with values A and B becomes ONE_OF and matches A or
		// B. Otherwise it becomes a single EQUALS comparison.
		return filter.isComposite()
				? collectionExpressionCreator.create(CollectionOperator.ONE_OF, filter)
				: simpleExpressionCreator.create(SimpleOperator.EQUALS, filter);
	}
}
