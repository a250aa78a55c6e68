package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * 
 * An interface to support evaluating-like functions (optionally with lambda definitions) in a pluggable fashion.
 */
public interface EvaluateFunction<T>
{
  static final String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
  static final String VERSION = "$Id:$";

  /**
   * For the given context, apply the function with configuration.  
   * @param contextPage
   * @return a configuration-dependent transformation of this context.
   */
  T apply(ClipboardPage contextPage);
}
