package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Interface provides emission methods
 */
public interface IControlGenertorUtilities {

  /**
   * Will emit code for the control of the given row and step.
   */

  void generateControl(ClipboardPage row, ClipboardPage step, StringBuffer methodName, ClipboardPage control, boolean autoDraft, boolean displayonly);

  /**
   * Will emit code for the control of the given row.
   */
  void generateControl(ClipboardPage row, StringBuffer methodName, ClipboardPage control, boolean autoDraft, boolean displayonly);
}
