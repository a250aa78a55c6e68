package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * This class sets the status for the report field.
 *
 */
public class FinalizeResolver extends Resolver
{
  private static final String VERSION = ModuleVersion.register("$Id: FinalizeResolver.java 163643 2015-11-17 08:20:01Z jdoe $");

  public static FinalizeResolver getInstance(Context context)
  {
    // Each call builds a new resolver; the context is not used.
    return new FinalizeResolver();
  }

  /**
   * @param stepPage
   * @param paramPage
   * @throws SkipProcessingException
   */
  protected void resolveContent(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException
  {
    // Marks the step page so later processing can see this step has run.
    stepPage.putString(".pyIsProcessed", "true");
  }
}
