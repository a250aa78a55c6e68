/*
 * Receives parser callbacks and writes into the owning manager's package-private exception list,
 * which the manager checks after parsing. Errors are stored rather than thrown, so one parse
 * reports every problem at once.
 */
package com.lanritec.belvarex.data.ddl;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects the validation errors of a schema document in its SchemaManager, which rejects the
 * document once parsing ends; warnings are only logged.
 */
class SchemaManagerErrorHandler implements ErrorHandler
{
  private final SchemaManager mManager;

  SchemaManagerErrorHandler(SchemaManager aManager)
  {
    mManager = aManager;
  }

  public void warning(SAXParseException aException)
  {
    mManager.mAdapter.logWarning("Schema XML line " + aException.getLineNumber() + ": " + aException.getMessage(), null);
  }

  public void error(SAXParseException aException)
  {
    mManager.mExceptions.add(aException);
  }

  public void fatalError(SAXParseException aException)
  {
    // A fatal error is recorded like an error; returning normally leaves it to the parser whether
    // to stop.
    mManager.mExceptions.add(aException);
  }
}
