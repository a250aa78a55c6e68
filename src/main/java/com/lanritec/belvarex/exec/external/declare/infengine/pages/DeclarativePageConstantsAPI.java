/*
 * Holds shared data page constants: name prefixes, delimiters, a parameterized-name format with
 * its matching pattern, and engine settings read once. Declares two name helpers on top of the
 * inherited key helpers. The nested Type and Scope enums are the keys the telemetry and definition
 * interfaces split and look up by.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.regex.Pattern;

public abstract interface DeclarativePageConstantsAPI extends DeclarativePageConstants
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageConstantsAPI.java 162559 2015-11-10 09:37:54Z BlakeCarter $");
  /**
   * Interface fields are implicitly public static final even without those words. So every
   * settings read here runs once, when the interface is initialized. The engine provider must be
   * ready by then, and later setting changes are not seen. The default here is 9000.
   */
  public final int gMaximumRulesetListAssociations = PREngineProvider.getExec().getSettings().getAsInt("DeclarePages/MaximumRulesetListAssociations", 9000);

  /**
   * The value is in minutes, with a default of 60.
   */
  public final int gMinimumPruningAge = PREngineProvider.getExec().getSettings().getAsInt("DeclarePages/MinimumPruningAgeForAssociationsInMinutes", 60);
  public static final boolean gUseSynchPages = PREngineProvider.getExec().getSettings().getAsBoolean("DeclarePages/UseSynchronizedPages", false);

  /**
   * The default is 86400 seconds, which is 24 hours.
   */
  public final int gDefaultIdleTimeSeconds = PREngineProvider.getExec().getSettings().getAsInt("DeclarePages/DefaultIdleTimeSeconds", 86400);
  public final int gMemoryUsagePercentLimit = PREngineProvider.getExec().getSettings().getAsInt("DeclarePages/MemoryUsagePercentLimit", 5);

  public static final boolean gUseCachedLookup = PREngineProvider.getExec().getSettings().getAsBoolean("DeclarePages/UseCachedLookup", true);
  public static final String gNameNotFound = "px";
  public static final String sDeclPagePrefix = "Declare_";
  public static final String sNewDeclPagePrefix = "D_";
  public static final String sRefPagePrefix = "pzRef_";
  /**
   * Equals sDeclPagePrefix followed by "Ref_", so a test for "Declare_" alone also matches these
   * names.
   */
  public static final String sDeclReferencePagePrefix = "Declare_Ref_";

  public static final String pzHashDelim = "_pzKey_";
  public static final String sDeclReferenceKeys = "pzDeclareKeyParams";
  public static final int NUM_SCOPES = 4;
  public static final String gTenantKeySeperator = "!";
  public static final boolean isMTEnv = PREngineProvider.getData().isMultiTenantEnvironment();

  public static final String parameterizedDPName_PA = "_pa";
  public static final String parameterizedDPNamePZ = "pz";
  /**
   * String.format with "D_Foo" and "1a2b" gives "D_Foo_pa1a2bpz", joining the two pieces above
   * around the middle value. That value must be one or more hex digits or hyphens for the pattern
   * below to find it.
   */
  public static final String parameterizedDPNameFormat = "%s_pa%spz";
  public static final String parameterizedDPNamePostfixRegex = "_pa[0-9A-Fa-f\\-]+pz\\z";
  /**
   * Compiled once from the same text as the regex string. Because \z anchors the match at the very
   * end of the input, find on "D_Foo_pa1a2bpz" matches "_pa1a2bpz". A name with "xyz" between _pa
   * and pz does not match.
   */
  public static final Pattern parameterizedDPNamePostfixPattern = Pattern.compile("_pa[0-9A-Fa-f\\-]+pz\\z");

  public final boolean gEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("DeclarePages/Enabled", true);
  public static final String sKeyDelim = "$";

  public abstract String filterPageName(String aName);

  public abstract String getDPNameFromParameterizedDPName(String aName);

  /**
   * Declaration order sets ordinal() and the order of values(), so inserting a constant shifts the
   * ordinals after it.
   */
  public static enum Type
  {
    readonly, editable, savable;
  }

  public static enum Scope
  {
    thread, node, requestor, threadfamily, none;
  }
}
