package com.lanritec.belvarex.generation.internal;

import com.lanritec.belvarex.generation.external.PRGenRequestorState;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorStateImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * PRRequestorState implementation.
 */
public class PRGenRequestorStateImpl extends PRRequestorStateImpl implements PRGenRequestorState
{
    /**
   *  The Class Version string.
   */
  private static final String VERSION = ModuleVersion.register("$Id: PRGenRequestorStateImpl.java 50849 2013-04-04 07:50:00Z DevUserFive $");

    /** The boolean indicating whether or not ShowMe capabilities are enabled for working with inserts. */
    private volatile boolean mShowMeInsertEnabled = false;

    /** The boolean indicating whether or not ShowMe capabilities are enabled for working with properties. */
    private volatile boolean mShowMePropertyEnabled = false;

    /** The boolean indicating whether or not ShowMe capabilities are enabled for working with declarative conditions. */
    private volatile boolean mShowMeDeclarativeEnabled = false;

    /** The boolean indicating whether or not ShowMe capabilities are enabled for working with fieldvalue conditions. */
    private volatile boolean mShowMeFieldValueEnabled = false;

  /**
   * The context argument is not read; all four flags start false until activate restores them.
   */
  public PRGenRequestorStateImpl(IPRRequestor aRequestor, Map aContext)
    {
      super(aRequestor);
      mShowMeDeclarativeEnabled = false;
      mShowMePropertyEnabled = false;
      mShowMeInsertEnabled = false;
      mShowMeFieldValueEnabled = false;
    }

    @Override
    public void activate(Map aContext)
    {
      if(aContext != null)
      {
        // Each key must be present with a Boolean value: a missing key unboxes null and throws
        // NullPointerException, and another type throws ClassCastException. A null context leaves
        // the flags unchanged.
        mShowMeInsertEnabled = (Boolean)aContext.get("mShowMeInsertEnabled");
        mShowMePropertyEnabled = (Boolean)aContext.get("mShowMePropertyEnabled");
        mShowMeDeclarativeEnabled = (Boolean)aContext.get("mShowMeDeclarativeEnabled");
        mShowMeFieldValueEnabled = (Boolean)aContext.get("mShowMeFieldValueEnabled");
      }
    }

    @Override
    public void clearForReuse()
    {
      // Reuse and disposal both reset every flag to false, so a later requestor does not inherit
      // ShowMe settings.
      mShowMeDeclarativeEnabled = false;
      mShowMePropertyEnabled = false;
      mShowMeInsertEnabled = false;
      mShowMeFieldValueEnabled = false;
    }

    @Override
    public void clearForDisposal()
    {
      mShowMeDeclarativeEnabled = false;
      mShowMePropertyEnabled = false;
      mShowMeInsertEnabled = false;
      mShowMeFieldValueEnabled = false;
    }

    @Override
    public Map passivate()
    {
      Map theContext = new HashMap();

      // The keys written here must match those read in activate, or a passivate/activate round
      // trip fails on unboxing.
      theContext.put("mShowMeInsertEnabled", new Boolean(mShowMeInsertEnabled));
      theContext.put("mShowMePropertyEnabled", mShowMePropertyEnabled
                                              ? Boolean.TRUE : Boolean.FALSE);
      theContext.put("mShowMeDeclarativeEnabled", mShowMeDeclarativeEnabled
                                              ? Boolean.TRUE : Boolean.FALSE);
      theContext.put("mShowMeFieldValueEnabled", mShowMeFieldValueEnabled
                                              ? Boolean.TRUE : Boolean.FALSE);

      return theContext;
    }

    /**
     * Sets the flag and returns its previous value.
     */
    @Override
    public boolean setShowMeInsertEnabled(boolean aIsEnabled)
    {
      // Read and write are two separate volatile steps, not one atomic swap, so concurrent setters
      // can both see the same old value.
      boolean old = mShowMeInsertEnabled;

      mShowMeInsertEnabled = aIsEnabled;
      return old;
    }

    /**
     * Sets the flag and returns its previous value.
     */
    @Override
    public boolean setShowMePropertyEnabled(boolean aIsEnabled)
    {
      boolean old = mShowMePropertyEnabled;

      mShowMePropertyEnabled = aIsEnabled;
      return old;
    }


    /**
     * Sets the flag and returns its previous value.
     */
    @Override
    public boolean setShowMeDeclarativeEnabled(boolean aIsEnabled)
    {
      boolean old = mShowMeDeclarativeEnabled;

      mShowMeDeclarativeEnabled = aIsEnabled;
      return old;
    }

    /**
     * Sets the flag and returns its previous value.
     */
    @Override
    public boolean setShowMeFieldValueEnabled(boolean aIsEnabled)
    {
      boolean old = mShowMeFieldValueEnabled;

      mShowMeFieldValueEnabled = aIsEnabled;
      return old;
    }

    @Override
    public boolean isShowMeInsertEnabled()
    {
      return mShowMeInsertEnabled;
    }

    @Override
    public boolean isShowMePropertyEnabled()
    {
      return mShowMePropertyEnabled;
    }

    @Override
    public boolean isShowMeDeclarativeEnabled()
    {
      return mShowMeDeclarativeEnabled;
    }

    @Override
    public boolean isShowMeFieldValueEnabled()
    {
      return mShowMeFieldValueEnabled;
    }
}
