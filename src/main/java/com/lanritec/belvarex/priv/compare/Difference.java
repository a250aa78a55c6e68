package com.lanritec.belvarex.priv.compare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;

/**
 * Root type of the comparison result tree; getChildren lets callers walk nested page, collection
 * and string differences.
 */
public interface Difference
{
  public static final String VERSION = ModuleVersion.register ("$Id: Difference.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  /**
   * Property names used on the clipboard pages that generateAsPage and generateAsPageList build;
   * renaming any of them changes the produced page layout.
   */
  public static final String PX_CHANGE_LIST = "pxChangeList";
  public static final String PZ_CHANGE_KEY = "pzChangeKey";
  public static final String PX_PREVIOUS_REFERENCE = "pxPreviousReference";
  public static final String PX_CURRENT_REFERENCE = "pxCurrentReference";
  public static final String PX_CHANGE_TYPE = "pxChangeType";
  public static final String PX_CURRENT_INDEX = "pxCurrentIndex";
  public static final String PX_PREVIOUS_INDEX = "pxPreviousIndex";
  public static final String PX_PAGE_LABEL = "pxPageLabel";
  public final static String PX_PROPERTY_LABEL = "pxPropertyLabel";

  /**
   * Each constant overrides toString to return its own name, so the text stays fixed even if the
   * constant is renamed.
   */
  public static enum Change
  {
    Inserted
    {
      @Override
      public String toString ()
      {
        return "Inserted";
      }
    },
    Removed
    {
      @Override
      public String toString ()
      {
        return "Removed";
      }
    },
    Modified
    {
      @Override
      public String toString ()
      {
        return "Modified";
      }
    },
    Moved
    {
      @Override
      public String toString ()
      {
        return "Moved";
      }
    }
  }

  /**
   * @return the "current" reference
   */
  public abstract String getCurrentReference ();

  /**
   * @return the type of difference between the two pages or one of the
   *         compared values
   */
  public abstract Change getChangeType ();

  /**
   * Always generate as clipboard page
   * @return the difference as a clipboard page.
   */
  public abstract ClipboardPage generateAsPage ();

  /**
   * Always generate as page list
   * @return the difference as a page list.
   */
  public abstract ClipboardPage generateAsPageList ();

  /**
   * @return the current value
   */
  public abstract String getCurrentValue ();

  /**
   * @return the previous value
   */
  public abstract String getPreviousValue ();

  /**
   * @return the "previous" reference
   */
  public abstract String getPreviousReference ();
  
  /*
   * Set the context label of this difference
   */
  public void setContextLabel ( String pxLabel );

  /**
   * Get the list of children
   * @return a list of all the children
   */
  public List<? extends Difference> getChildren ();
  
  /**
   * Label set through setContextLabel or derived by the implementation, used to identify this
   * difference.
   */
  public String getLabel();
}
