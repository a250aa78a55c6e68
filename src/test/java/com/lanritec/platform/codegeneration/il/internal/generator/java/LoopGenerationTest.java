/*
 * Generates Java for a loop nested inside another loop and checks that each level gets its own
 * variables. The loop helper wraps a loop in a let that binds "iter" to the text "x"; the loop
 * runs while "more" holds and binds "elem" to "iter" on each pass. Nesting loop(loop()) puts a
 * second let and loop in the outer body. The generated names carry suffix _1 for the outer level
 * and _2 for the inner one, so no inner variable hides an outer one.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import static org.junit.Assert.assertTrue;

import com.lanritec.platform.codegeneration.il.nodes.ILBinding;
import com.lanritec.platform.codegeneration.il.nodes.ILBlock;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILLet;
import com.lanritec.platform.codegeneration.il.nodes.ILLoop;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.ILStatement;
import com.lanritec.platform.codegeneration.il.nodes.references.LegacyReferenceResolver;
import com.lanritec.platform.codegeneration.il.types.ILScalar;

import java.util.Arrays;

import org.junit.Test;

/**
 * A loop nested in a loop: each gets its own iterator, offset and element variables, and the body
 * of each reads its own.
 */
public class LoopGenerationTest {

    /**
     * References are made through the legacy resolver from a type and a name only.
     */
    private static ILReference ref(ILScalar type, String name) {
        return new ILReference(new LegacyReferenceResolver(type, name));
    }

    /**
     * The let scopes "iter" to this loop alone. A second call therefore declares a second "iter",
     * which the generator must rename.
     */
    private static ILLet loop(ILStatement... body) {
        ILLoop loop = new ILLoop(ref(ILScalar.TRUEFALSE, "more"),
                new ILBinding<String>(ILScalar.TEXT, "elem", ref(ILScalar.TEXT, "iter")), new ILBlock(Arrays.asList(body)));
        return new ILLet(Arrays.asList(new ILBinding<String>(ILScalar.TEXT, "iter", ILConstant.create("x"))),
                new ILBlock(Arrays.<ILStatement>asList(loop)));
    }

    @Test
    public void nestedLoopsGetTheirOwnVariables() {
        // The two nulls leave the generator's collaborators empty, which is enough for a plain let
        // and loop.
        String java = new JavaCodeGenerator(null, null).generateCode(loop(loop()));
        assertTrue(java, java.contains("String iter_1 = \"x\";"));
        assertTrue(java, java.contains("int currentLoopOffset_1 = 0;"));
        assertTrue(java, java.contains("String elem_1 = iter_1;"));
        // The inner offset, currentLoopOffset_2, is used as text here, so the inner body reads its
        // own offset and not the outer one.
        assertTrue(java, java.contains("Integer.toString(currentLoopOffset_2)"));
        assertTrue(java, java.contains("String elem_2 = iter_2;"));
    }
}
