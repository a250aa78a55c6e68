/*
 * Builds the method visitor that offers each method and field instruction to the manager's
 * instrumentation handlers, passing unhandled ones to the given delegate.
 */
package com.lanritec.platform.executionengine.invokedynamic.impl;

import org.objectweb.asm.MethodVisitor;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.invokedynamic.IdyInstrumentationContext;
import com.lanritec.platform.executionengine.invokedynamic.IdyMethodVisitorFactory;

public class IdyMethodVisitorFactoryImpl
        implements IdyMethodVisitorFactory {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public MethodVisitor newMethodVisitor(IdyInstrumentationContext aContext, MethodVisitor aDelegate) {
        // The cast needs the context's manager to be an IdyManagerImpl; any other manager throws
        // ClassCastException here.
        return new IdyMethodVisitor(((IdyManagerImpl) aContext.getInvokeDynamicManger())
                .getInstrumentationHandlers(),
                aDelegate);
    }
}
