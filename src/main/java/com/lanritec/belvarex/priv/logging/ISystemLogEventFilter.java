package com.lanritec.belvarex.priv.logging;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An interface that defines the capabilities for classes that assess the adherence of an
 * instance of <em>LogEventDigest</em> to a pre-configured pattern.
 * This interface is an instance of the <em>filter</em> pattern, allowing an entity that complies
 * with it to assess whether another entity complies with an arbitrary set of conditions. When
 * that evaluation occurs, it can be said that the method <em>matches</em> has received a
 * <em>seed</em> and produced a truth value, assessing whether the <em>seed</em> complies with
 * the <em>filter</em> criteria.
 *
 *
 */
public interface ISystemLogEventFilter
{
  public static final String VERSION =
    ModuleVersion.register("$Id: ISystemLogEventFilter.java 0 2019-10-10 14:59:46Z - $");

  /**
   * Gauges an instance of <em>LogEventDigest</em>, evaluating its adherence to an arbitrary set of
   * criteria.
   * @param aDigest The instance of <em>LogEventDigest</em> to be evaluated.
   * @return <em>true</em> if the <em>aDigest</em> seed complies with all the conditions defined for
   *         the intended filter pattern.
   */
  public boolean matches( LogEventDigest aDigest );

}

// Local variables:
// mode: Java
// End:
