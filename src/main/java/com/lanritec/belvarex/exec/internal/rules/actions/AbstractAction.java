package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Common superclass for Actions that implements the Action interface.
 */
public abstract class AbstractAction implements Action
{
  static final private String VERSION = ModuleVersion.register ("$Id: AbstractAction.java 93988 2014-06-17 07:35:04Z DevUserOne $");

  /** Reference to the owning model assembler. */
  protected final ModelAssembler mAssembler;

  /** Reference to the action clipboard */
  protected final ClipboardPage mPage;

  /** The unique action index */
  protected final String mActionIndex;

  /** The parent action, could be null */
  protected       Action        mParentAction;

  /**
   * Constructs an action on a definition of the action.
   * @param aAssembler  The assembler for the model
   * @param aPage       The action clipboard page.
   * @param aActionIndex  The unique action index
   * @param aParentAction The parent action, could be null
   */
  public AbstractAction ( ModelAssembler aAssembler,
                          ClipboardPage aPage,
                          String aActionIndex,
                          Action aParentAction )
  {
    mAssembler = aAssembler;
    mPage = aPage;
    mActionIndex = aActionIndex;
    // Only the parent reference is left non-final, so it is the one field a subclass may replace
    // after construction; it may be null for a top-level action.
    mParentAction = aParentAction;
  }


}
