/*
 * Holds a function's name and its arguments as strings, built either from a JSqlParser Function
 * node or from values given directly.
 */
package com.lanritec.aes.sqlparser.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;

public class SQLFunction {

    private String name;
    private List<String> arguments = new ArrayList<>();

    public SQLFunction(Function function) {
        // Optional.of throws NullPointerException for a null function; a null name leaves name
        // null, and null parameters leave arguments empty.
        Optional<Function> of = Optional.of(function);
        of.map(Function::getName).ifPresent(name -> this.name = name);
        of.map(Function::getParameters).map(ExpressionList::getExpressions)
          .ifPresent(list -> list.forEach(arg -> arguments.add(((Object) arg).toString())));
    }

    public SQLFunction(String name, List<String> arguments) {
        this.name = name;
        // Keeps the caller's list itself, so later changes to that list show through getArguments.
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    public List<String> getArguments() {
        return arguments;
    }
}
