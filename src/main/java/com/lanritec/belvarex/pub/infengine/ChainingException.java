package com.lanritec.belvarex.pub.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 *  Base class for all ChainingExceptions.
 */
public class ChainingException extends PRRuntimeException
{
  /** The version string. */
  private static final String VERSION = ModuleVersion.register("$Id: ChainingException.java 31 2009-06-24 13:38:04Z devone $");

  static final long serialVersionUID = 1605070119251920001L;

  /** The page identifying the current reference */
  private ClipboardPage mPage = null;

  /** The reference */
  private String mReference = null;

  /** The full reference */
  private String mFullReference = null;

  /**
   *  ChainingException constructor.
   *
   *  @param aCause The cause (aka summary) for the exception.
   *  @param aPage The page.
   *  @param aReference The reference.
   */
  public ChainingException(String aCause, ClipboardPage aPage, String aReference)
  {
    // The detail text is the page name and the reference joined by a tab, with a fixed placeholder
    // when no page is given, so the detail never fails on a null page.
    super(aCause, (aPage != null ? aPage.getName() : "(unknown page)") + "\t" + aReference);
    mPage = aPage;
    mReference = aReference;
  }

  /**
   *  ChainingException constructor.
   *
   *  @param aCause The cause (aka summary) for the exception.
   *  @param aPage The page.
   *  @param aReference The reference.
   *  @param aReason The reason (aka detail) for the exception.
   */
  public ChainingException(String aCause, ClipboardPage aPage, String aReference, String aReason)
  {
    // Same tab-joined detail as the shorter constructor, with the reason appended as a third
    // field.
    super(aCause, (aPage != null ? aPage.getName() : "(unknown page)") + "\t" + aReference + "\t" + aReason);
    mPage = aPage;
    mReference = aReference;
  }

  /**
   *  Return the page.
   *
   *  @return The page associated with this exception.
   */
  public final ClipboardPage getPage()
  {
    return mPage;
  }

  /**
   *  Return the full reference.
   *
   *  @return The reference associated with this exception.
   *          Although the reference specified in a rule-set or rule
   *          could be abbreviated, this is normalized here.
   */
  public final String getReference()
  {
    //
    //  If the full reference has not yet been assembled, and if
    //  a reference has been specified, assemble it.
    //
    if (mFullReference == null && mReference != null)
    {
      //
      //  By default, define the full reference as whatever has been
      //  specified. If it is relative, use the reference from the
      //  associated clipboard page.
      //
      mFullReference = mReference;
      // Only a reference starting with a dot is relative; it is prefixed with the page's own
      // reference, so ".Name" on a page referenced as "Order" becomes "Order.Name". Without a page
      // it stays relative.
      if (mFullReference.startsWith(".") && mPage != null)
      {
        // Computed once and cached, so later changes to the page's reference are not reflected.
        mFullReference = StringUtils.concat(0, mPage.getReference(), mFullReference);
      }
    }

    // Stays null when no reference was given, even after repeated calls.
    return mFullReference;
  }
}
