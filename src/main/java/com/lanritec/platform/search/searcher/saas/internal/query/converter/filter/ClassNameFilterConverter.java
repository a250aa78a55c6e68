package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument.ClassCriteria;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

import javax.inject.Inject;

/**
 * Builds the expression for a filter on the class-name property. It checks whether an item is an
 * instance of the named class, descendants included. The index type decides whether the work form
 * or the data-class form of the instance-of operator is used. Any operation other than EQUALS
 * wraps the result in a negation.
 */
public class ClassNameFilterConverter {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	final InstanceOfExpressionCreator instanceOfExpressionCreator;
	final PropertyFilterConverter propertyFilterConverter;
	final NegationExpressionCreator negationExpressionCreator;

	@Inject
	public ClassNameFilterConverter(InstanceOfExpressionCreator instanceOfExpressionCreator,
									PropertyFilterConverter propertyFilterConverter,
									NegationExpressionCreator negationExpressionCreator) {
		this.instanceOfExpressionCreator = instanceOfExpressionCreator;
		this.propertyFilterConverter = propertyFilterConverter;
		this.negationExpressionCreator = negationExpressionCreator;
	}

	/**
	 * The match is exact and case-sensitive on "pxObjClass". The routing converters call this
	 * before choosing between class-name and property handling.
	 */
	static boolean isClassNameFilter(SearchFilter searchFilter) {
		return "pxObjClass".equals(searchFilter.getName());
	}

	/**
	 * Only the first filter value is taken as the class name, and the descendant flag is always
	 * true. For example, a WORK filter with value "A-B" and EQUALS becomes InstanceOfOperator over
	 * ("A-B", true); the same filter on another index type becomes InstanceOfDataClassOperator.
	 */
	BooleanExpression convert(SearchFilter searchFilter, IndexType indexType) {
		BooleanExpression booleanExpression = IndexType.WORK.equals(indexType)
				? instanceOfExpressionCreator.create(new ClassCriteria(searchFilter.getValues().get(0), true))
				: instanceOfExpressionCreator.createForDataClass(new ClassCriteria(searchFilter.getValues().get(0), true));

		// Any operation other than EQUALS negates the test, so NOT_EQUALS, and equally any other
		// operation, means not an instance of the class.
		return searchFilter.getOperationType() != SearchFilter.FilterType.EQUALS
				? negationExpressionCreator.create(booleanExpression)
				: booleanExpression;
	}
}
