/*
 * Tracks, per base variable name, a stack of unique numbered aliases. push adds name_1, name_2 and
 * so on, pop removes the top, and peek and peekSecond read the top two entries. The suffix counter
 * never resets, so a name pushed again after a pop gets a fresh suffix. For example, push x, push
 * x, pop x, push x leaves x_3 above x_1.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class VariableStack {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Per-name counter starting at 0, so the first alias gets suffix 1.
     */
    private static class Suffix {
        private int count;

        int incrementAndGet() {
            ++count;
            return count;
        }
    }

    private final Map<String, Suffix> varNameSuffixes;
    private final Map<String, Deque<String>> varStacks;

    public VariableStack() {
        this.varNameSuffixes = new HashMap<>();
        this.varStacks = new HashMap<>();
    }

    /**
     * Returns the live deque, or null for a name never pushed; changes to the returned deque
     * change the stack.
     */
    public Deque<String> getVarStack(String varName) {
        return varStacks.get(varName);
    }

    /**
     * An unknown name throws NoSuchElementException, while a known name whose stack is empty
     * returns null from Deque.peek.
     */
    public String peek(String varName) {
        Deque<String> stack = varStacks.get(varName);
        if (stack == null)
            throw new NoSuchElementException();
        return stack.peek();
    }

    /**
     * Popping an empty stack of a known name also throws NoSuchElementException, from
     * ArrayDeque.pop.
     */
    public String pop(String varName) {
        Deque<String> stack = varStacks.get(varName);
        if (stack == null)
            throw new NoSuchElementException();
        return stack.pop();
    }

    public void push(String varName) {
        Deque<String> stack = varStacks.get(varName);
        if (stack == null) {
            stack = new ArrayDeque<>();
            varStacks.put(varName, stack);
            // The counter is created only together with the stack, so it keeps counting even after
            // the stack has been emptied.
            varNameSuffixes.put(varName, new Suffix());
        }
        stack.push(String.format("%s_%d", varName, varNameSuffixes.get(varName).incrementAndGet()));
    }

    public int sizeOf(String varName) {
        Deque<String> stack = varStacks.get(varName);
        if (stack == null)
            return 0;
        return stack.size();
    }

    /**
     * Temporarily removes the top entry and pushes it back in the finally block, so the stack is
     * unchanged on return.
     */
    public String peekSecond(String varName) {
        Deque<String> stack = varStacks.get(varName);
        if (stack == null || stack.size() < 2) {
            throw new NoSuchElementException();
        }
        String first = stack.pop();
        try {
            return stack.peek();
        } finally {
            stack.push(first);
        }
    }
}
