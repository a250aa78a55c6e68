/*
 * Generates the code for an exit-model step, which ends the generated method early: it emits the
 * step's trace prolog and epilog, then a return statement whose value depends on whether the
 * method being assembled is void.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Collections;
import java.util.List;

/**
 * This implements the exit-model action which ends the method and exits the "model".
 */
public class ActionExitModel extends AbstractAction implements Action
{
    private static final String VERSION = ModuleVersion.register("$Id: ActionExitModel.java 93988 2014-06-17 07:35:04Z OtherAuthor $");


    public ActionExitModel(ModelAssembler aAAssembler, ClipboardPage aAPage, String aActionIndex, Action aParentAction)
    {
        super(aAAssembler, aAPage, aActionIndex, aParentAction);
    }

    @Override
    public List<ActionMethod> generate()
    {
        String traceMessage = ActionType.EXIT_MODEL.getActionName();
        // Prolog and epilog are emitted back to back before the return, since any code placed
        // after a return statement would be unreachable.
        AssemblerHelperImpl.addModelActionProlog(mAssembler, mActionIndex, traceMessage, null, null);
        AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceMessage, null, null);

        // The statement is assembled in pieces, giving "return;" for a void method and "return
        // CODE_EXIT_MODEL;" otherwise.
        mAssembler.addCode("// Exit model\nreturn");

        // non-void methods return CODE_EXIT_MODEL
        if (!mAssembler.isVoidReturn())
            mAssembler.addCode(" CODE_EXIT_MODEL");

        mAssembler.addCode(";\n");
        // No support methods are needed, because all the code is added inline.
        return Collections.emptyList();
    }
}
