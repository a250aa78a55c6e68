package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Interface provides emission methods
 */
public interface IRuleAssembly {

  /**
   * Assemble white list from the guid paramaters
   * @param theWhiteListValidator
   * @param guid
   */
  String assembleWhiteList(final ClipboardPage theWhiteListValidator, final ClipboardPage guid);
}
