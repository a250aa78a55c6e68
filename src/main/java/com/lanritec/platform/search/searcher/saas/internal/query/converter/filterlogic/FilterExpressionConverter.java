/*
 * Evaluates the filter logic as a postfix expression on a stack. PostFixLogicConverter supplies
 * the tokens in postfix order; each label pushes its filter's expression, and each operator pops
 * its operands and pushes the combined expression. A well-formed logic leaves exactly one
 * expression, which is the result.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filterlogic;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.util.PostFixLogicConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.Conjunction;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.Disjunction;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.NegationExpression;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Function;

/**
 * Turns the filter logic of a query ("A AND (B OR NOT C)") into the search service's criteria, each
 * filter label replaced by the expression of its filter.
 */
public final class FilterExpressionConverter {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private FilterExpressionConverter() {
  }

  /**
   * @param filterLogic the labels of the filters joined by AND, OR and NOT
   * @param filterExpressions the expression of the filter of a label
   * @return the criteria
   * @throws IllegalArgumentException when the logic is not a well formed expression
   */
  public static BooleanExpression toBooleanExpression(String filterLogic,
                                                      Function<String, BooleanExpression> filterExpressions) {
    Deque<BooleanExpression> operands = new ArrayDeque<>();
    // For "1 AND (2 OR NOT 3)" the tokens are 1 2 3 NOT OR AND. The stack holds e1 e2 e3, then e1
    // e2 not(e3), then e1 or(e2, not(e3)), and finally and(e1, or(...)).
    for (String token : new PostFixLogicConverter().getPostfixLogic(filterLogic)) {
      switch (token) {
        case "AND": {
          // The right operand is on top, so it is popped first, which keeps the left-to-right
          // order of the logic in the result.
          BooleanExpression right = pop(operands, filterLogic);
          operands.push(new Conjunction(ImmutableList.of(pop(operands, filterLogic), right)));
          break;
        }
        case "OR": {
          BooleanExpression right = pop(operands, filterLogic);
          operands.push(new Disjunction(ImmutableList.of(pop(operands, filterLogic), right)));
          break;
        }
        case "NOT":
          operands.push(new NegationExpression(pop(operands, filterLogic)));
          break;
        default:
          // Any token other than an operator is a label. The function is called once for each
          // occurrence of a label, even when the same label appears twice.
          operands.push(filterExpressions.apply(token));
      }
    }
    // Leftover operands, as with two labels and no operator between them, mean the logic was not
    // one expression.
    if (operands.size() != 1) {
      throw new IllegalArgumentException("Malformed filter logic: '" + filterLogic + "'");
    }
    return operands.pop();
  }

  private static BooleanExpression pop(Deque<BooleanExpression> operands, String filterLogic) {
    // An operator with too few operands reaches this check instead of the NoSuchElementException
    // that ArrayDeque.pop would throw.
    if (operands.isEmpty()) {
      throw new IllegalArgumentException("Malformed filter logic: '" + filterLogic + "'");
    }
    return operands.pop();
  }
}
