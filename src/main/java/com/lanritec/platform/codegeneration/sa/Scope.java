/*
 * Tracks variable types through nested blocks as a stack of name-to-ILType frames. Frames are
 * searched innermost first, so inner declarations shadow outer ones. The caller must pair each
 * push with a pop.
 */
package com.lanritec.platform.codegeneration.sa;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.nodes.ILVariableDeclaration;
import com.lanritec.platform.codegeneration.il.types.ILType;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Scope {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Deque<Map<String, ILType>> stack = new ArrayDeque<>();

    public Scope() {
        stack.push(Collections.emptyMap());
    }

    public void push(List<ILVariableDeclaration> vars) {
        // Collectors.toMap throws IllegalStateException when one list declares the same name
        // twice, and NullPointerException when a type is null.
        stack.push(vars.stream().collect(Collectors.toMap(v -> v.getName(), v -> v.getType())));
    }

    public void pop() {
        stack.pop();
    }

    public ILType get(String name) {
        for (Map<String, ILType> frame : stack) {
            ILType result = frame.get(name);
            if (result != null)
                return result;
        }
        return null;
    }
}
