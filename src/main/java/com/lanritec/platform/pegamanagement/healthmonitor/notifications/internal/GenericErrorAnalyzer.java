package com.lanritec.platform.pegamanagement.healthmonitor.notifications.internal;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.InitializationFailedError;
import com.lanritec.belvarex.pub.database.FailedHealthCheckException;

import java.util.List;

/**
 * Utility class to identify Critical Errors.
 */
public class GenericErrorAnalyzer
{
  private static final String VERSION = "$Id:$";

  private static final LogHelper oLog = new LogHelper(GenericErrorAnalyzer.class);
  /**
   * List of errors indicating critical problems in the BelvaRex instance execution.<br>
   */
  @SuppressWarnings("rawtypes")
  private List<Class> exceptionClasses = ImmutableList.of(OutOfMemoryError.class, InitializationFailedError.class,
                                                          FailedHealthCheckException.class);

  /**
   * Checks whether the supplied error, or any of its causes, is one of the configured critical errors.
   * @param aError
   *           The {@link Throwable} to analyze
   * @return true, if an critical error was identified.
   */
  public boolean isCriticalError(Throwable aError)
  {
    // A null error is not critical, so the cause walk below never starts on null.
    if(aError == null)
    {
      return false;
    }
    // If Throwable is an instance of any configured Critical exception, or
    // any of it's direct or indirect causes, then the error is reported.
    Throwable current = aError;
    // Walks the cause chain from the outer error inward, stopping at the first match; a chain that
    // loops back on itself would never end here.
    do
    {
      if (isAssignableFromAnyConfiguredCriticalError(current))
      {
        // Logs the outer error rather than the matching cause, so the full chain appears in the
        // log.
        oLog.error("Health monitor received critical error notification from: ", aError);
        return true;
      }
      current = current.getCause();
    } while (current != null);
    return false;
  }

  private boolean isAssignableFromAnyConfiguredCriticalError(Throwable aError)
  {
    // isInstance matches subclasses as well, so any subtype of a listed error also counts as
    // critical.
    return exceptionClasses.stream().anyMatch(clz -> clz.isInstance(aError));
  }
}
