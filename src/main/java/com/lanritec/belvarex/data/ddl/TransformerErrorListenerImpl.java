/*
 * Set as a transformer's error listener and reports through the owning manager's adapter. Warnings
 * are logged without the exception, while errors and fatal errors carry it for the stack trace.
 */
package com.lanritec.belvarex.data.ddl;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Reports the warnings and errors of a stylesheet run through the adapter of its SchemaManager;
 * a fatal error ends the transformation.
 */
class TransformerErrorListenerImpl implements ErrorListener
{
  private final SchemaManager mManager;

  TransformerErrorListenerImpl(SchemaManager aManager)
  {
    mManager = aManager;
  }

  public void warning(TransformerException aException)
  {
    mManager.mAdapter.logWarning(aException.getMessageAndLocation(), null);
  }

  public void error(TransformerException aException)
  {
    // Returning normally tells the processor to carry on after a recoverable error.
    mManager.mAdapter.logError(aException.getMessageAndLocation(), aException);
  }

  public void fatalError(TransformerException aException) throws TransformerException
  {
    mManager.mAdapter.logError(aException.getMessageAndLocation(), aException);
    // Rethrowing makes the transform call fail with this same exception.
    throw aException;
  }
}
