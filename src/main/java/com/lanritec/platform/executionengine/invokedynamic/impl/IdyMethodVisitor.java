package com.lanritec.platform.executionengine.invokedynamic.impl;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.invokedynamic.IdyInstrumentationHandler;

/**
 * Offers each method and field instruction to the instrumentation handlers in turn; an instruction that
 * no handler rewrites is passed on to the delegate unchanged.
 */

public class IdyMethodVisitor
        extends MethodVisitor {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * This member is a final reference to the IdyInstrumentationHandler array provided to this IdyMethodVisitor.
     * It is used to delegate bytecode instrumentation to a particular IdyInstrumentationHandler instance.
     */
    private final IdyInstrumentationHandler[] gMethodHandlers;

    private static final LogHelper oLog = new LogHelper(IdyMethodVisitor.class);

    public IdyMethodVisitor(IdyInstrumentationHandler[] aMethodHandlers, MethodVisitor aDelegate) {
        super(Opcodes.ASM7, aDelegate);
        gMethodHandlers = aMethodHandlers;
    }

    /**
     * Lets the first handler that accepts the call rewrite it; otherwise the call is visited unchanged.
     *
     * @param aOpcode opcode
     * @param aOwner method owner
     * @param aName name
     * @param aDesc description
     * @param aIsInterface whether the owner is an interface
     */
    @Override
    public void visitMethodInsn(int aOpcode, String aOwner, String aName, String aDesc, boolean aIsInterface) {
        boolean visited = false;
        IdyInstrumentationHandler[] handlers = gMethodHandlers;
        int count = handlers.length;
        // Handlers are tried in array order and at most one rewrites an instruction, so order
        // decides precedence when several would match.
        for (int index = 0; index < count; index++) {
            IdyInstrumentationHandler writer = handlers[index];
            if (writer.attemptMethodInstrumentation(this, aOpcode, aOwner, aName, aDesc)) {
                visited = true;
                break;
            }
        }
        // The instruction is passed on unchanged only when no handler rewrote it, so a rewritten
        // call never appears twice.
        if (!visited) {
            super.visitMethodInsn(aOpcode, aOwner, aName, aDesc, aIsInterface);
        }
    }

    @Override
    public void visitFieldInsn(final int aOpcode, final String aOwner, final String aName, String aDesc) {
        boolean visited = false;
        IdyInstrumentationHandler[] handlers = gMethodHandlers;
        int count = handlers.length;
        for (int index = 0; index < count; index++) {
            IdyInstrumentationHandler writer = handlers[index];
            if (writer.attemptFieldInstrumentation(this, aOpcode, aOwner, aName, aDesc)) {
                visited = true;
                break;
            }
        }
        // A field instruction is likewise passed on unchanged only when no handler replaced it.
        if (!visited) {
            super.visitFieldInsn(aOpcode, aOwner, aName, aDesc);
        }
    }
}
