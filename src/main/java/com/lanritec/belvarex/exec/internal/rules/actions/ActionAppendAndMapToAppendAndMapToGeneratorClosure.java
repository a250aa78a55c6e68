/*
 * Captures everything an append-and-map-to generation needs so that it can run later, when the
 * enclosing when action asks for its body. The constructor stores the generator, arguments,
 * context classes, loop label and loop code, and generate passes them unchanged to
 * generateAppendAndMapTo.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;

import java.util.List;
import java.util.Map;

/**
 * The body of an append-and-map-to step guarded by a when condition: the when action generates
 * it through this action, which hands on to the generator's unguarded generation.
 */
class ActionAppendAndMapToAppendAndMapToGeneratorClosure implements Action
{
    private final ActionAppendAndMapTo.AppendAndMapToGenerator mGenerator;
    private final Map<String, String> mArgs;
    private final Map<String, String> mContextClasses;
    private final String mLoopLabel;
    private final GeneratedCode mLoopCode;

    ActionAppendAndMapToAppendAndMapToGeneratorClosure(ActionAppendAndMapTo.AppendAndMapToGenerator aGenerator, Map<String, String> aArgs,
            Map<String, String> aContextClasses, String aLoopLabel, GeneratedCode aLoopCode)
    {
        mGenerator = aGenerator;
        mArgs = aArgs;
        mContextClasses = aContextClasses;
        mLoopLabel = aLoopLabel;
        mLoopCode = aLoopCode;
    }

    public List<ActionMethod> generate()
    {
        // The maps are kept by reference, not copied, so changes the caller makes to them after
        // construction are seen by this call.
        return mGenerator.generateAppendAndMapTo(mArgs, mContextClasses, mLoopLabel, mLoopCode);
    }
}
