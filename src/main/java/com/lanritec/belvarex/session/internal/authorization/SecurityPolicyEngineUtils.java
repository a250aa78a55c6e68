/*
 * Answers policy questions for the attribute based access engine and masks secured values. Policy
 * lookups go to the security cache provider, Property Read to the property security cache and
 * every other action to the row level one; the property checks compare names with list subscripts
 * stripped. applyMasking takes a value with its masking options page and sends it down the date
 * path (substitute parts, then format for display unless the stored form is asked for) or the text
 * path (keep a visible head or tail, replace the rest).
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.SecurityAccessPolicyBaseInfo;
import com.lanritec.belvarex.session.external.authorization.SecurityAccessPolicyInfo;
import com.lanritec.belvarex.session.internal.authorization.access.ABACSecurityPolicyEngineImpl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers of the attribute based (ABAC) policy engine: the policies that apply to a class and
 * action, the property security checks, and the masking of a secured property's value by the
 * masking options of its Property Read policy.
 * <p>
 * Masking options (the page a policy keeps per secured property):
 * <ul>
 * <li>pyStreamType: the property type; "Date" and "Date Time" values are masked as dates, any
 * other as text.</li>
 * <li>pyRestrictionMethod: for text, which characters stay visible - a method naming "First" keeps
 * the first pyUnmaskedCount characters, one naming "Last" the last ones, any other masks all. For
 * dates, a method naming "Mask" shows pyMaskString; any other replaces the day, month and year by
 * pySubstitutionDay, pySubstitutionMonth and pySubstitutionYear where these are given.</li>
 * <li>pySubstitutionValue: the character that replaces each hidden character (default "*").</li>
 * <li>pyDisplayLengthOption: "MatchesValue" hides each character; "Fixed" shows pyMaskString (or
 * pyDisplayCharactersLength substitution characters) in place of the hidden part.</li>
 * </ul>
 * Masking a masked value again gives the same value, which is how values masked in SQL are
 * recognised.
 */
public final class SecurityPolicyEngineUtils
{
  private static final LogHelper oLog = new LogHelper(SecurityPolicyEngineUtils.class);

  private static final String PROP_READ = "PropRead";

  private SecurityPolicyEngineUtils()
  {
  }

  /**
   * @param tools the thread's tools
   * @param aClassName class of the instance
   * @param aAction policy action (PropRead gives the Property Read policies with their secured properties)
   * @return the policies of the class and its ancestors for the action, or null when there are none
   */
  public static List<? extends SecurityAccessPolicyBaseInfo> getApplicablePolicies(PublicAPI tools, String aClassName, String aAction)
  {
    // A blank class or action gives null rather than an empty list, which
    // countPolicyForClassAndAction turns into 0.
    if (StringUtils.isBlank(aClassName) || StringUtils.isBlank(aAction))
    {
      return null;
    }
    if (PROP_READ.equals(aAction))
    {
      // The action picks the cache; only the exact, case-sensitive "PropRead" goes to the property
      // cache.
      return PREngineProvider.getExec().getSecurityCacheProvider().getPropertySecurityCache().getClassActionPolicies(aClassName, aAction, tools);
    }
    return PREngineProvider.getExec().getSecurityCacheProvider().getRowLevelSecurityCache().getClassActionPolicies(aClassName, aAction, true, tools);
  }

  /**
   * @return the number of policies that apply to the class for the action
   */
  public static int countPolicyForClassAndAction(PublicAPI tools, String aAction, String aClassName)
  {
    List<? extends SecurityAccessPolicyBaseInfo> policies = getApplicablePolicies(tools, aClassName, aAction);
    // Null from the lookup counts as no policies.
    return policies == null ? 0 : policies.size();
  }

  /**
   * @return true when a policy applies to the class for the action
   */
  public static boolean doesPolicyExistForClassAndAction(PublicAPI tools, String aAction, String aClassName)
  {
    return countPolicyForClassAndAction(tools, aAction, aClassName) > 0;
  }

  /**
   * @return true when ABAC is on and the class is one whose properties policies may secure
   */
  public static boolean isPropertySecurityEnabledForClass(PublicAPI tools, String aClassName)
  {
    return SecurityCacheProvider.isABACEnabled()
        && ABACSecurityPolicyEngineImpl.getInstance().isPropertySecurityEnabledForClass(tools, aClassName);
  }

  /**
   * Drops the subscripts of a property reference, keeping the parentheses that mark a list:
   * ".Addr(2).City" gives ".Addr().City", the form in which policies name list properties.
   */
  public static String removeIndexesFromPropertyName(String aPropertyName)
  {
    if (aPropertyName == null)
    {
      return null;
    }
    // One pass replaces each parenthesised group without parentheses inside it: ".A(1).B(x)" gives
    // ".A().B()", and a name with no subscript is returned unchanged.
    return aPropertyName.replaceAll("\\([^()]*\\)", "()");
  }

