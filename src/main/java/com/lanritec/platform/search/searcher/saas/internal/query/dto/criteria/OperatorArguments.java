package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

/**
 * The interface represents arguments object for operators.
 */
public interface OperatorArguments {

}
