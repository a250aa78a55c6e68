/*
 * Gives each filter operator the name it writes into expressions.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

@FunctionalInterface
interface Operator {
	String getValue();
}