  /**
   * A policy condition whose rule set cannot apply is generated with the filter logic
   * "&lt;condition&gt;_FALSE" (see PolicyConditionActionAssembler).
   *
   * @param aPolicyConditionName name of the policy condition
   * @param aContentPage the report content the condition was run into
   * @return true when the condition's filters can never be met
   */
  public static boolean isLogicAlwaysFalse(String aPolicyConditionName, ClipboardPage aContentPage)
  {
    if (aContentPage == null || aPolicyConditionName == null)
    {
      return false;
    }
    ClipboardProperty filters = aContentPage.getIfPresent(".pyFilters");
    if (filters == null)
    {
      return false;
    }
    String logic = filters.getPageValue().getString(".pyFilterLogic");
    // Exact, case-sensitive match after trimming: for condition "CanView" only the logic
    // "CanView_FALSE" counts.
    return logic != null && logic.trim().equals(aPolicyConditionName + "_FALSE");
  }

  /**
   * @return true when one of the policies secures the property
   */
  public static boolean isPropertySecuredInGivenPolicies(String aClassName, String aPropertyName, List<SecurityAccessPolicyInfo> aPolicies)
  {
    if (aPolicies == null || StringUtils.isBlank(aPropertyName))
    {
      return false;
    }
    // Normalised as policies key it: "Addr(3).City" becomes ".Addr().City" before the lookup in
    // each policy's secured properties.
    String propertyName = aPropertyName.startsWith(".") ? aPropertyName : "." + aPropertyName;
    propertyName = removeIndexesFromPropertyName(propertyName);
    for (SecurityAccessPolicyInfo policy : aPolicies)
    {
      if (policy.getSecuredProperties() != null && policy.getSecuredProperties().containsKey(propertyName))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the masking options of the policy securing the property, or null
   */
  public static ClipboardPage getMaskingOptionsForProperty(String aClassName, String aPropertyName, String aAction, PublicAPI tools)
  {
    return PREngineProvider.getExec().getSecurityCacheProvider().getPropertySecurityCache()
        .getMaskingOptionsForProperty(aClassName, aPropertyName, aAction, tools);
  }

  /**
   * Masks a value for display (dates are formatted).
   */
  public static String applyMasking(String aValue, ClipboardPage aMaskingOptions, PublicAPI tools)
  {
    // Formats masked dates for display; callers who need the stored form back use the
    // four-argument form.
    return applyMasking(aValue, aMaskingOptions, tools, false);
  }

  /**
   * @param aValue the value, in its stored form (dates yyyyMMdd)
   * @param aMaskingOptions the masking options
   * @param tools the thread's tools (may be null)
   * @param aKeepStoredForm true to return a masked date in its stored form, false to format it for display
   * @return the masked value
   */
  public static String applyMasking(String aValue, ClipboardPage aMaskingOptions, PublicAPI tools, boolean aKeepStoredForm)
  {
    if (aValue == null || aMaskingOptions == null)
    {
      return aValue;
    }
    String streamType = aMaskingOptions.getString("pyStreamType");
    String method = aMaskingOptions.getString("pyRestrictionMethod");
    // Only these exact, case-sensitive type names take the date path; every other type, numbers
    // included, is masked as text.
    if ("Date".equals(streamType) || "Date Time".equals(streamType))
    {
      // Any method whose name contains "mask" in any case shows the fixed mask string in place of
      // the whole date, whatever its value.
      if (method != null && method.toLowerCase().contains("mask"))
      {
        return aMaskingOptions.getString("pyMaskString");
      }
      String masked = substituteDateParts(aValue, aMaskingOptions);
      // The stored form keeps yyyyMMdd, so masking the result again substitutes the same parts and
      // gives the same value.
      return aKeepStoredForm ? masked : getFormattedDate(masked, aMaskingOptions, tools);
    }
    return maskText(aValue, aMaskingOptions);
  }

  private static String substituteDateParts(String aValue, ClipboardPage aMaskingOptions)
  {
    String date = aValue.trim();
    // Values too short to hold yyyyMMdd come back trimmed but otherwise unchanged.
    if (date.length() < 8)
    {
      return date;
    }
    String year = orDefault(aMaskingOptions.getString("pySubstitutionYear"), date.substring(0, 4), 4);
    String month = orDefault(aMaskingOptions.getString("pySubstitutionMonth"), date.substring(4, 6), 2);
    String day = orDefault(aMaskingOptions.getString("pySubstitutionDay"), date.substring(6, 8), 2);
    // Anything after the eighth character, such as a time part, is kept as is; e.g. "20240315"
    // with month substitute "1" gives "20240115".
    return year + month + day + date.substring(8);
  }

  private static String orDefault(String aSubstitute, String aOriginal, int aWidth)
  {
    if (StringUtils.isBlank(aSubstitute))
    {
      return aOriginal;
    }
    // Pads on the left with zeros to the width but never shortens: a year "24" becomes "0024" and
    // a five-character substitute stays five characters.
    StringBuilder sb = new StringBuilder(aSubstitute.trim());
    while (sb.length() < aWidth)
    {
      sb.insert(0, '0');
    }
    return sb.toString();
  }

  private static String maskText(String aValue, ClipboardPage aMaskingOptions)
  {
    String method = aMaskingOptions.getString("pyRestrictionMethod");
    String lower = method == null ? "" : method.toLowerCase();
    int unmasked = 0;
    try
    {
      String count = aMaskingOptions.getString("pyUnmaskedCount");
      // A count that is no number leaves 0, so every character is hidden.
      unmasked = StringUtils.isBlank(count) ? 0 : Integer.parseInt(count.trim());
    }
    catch (NumberFormatException ex)
    {
      oLog.debug("Masking options hold no number of unmasked characters; the whole value is masked");
    }
    // Clamped to the value: a count of 20 on a 16-character value shows all of it, a negative
    // count shows none.
    unmasked = Math.max(0, Math.min(unmasked, aValue.length()));
    String head = "";
    String tail = "";
    String hidden = aValue;
    // For "4111222233334444" with 4 unmasked: a "First" method gives "4111************", a "Last"
    // one "************4444"; other methods hide all 16.
    if (lower.contains("first"))
    {
      head = aValue.substring(0, unmasked);
      hidden = aValue.substring(unmasked);
    }
    else if (lower.contains("last"))
    {
      tail = aValue.substring(aValue.length() - unmasked);
      hidden = aValue.substring(0, aValue.length() - unmasked);
    }
    String substitution = aMaskingOptions.getString("pySubstitutionValue");
    // Only the first character of the trimmed substitution is used: "#-" gives '#'.
    char sub = StringUtils.isBlank(substitution) ? '*' : substitution.trim().charAt(0);
    String mask;
    if ("Fixed".equals(aMaskingOptions.getString("pyDisplayLengthOption")))
    {
      // In Fixed mode the mask replaces the hidden part whatever its length, so the output length
      // no longer tells the value's length.
      mask = aMaskingOptions.getString("pyMaskString");
      if (StringUtils.isBlank(mask))
      {
        int length = 0;
        try
        {
          length = Integer.parseInt(aMaskingOptions.getString("pyDisplayCharactersLength").trim());
        }
        catch (RuntimeException ex)
        {
          // Any failure reading the length falls back to one substitution character per hidden
          // character.
          length = hidden.length();
        }
        mask = repeat(sub, length);
      }
    }
    else
    {
      mask = repeat(sub, hidden.length());
    }
    return head + mask + tail;
  }

  private static String repeat(char aChar, int aCount)
  {
    // A negative count gives an empty string; the capacity is clamped so StringBuilder does not
    // throw.
    StringBuilder sb = new StringBuilder(Math.max(aCount, 0));
    for (int i = 0; i < aCount; i++)
    {
      sb.append(aChar);
    }
    return sb.toString();
  }

  /**
   * @param aValue a date in its stored form, yyyyMMdd (a time part after it is ignored)
   * @param aMaskingOptions the masking options
   * @param tools the thread's tools (may be null)
   * @return the date in the medium display form of the thread's locale, or the value itself when it is no date
   */
  public static String getFormattedDate(String aValue, ClipboardPage aMaskingOptions, PublicAPI tools)
  {
    if (aValue == null || aValue.length() < 8)
    {
      return aValue;
    }
    try
    {
      SimpleDateFormat stored = new SimpleDateFormat("yyyyMMdd");
      stored.setTimeZone(TimeZone.getTimeZone("GMT"));
      // Strict parsing rejects dates like "20241340" instead of rolling them over, and the
      // ParseException returns the value unformatted.
      stored.setLenient(false);
      Date date = stored.parse(aValue.substring(0, 8));
      String localeName = tools != null && tools.getRequestor() != null ? tools.getRequestor().getLocale() : null;
      // A locale such as "en_US" becomes the tag "en-US"; a blank one falls back to the JVM
      // default locale.
      Locale locale = StringUtils.isBlank(localeName) ? Locale.getDefault() : Locale.forLanguageTag(localeName.replace('_', '-'));
      DateFormat display = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
      // Both formats use GMT, so the day printed is the day parsed, whatever the server's zone.
      display.setTimeZone(TimeZone.getTimeZone("GMT"));
      return display.format(date);
    }
    catch (ParseException ex)
    {
      return aValue;
    }
  }
}
