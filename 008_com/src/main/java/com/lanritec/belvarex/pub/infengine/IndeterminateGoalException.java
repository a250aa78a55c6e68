package com.lanritec.belvarex.pub.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 *  An IndeterminateGoalException exception is thrown to report
 *  that a property chain could no longer be resolved due to
 *  the unavailability of some property value.
 */
public class IndeterminateGoalException extends ChainingException
{
  /** The version string. */
  private static final String VERSION = ModuleVersion.register("$Id: IndeterminateGoalException.java 31 2009-06-24 13:38:04Z devone $");

  /**
   * This shares its serial version value with MissingPropertyException; each class is versioned on
   * its own.
   */
  static final long serialVersionUID = 1605070119251920000L;

  /**
   *  IndeterminateGoalException constructor.
   *
   *  @param aPage The page.
   *  @param aReference The reference.
   */
  public IndeterminateGoalException(ClipboardPage aPage, String aReference)
  {
    // The cause key is fixed, so every instance of this type reports the same summary.
    super("ChainingIndeterminateGoal", aPage, aReference);
  }

  /**
   *  IndeterminateGoalException constructor.
   *
   *  @param aPage The page.
   *  @param aReference The reference.
   *  @param aReason The reason.
   */
  public IndeterminateGoalException(ClipboardPage aPage, String aReference, String aReason)
  {
    // Same fixed cause key, with the reason passed through as the third detail field.
    super("ChainingIndeterminateGoal", aPage, aReference, aReason);
  }
}
