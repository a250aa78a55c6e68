package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Base for actions built from a clipboard definition page; holds the assembler, the definition,
 * the index and the enclosing action so subclasses can emit code in context.
 */
public abstract class AbstractAction implements Action {
  
  public static final String VERSION = ModuleVersion.register ("$Id: AbstractAction.java 0 2019-10-10 14:59:01Z - $");
	
protected final ModelAssembler mAssembler;

protected final ClipboardPage mPage;

protected final String mActionIndex;

/**
 * Not final, unlike the other fields, so the enclosing action can be reassigned after
 * construction.
 */
protected Action mParentAction;


/**
 * 
 * @param aAssembler the assembler that this object will be used in.
 * @param aPage the action's definition. 
 * @param aActionIndex the index of this action.
 * @param aParentAction the enclosing action.
 */
public AbstractAction(ModelAssembler aAssembler, ClipboardPage aPage, String aActionIndex,  
                      Action aParentAction) {
  mAssembler = aAssembler; 
  mPage = aPage;
  mActionIndex = aActionIndex;
  mParentAction = aParentAction;
}

}
