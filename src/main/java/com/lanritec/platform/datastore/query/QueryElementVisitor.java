/*
 * Declares one visit overload per query element type, so code that handles elements reaches the
 * right method through double dispatch instead of instanceof chains. An element's accept calls
 * visit(this). Overloads are chosen at compile time from the static type, so this inside each
 * element class picks the overload for that class. The overloads cover the elements that make up a
 * query, the And, Or and Not conditions, and the filter types.
 */
package com.lanritec.platform.datastore.query;

import com.lanritec.platform.datastore.query.model.ListQueryElement;
import com.lanritec.platform.datastore.query.model.SliceElement;
import com.lanritec.platform.datastore.query.model.SourceQueryElement;
import com.lanritec.platform.datastore.query.model.SummaryQueryElement;
import com.lanritec.platform.datastore.query.model.TerminalQueryElement;
import com.lanritec.platform.datastore.query.model.condition.AndQueryCondition;
import com.lanritec.platform.datastore.query.model.condition.CaseInsensitiveFilter;
import com.lanritec.platform.datastore.query.model.condition.ContainsFilter;
import com.lanritec.platform.datastore.query.model.condition.EndsWithFilter;
import com.lanritec.platform.datastore.query.model.condition.EqualsFilter;
import com.lanritec.platform.datastore.query.model.condition.GreaterOrEqualFilter;
import com.lanritec.platform.datastore.query.model.condition.GreaterThanFilter;
import com.lanritec.platform.datastore.query.model.condition.IsFalseFilter;
import com.lanritec.platform.datastore.query.model.condition.IsNotNullFilter;
import com.lanritec.platform.datastore.query.model.condition.IsNullFilter;
import com.lanritec.platform.datastore.query.model.condition.IsTrueFilter;
import com.lanritec.platform.datastore.query.model.condition.LessOrEqualFilter;
import com.lanritec.platform.datastore.query.model.condition.LessThanFilter;
import com.lanritec.platform.datastore.query.model.condition.NotContainsFilter;
import com.lanritec.platform.datastore.query.model.condition.NotEndsWithFilter;
import com.lanritec.platform.datastore.query.model.condition.NotEqualsFilter;
import com.lanritec.platform.datastore.query.model.condition.NotQueryCondition;
import com.lanritec.platform.datastore.query.model.condition.NotStartsWithFilter;
import com.lanritec.platform.datastore.query.model.condition.OrQueryCondition;
import com.lanritec.platform.datastore.query.model.condition.StartsWithFilter;
import com.lanritec.platform.datastore.query.model.condition.UseNullIfEmptyFilter;

/**
 * Visitor over the query elements; each element calls the overload for its own type from
 * {@link QueryElement#accept(QueryElementVisitor)}.
 */
public interface QueryElementVisitor {

    /**
     * Stores the current version of this file
     */
    String VERSION = "$Id:$";

    /**
     * A call made outside accept with a variable of the broader QueryElement type matches none of
     * these overloads and would not compile. Going through accept is what selects the overload.
     */
    void visit(SourceQueryElement element);

    void visit(SliceElement element);

    /**
     * ListQueryElement, SummaryQueryElement and TerminalQueryElement each call the overload of
     * their own type from accept.
     */
    void visit(ListQueryElement element);

    void visit(SummaryQueryElement element);

    void visit(TerminalQueryElement element);

    /**
     * Every implementation must supply all of these. Adding an element type means adding an
     * overload here and in every visitor.
     */
    void visit(AndQueryCondition element);

    void visit(OrQueryCondition element);

    void visit(NotQueryCondition element);

    /**
     * Filters come in positive and negated pairs, such as Contains and NotContains, and each one
     * is a type with its own overload.
     */
    void visit(CaseInsensitiveFilter element);

    void visit(UseNullIfEmptyFilter element);

    void visit(EqualsFilter element);

    void visit(NotEqualsFilter element);

    void visit(GreaterThanFilter element);

    void visit(GreaterOrEqualFilter element);

    void visit(LessThanFilter element);

    void visit(LessOrEqualFilter element);

    void visit(ContainsFilter element);

    void visit(NotContainsFilter element);

    void visit(StartsWithFilter element);

    void visit(NotStartsWithFilter element);

    void visit(EndsWithFilter element);

    void visit(NotEndsWithFilter element);

    void visit(IsNullFilter element);

    void visit(IsNotNullFilter element);

    void visit(IsTrueFilter element);

    void visit(IsFalseFilter element);
}
