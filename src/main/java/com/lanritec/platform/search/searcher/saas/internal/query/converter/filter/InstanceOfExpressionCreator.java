package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument.ClassCriteria;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument.InstanceOfOperatorArgumentsConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.InstanceOfDataClassOperator;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.InstanceOfOperator;

import javax.inject.Inject;

/**
 * Builds instance-of boolean expressions from a ClassCriteria. Both methods turn the criteria into
 * the same operator arguments. They differ only in the operator type they wrap those arguments in,
 * and ClassNameFilterConverter chooses between them by index type.
 */
public class InstanceOfExpressionCreator {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final InstanceOfOperatorArgumentsConverter instanceOfOperatorArgumentsConverter;

	@Inject
	public InstanceOfExpressionCreator(final InstanceOfOperatorArgumentsConverter instanceOfOperatorArgumentsConverter) {
		this.instanceOfOperatorArgumentsConverter = instanceOfOperatorArgumentsConverter;
	}

	BooleanExpression create(final ClassCriteria classCriteria) {
		return new InstanceOfOperator(instanceOfOperatorArgumentsConverter.convert(classCriteria));
	}

	/**
	 * Used for every index type other than WORK; the arguments are identical and only the wrapping
	 * operator type differs.
	 */
	BooleanExpression createForDataClass(final ClassCriteria classCriteria) {
		return new InstanceOfDataClassOperator(instanceOfOperatorArgumentsConverter.convert(classCriteria));
	}
}
