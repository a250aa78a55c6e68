package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.engine.translator.PegaELCodeGenerator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Code generator that can be cleared with reset and handed out again by a pool.
 */
public class PegaELCodeGeneratorWrapper extends PegaELCodeGenerator
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp."; //NON-NLS-1$
    public static final String VERSION =
        ModuleVersion.register("$Id: PegaELCodeGeneratorWrapper.java,v 1.3 2006/04/26 21:10:44 devuser Exp $"); //NON-NLS-1$

    // logging
    private static final LogHelper oLog = new LogHelper(PegaELCodeGeneratorWrapper.class);


    /**
     * reset the generator state so that it can be re-used by a factory instead
     * of being created/destroyed for parsing every condition
     */
    public void reset() {
        // clear the generated code buffer
        mCodeGenerated.setLength(1);
        // Emptying the buffer keeps its capacity, so the next condition reuses the same storage.
        mCodeGenerated.setLength(0);
        // Dropping the context, trees and trace depth keeps one condition's state from carrying
        // over into the next.
        oContext = null;
        _retTree = null;
        returnAST = null;
        traceDepth = 0;
    }
}
