/*
 * Checked exception extending Exception directly, with only the default constructor, so it carries
 * no message or cause and callers must catch or declare it.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Signals cancellation of batch indexing.
 *
 */
public class CancelledException extends Exception
{
  static final public String COPYRIGHT = "Copyright (c) 2018  Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: CancelledException.java 0 2019-10-10 14:59:50Z - $");

  static final long serialVersionUID = -2548864731125361155L;
}
