/*
 * Reports a snapshot as dirty once the mutable context it was taken from has moved past the
 * generation recorded when the snapshot was built. Otherwise it defers to the inherited dirty
 * test.
 */
package com.lanritec.belvarex.session.internal.authorization.context.custom;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.session.internal.authorization.context.IContextInternal;
import com.lanritec.belvarex.session.internal.authorization.context.MutableApplicationContext;

/**
 * Snapshot application context over a mutable context (appcontext/useimmutable=false).  A
 * snapshot keeps the ruleset list it was taken with; when the context it was taken from is
 * updated in place (a new generation), the snapshot counts as dirty so that the authorization
 * switches to a fresh one.
 */
public class SnapshotApplicationContextImpl extends SnapshotApplicationContextImmutableImpl
{
  private static final String VERSION = ModuleVersion.register("$Id: SnapshotApplicationContextImpl.java $");

  /**
   * Final, because a snapshot never takes a new generation; once dirty, it stays dirty.
   */
  private final int mParentGeneration;

  protected SnapshotApplicationContextImpl()
  {
    super();
    mParentGeneration = -1;
  }

  protected SnapshotApplicationContextImpl(IContextInternal aBase, String aPersonalRuleSetName) throws BadRulesetException
  {
    super(aBase, aPersonalRuleSetName);
    // Read from the base passed in. A base that is not mutable gives -1, as does the no-argument
    // constructor.
    mParentGeneration = aBase instanceof MutableApplicationContext ? ((MutableApplicationContext) aBase).getGeneration() : -1;
  }

  @Override
  public boolean isDirty()
  {
    // Only a mutable parent is compared. Example: a snapshot taken at 2 with the parent now at 3
    // is dirty.
    return (mParent instanceof MutableApplicationContext && ((MutableApplicationContext) mParent).getGeneration() != mParentGeneration)
        || super.isDirty();
  }
}
