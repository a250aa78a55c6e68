/*
 * Serves as the ErrorListener of an XML transform. A warning is logged through PRServiceUtils.oLog
 * with its message and location, and the transform continues. An error or a fatal error is
 * rethrown as it is, which ends the transform and hands the TransformerException to the code
 * running it.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Error listener of the pretty-print transform of PRServiceUtils.prettyPrint(String): warnings are logged and
 * the transform goes on; errors and fatal errors end it, so the caller reports the failure.
 */
class PRServiceUtilsClosure implements ErrorListener
{
  PRServiceUtilsClosure(PRServiceUtils aUtils)
  {
    // the pretty-print of aUtils reports through the service utilities' log
  }

  public void warning(TransformerException aException)
  {
    PRServiceUtils.oLog.warn("Warning while prettifying: " + aException.getMessageAndLocation());
  }

  public void error(TransformerException aException) throws TransformerException
  {
    // Rethrowing instead of logging means a recoverable transform error stops the pretty-print
    // just as a fatal one does.
    throw aException;
  }

  public void fatalError(TransformerException aException) throws TransformerException
  {
    throw aException;
  }
}
