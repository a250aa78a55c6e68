package com.lanritec.belvarex.priv.document.workbook;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is an interface to a sheets data validation information
 *
 */
public interface PRDataValidation {
  /**
   * The copyright to express for this class.
   */
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Inc.";

  /**
   * The VERSION of this class expressed as a String.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRDataValidation.java 0 2019-10-10 14:59:45Z - $");

  /**
   * Whether to suppress the pull-down arrows for which there is a dropdown.
   *
   * For example, if the value is TRUE, the pull-down arrows are hidden, if the value is
   * FALSE, the pull-down arrows are shown.
   *
   * @param suppress
   *            whether to suppress the pull-down arrows.
   */
  public void setSuppressDropDownArrow(final boolean suppress);

  /**
   * A value of TRUE means show the designated (by errorStyle) error box if invalid data is entered,
   * a value of false means never display an error box.
   *
   * @param show
   *            whether to show the validation error box.
   */
  public void setShowErrorBox(final boolean show);
}
