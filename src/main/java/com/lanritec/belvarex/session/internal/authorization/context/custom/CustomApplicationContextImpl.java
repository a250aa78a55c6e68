/*
 * Marks a custom context dirty when the mutable context under it has moved to a new generation
 * since the parent reference was last taken. The generation is recorded at construction and again
 * after each parent update. The dirty test compares it with the parent's present generation and
 * also consults the inherited dirty test.
 */
package com.lanritec.belvarex.session.internal.authorization.context.custom;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.session.internal.authorization.context.IContextInternal;
import com.lanritec.belvarex.session.internal.authorization.context.MutableApplicationContext;

/**
 * Custom application context over a mutable context (appcontext/useimmutable=false).  The context
 * it is built on is updated in place, so this context counts as dirty once that context reached a
 * new generation; the authorization then takes the parent reference again, which rebuilds the
 * custom ruleset list over the updated parent.
 */
public class CustomApplicationContextImpl extends CustomApplicationContextImmutableImpl
{
  private static final String VERSION = ModuleVersion.register("$Id: CustomApplicationContextImpl.java $");

  /**
   * Stays -1 until a parent is known; a parent that is not mutable also yields -1.
   */
  private volatile int mParentGeneration = -1;

  protected CustomApplicationContextImpl()
  {
    super();
  }

  protected CustomApplicationContextImpl(IContextInternal aBase, String aPersonalRuleSetName) throws BadRulesetException
  {
    super(aBase, aPersonalRuleSetName);
    mParentGeneration = parentGeneration();
  }

  private int parentGeneration()
  {
    // A parent that is not mutable gives -1, matching the stored value, so it never makes this
    // context dirty by generation.
    return mParent instanceof MutableApplicationContext ? ((MutableApplicationContext) mParent).getGeneration() : -1;
  }

  @Override
  public boolean isDirty()
  {
    // Example: taken at generation 5 with the parent now at 6, the context is dirty until
    // updateParentReference stores 6. With no parent, the generation test is skipped.
    return (mParent != null && mParentGeneration != parentGeneration()) || super.isDirty();
  }

  @Override
  public void updateParentReference(PRThread aThread)
  {
    super.updateParentReference(aThread);
    // Read after the parent reference is taken again, so the stored value belongs to the parent
    // now in use.
    mParentGeneration = parentGeneration();
  }
}
