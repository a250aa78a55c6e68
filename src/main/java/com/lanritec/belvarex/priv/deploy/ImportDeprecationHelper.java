package com.lanritec.belvarex.priv.deploy;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ImportDeprecationHelper {

  public static final String COPYRIGHT = "Copyright (c) 2016" + "  Example Corp.";

  public static final String VERSION = ModuleVersion
      .register("$Id: ImportDeprecationHelper.java 0 2019-10-10 14:59:43Z - $");

  private static final LogHelper oLog = new LogHelper(ImportDeprecationHelper.class);

  // Static class.
  private ImportDeprecationHelper() {
  }

  // Message to log for deprecated import methods.
  private static final String V73_IMPORT_DEPRECATION_MESSAGE = "This import method will be removed from a future release of Pega Platform.  "
      + "If you use this import method in your custom code, the code might not compile after the import method is removed.  "
      + "As a best practice, use the @baseclass.BelvaRexMove_Zip_To_DB Activity.";

  // Warning to log when finish() is used instead of close().
  private static final String IMPORT_CLOSE_WARNING_MESSAGE = "When Importable instances are closed, they should call the close() method or use a try with resources block. "
      + "The use of finish() should be avoided, and it will be removed in future Pega versions.";

  /**
   * Calls the warnForced method on LogHelper and provides the deprecation message in the parameter.
   */
  public static void logAsDeprecatedWithTrace() {
    // The new exception is never thrown; it only gives the warning a stack trace showing who
    // called the deprecated method.
    oLog.warnForced(V73_IMPORT_DEPRECATION_MESSAGE, new ImportDeprecationException());
  }

  /**
   * Logs a warning about closing Importable instances with finish() instead of close()
   */
  public static void logCloseWarningWithTrace() {
    // As above, the exception only records the call site that used finish().
    oLog.warnForced(IMPORT_CLOSE_WARNING_MESSAGE, new ImportDeprecationException());
  }

  // Only used to supply a stack trace to the logged warnings.
  static class ImportDeprecationException extends Exception {
    private static final long serialVersionUID = 1L;
  }
}
