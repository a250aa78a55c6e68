package com.lanritec.belvarex.session.internal.authorization.context.custom;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.session.internal.authorization.context.ContextUtils;
import com.lanritec.belvarex.session.internal.authorization.context.IContextInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The implementation for a snapshot application context. This is a customized application context with the role list and ruleset list frozen. It also cannot relocalize itself.
 */
public class SnapshotApplicationContextImmutableImpl extends ManagedApplicationContextImmutableImpl implements SnapshotApplicationContext
{
  private static final String VERSION = ModuleVersion.register("$Id: SnapshotApplicationContextImmutableImpl.java 192380 2016-05-11 21:17:38Z devuser2 $");
  /**
   * Creates an empty instance.
   */
  protected SnapshotApplicationContextImmutableImpl()
  {
    // Do nothing for now.
  }

  /**
   * Creates an operational SnapshotApplicationContext instance.
   */
  protected SnapshotApplicationContextImmutableImpl(IContextInternal aBase, String aPersonalRuleSetName) throws BadRulesetException
  {
    super(aBase, aPersonalRuleSetName);
    // Must run after the superclass has set the parent and ruleset list it copies.
    initialize();
  }

  /**
   * Initializes this instance with the proper values.
   */
  private void initialize()
  {
    // Simply define the current values of the list as the original values.
    mOriginalRuleSetList = mRuleSetList;

    // A private copy, so later parent role changes do not reach the snapshot.
    mCustomRoleList = new ArrayList<>(mParent.getRoles());

    // Reset the access cache setting.
    mCustomAccessCache = new HashMap<>();
    
    // Reset the encoded role list.
	mEncodedRoleList = ContextUtils.calculateRoleHash(ThreadContainer.get(), mCustomRoleList, mParent.getAppInfo().getTenantIDHash());
  }

  /**
   * @see IContextInternal#getChangeCount()
   */
  @Override
  public int getChangeCount()
  {
    // Always 0, so caches keyed on the change count never see the snapshot change.
    return 0;
  }

  /**
   * @see com.lanritec.belvarex.session.external.authorization.IAuthorizationContext#refresh()
   */
  @Override
  public boolean refresh()
  {
	// First obtain the appropriate new parent.
	updateParentReference(ThreadContainer.get());
	
	// Then copy the new lists.
	updateToParent();
    
    // Re-initialize the snapshot to the new lists.
    initialize();

    // Always reports a refresh.
    return true;
  }

  /**
   * @see com.lanritec.belvarex.session.external.authorization.IAuthorizationContext#alterRuleSetList(int,List,boolean)
   */
  @Override
  public boolean alterRuleSetList(int aAlterMode, List aInput, boolean aKeepPersonal)
  {
    // Snapshots refuse all changes, including a single entry replacement.
    throw new IllegalStateException("SnapshotApplicationContext instances may not be modified");
  }

  /**
   * @see com.lanritec.belvarex.session.external.authorization.IAuthorizationContext#alterRoleList(int,List)
   */
  @Override
  public boolean alterRoleList(int aAlterMode, List aInput)
  {
    throw new IllegalStateException("SnapshotApplicationContext instances may not be modified");
  }

  /**
   * @see com.lanritec.belvarex.session.external.authorization.IAuthorizationContext#alterRuleSetEntry(String,String)
   */
  @Override
  public boolean alterRuleSetEntry(String aOriginal, String aReplacement)
  {
    throw new IllegalStateException("SnapshotApplicationContext instances may not be modified");
  }

  /**
   * @see ManagedApplicationContextImmutableImpl#getTypeForPassivation()
   */
  @Override
  protected String getTypeForPassivation()
  {
    // Type tag written on passivation to pick this class back up on restore.
    return "Snapshot";
  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString()
  {
    return "SnapshotApplicationContextImmutableImpl with mParent = [" + mParent.toString() + "], mPersonalRuleSetName = " + mPersonalRuleSetName + " mRuleSetList = " + mRuleSetList.toString();
  }
}
