/*
 * Turns a binaryfile reference such as "app/file.ext" into its checksummed name while a stream
 * renders. emitBinaryFileReference resolves the reference and appends it to the runtime's output.
 * The resolving splits off an application prefix, checks that the name has an extension, asks the
 * conclusion cache for the Rule-File-Binary checksum under the thread's ruleset list, and builds
 * the name. Every failure gives "", optionally with a warning logged, so callers test for a blank
 * result instead of catching exceptions.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

/**
 * Runtime half of the binaryfile tag: when the reference could not be inlined at assembly time
 * (see BinaryFileRefAssembly), the generated stream calls in here to resolve "app/file.ext" to the
 * checksummed name "app/file_checksum.ext!!.ext" of the Rule-File-Binary instance.
 */
public final class BinaryFileRefRuntime
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(BinaryFileRefRuntime.class);

  /**
   * Only static helpers; no instances are made.
   */
  private BinaryFileRefRuntime()
  {
  }

  /**
   * Appends the resolved reference to the stream; nothing is appended when the file is not found.
   */
  public static void emitBinaryFileReference(AutoStreamRuntimeImpl aRuntime, String aApp, String aFileName, Boolean bKeepCase)
  {
    String reference = getBinaryFilenameReference(aRuntime, aApp, aFileName, bKeepCase);
    // A blank result means the reference could not be resolved, and it has already been logged, so
    // nothing is written to the stream.
    if (StringUtils.isNotBlank(reference))
    {
      aRuntime.appendString(reference);
    }
  }

  public static String getBinaryFilenameReference(AutoStreamRuntimeImpl aRuntime, String aApp, String aFileName, Boolean bKeepCase)
  {
    // A null keep-case flag counts as false, so the name is lowercased, and a file that is not
    // found is always logged.
    return getBinaryFilenameReference(aRuntime, aApp, aFileName, bKeepCase != null && bKeepCase.booleanValue(), true);
  }

  /**
   * @param bWarnIfMissing whether a file that is not found is logged; a primary name that has an
   *        alternate to fall back on is looked up without the warning
   * @return the checksummed reference, or "" when the name is blank, has no extension or the file
   *         is not found
   */
  public static String getBinaryFilenameReference(AutoStreamRuntimeImpl aRuntime, String aApp, String aFileName, boolean bKeepCase, boolean bWarnIfMissing)
  {
    // A blank name returns "" at once and is not logged, even when warnings are on.
    if (StringUtils.isBlank(aFileName))
    {
      return "";
    }
    // Without keep-case the whole reference is lowercased, the application prefix included.
    String name = bKeepCase ? aFileName : aFileName.toLowerCase();
    String app = aApp;
    // As at assembly time, the first '/' separates an application prefix from the file name.
    int nAppSep = name.indexOf('/');
    // Only the first '/' splits: "MyApp/Images/Logo.png" lowercased gives app "myapp" and name
    // "images/logo.png". A prefix in the name overrides the aApp argument.
    if (nAppSep > -1)
    {
      app = name.substring(0, nAppSep);
      name = name.substring(nAppSep + 1);
    }
    int nFileSep = name.lastIndexOf('.');
    // lastIndexOf gives -1 when there is no dot, 0 for ".png" and the last index for "logo."; all
    // of these, and a blank application, are rejected.
    if (StringUtils.isBlank(app) || nFileSep < 1 || nFileSep == name.length() - 1)
    {
      if (bWarnIfMissing)
      {
        oLog.warn("binaryfile: invalid reference app=\"" + aApp + "\" name=\"" + aFileName + "\"");
      }
      return "";
    }
    // The application is lowercased here even when keep-case is set; only the file name keeps its
    // case.
    app = app.toLowerCase();
    // The base name keeps any folders after the prefix, for example "images/logo" from
    // "images/logo.png".
    String fileName = name.substring(0, nFileSep);
    String fileExtension = name.substring(nFileSep + 1);

    RulesetList rulesetList = ((IAuthorization) aRuntime.getThread().getAuthorization()).getRuleSets();
    // The lookup uses the full name with its extension, within the application and the ruleset
    // list of the rendering thread's authorization.
    String checksum = PREngineProvider.getExec().getConclusionCache().getRuleFileChecksum("Rule-File-Binary", name, app, rulesetList, false);
    if (checksum == null)
    {
      if (bWarnIfMissing)
      {
        oLog.warn("binaryfile: Rule-File-Binary." + app + "." + name + " was not found");
      }
      return "";
    }
    // For app "myapp", name "logo.png" and checksum C, the result is "myapp/logo_C.png!!.png".
    return app + "/" + fileName + "_" + checksum + "." + fileExtension + "!!." + fileExtension;
  }
}
