/*
 * Writes the Java of an exit-for-each step into the model assembler: the trace prolog and epilog
 * first, then a return of CODE_EXIT_ITERATION. It adds no helper methods.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Collections;
import java.util.List;

/**
 * The exit-for-each action: ends the method of the current iteration with CODE_EXIT_ITERATION,
 * which the enclosing for-each turns into a break out of its loop.
 */
public class ActionExitForEach extends AbstractAction implements Action
{
    public ActionExitForEach(ModelAssembler aAssembler, ClipboardPage aPage, String aActionIndex, Action aParentAction)
    {
        super(aAssembler, aPage, aActionIndex, aParentAction);
    }

    @Override
    public List<ActionMethod> generate()
    {
        // As for exit model, the prolog and epilog are written before the return statement.
        String traceMessage = ActionType.EXIT_FOR_EACH.getActionName();
        // Nothing may be written after the return, because Java rejects unreachable statements in
        // the generated method.
        AssemblerHelperImpl.addModelActionProlog(mAssembler, mActionIndex, traceMessage, null, null);
        AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceMessage, null, null);

        mAssembler.addCode("// Exit for each\nreturn CODE_EXIT_ITERATION;\n");
        // The empty list means the step adds no methods to the model; its whole effect is the code
        // appended above.
        return Collections.emptyList();
    }
}
