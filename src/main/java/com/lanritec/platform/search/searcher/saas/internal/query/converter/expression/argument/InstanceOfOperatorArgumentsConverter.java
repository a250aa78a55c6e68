package com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.Converter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.InstanceOfOperatorArguments;

/**
 * Turns a ClassCriteria into instance-of operator arguments by wrapping it whole, so its name,
 * descendant flag and any nested criterion are all carried over.
 */
public class InstanceOfOperatorArgumentsConverter implements Converter<ClassCriteria, InstanceOfOperatorArguments>{

	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	public InstanceOfOperatorArguments convert(ClassCriteria classCriteria) {
		return new InstanceOfOperatorArguments(classCriteria);
	}
}
