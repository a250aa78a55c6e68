/*
 * Holds four boolean switches read from the engine settings once, when the class is initialized,
 * with defaults false, false, true and true in declaration order. Since they are static final,
 * later changes to the settings are not seen until the class is loaded again, and the private
 * constructor keeps the class from being instantiated.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

public final class ClipboardSettings
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
 
  private ClipboardSettings()
  {

  }

  public static final boolean gEnforceObjectUsageValidation = PREngineProvider.getExec().getSettings().getAsBoolean("/initialization/EnforceObjectUsageValidation", false);
  public static final boolean gAvoidChangeTrackingForNewScalarProperty = PREngineProvider.getExec().getSettings().getAsBoolean("clipboard/avoidtrackingfornewscalarproperty", false);
  public static final boolean gEnableAutoPopulate = PREngineProvider.getExec().getSettings().getAsBoolean("/clipboard/EnableAutoPopulate", true);
  public static final boolean gUseFlatProvider = PREngineProvider.getExec().getSettings().getAsBoolean("datapage/newgenpages/useFlatDataProvider", true);
  	

}
