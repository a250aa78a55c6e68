/*
 * Carries the parameters of a revalidate-and-save request in one of three modes, chosen by which
 * builder created it. Each builder sets its RevalidateType in its private constructor, collects
 * values through chained calls, checks the required fields in build(), and then passes itself to
 * the matching constructor of the outer class. execute() hands the finished object to the
 * rule-management processor reached through the current thread's public API and casts the reply to
 * RevalidateAndSaveResult. toString() prints only the fields that belong to the object's mode.
 */
package com.lanritec.belvarex.priv.revalidate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public final class RevalidateAndSaveOptions extends RequestIN<String>
{
  public static final String VERSION = ModuleVersion.register("$Id: RevalidateAndSaveOptions.java 0 2019-10-10 14:59:48Z - $");

  private static final String KEY_REQ = "Key is required.";
  private static final String MEMO_REQ = "Memo is required.";
  private static final String CLASSNAME_REQ = "ClassName is required.";
  private static final String CALLERTYPE_REQ = "CallerType is required.";
  private static final String ACCESSGROUP_REQ = "AccessGroup is required.";
  private static final String RULESETNAME_REQ = "RuleSetName is required.";
  private static final String RULESETVERSION_REQ = "RuleSetVersion is required.";
  private static final String APPLICATIONNAME_REQ = "ApplicationName is required.";
  private static final String APPLICATIONVERSION_REQ = "ApplicationVersion is required.";
  private static final String ATLEAST_CLASSNAME_REQ = "Atleast one class name is required.";

  /**
   * Which fields are filled depends on the constructor used: basic sets keys, memo and
   * skipStandardValidate; advanced sets memo, classes, accessGroup and the application name and
   * version; get-keys sets classes and ruleSetInformation. The rest stay null, or false for the
   * boolean.
   */
  private String memo;
  private Set<String> keys;
  private Set<String> classes;
  private String accessGroup;
  private String applicationName;
  private String applicationVersion;
  private RevalidateType revalidateType;
  private boolean skipStandardValidate;
  private RuleSetInformation ruleSetInformation;

  public enum RevalidateType
  {
    GETALLKEYS, BASICSAVE, ADVANCEDSAVE
  }

  /**
   * The builder's key set is assigned by reference, so a later withKey call on the same builder
   * also changes this object's keys.
   */
  public RevalidateAndSaveOptions(@Nonnull BasicRevalidateSaveBuilder builder)
  {
    this.keys = builder.keys;
    this.memo = builder.memo;
    setCallerType(builder.callerType);
    this.revalidateType = builder.revalidateType;
    setRequestType(RequestIN.RequestType.REVALIDATEANDSAVE);
    this.skipStandardValidate = builder.skipStandardValidate;
  }

  public RevalidateAndSaveOptions(@Nonnull AdvancedRevalidateSaveBuilder builder)
  {
    this.memo = builder.memo;
    this.classes = builder.classes;
    // Only a non-null log page turns on persisting the move log; with no log page the flag is left
    // untouched here.
    if (!EmptyUtils.isNull(builder.logPage))
    {
      setPersistMoveLog(true);
    }
    setLogPage(builder.logPage);
    setCallerType(builder.callerType);
    this.accessGroup = builder.accessGroup;
    this.revalidateType = builder.revalidateType;
    this.applicationName = builder.applicationName;
    this.applicationVersion = builder.applicationVersion;
    setRequestType(RequestIN.RequestType.REVALIDATEANDSAVE);
  }

  public RevalidateAndSaveOptions(@Nonnull GetKeysBuilder keysBuilder)
  {
    this.classes = keysBuilder.classes;
    setCallerType(keysBuilder.callerType);
    this.revalidateType = keysBuilder.revalidateType;
    this.ruleSetInformation = keysBuilder.ruleSetInformation;
    setRequestType(RequestIN.RequestType.REVALIDATEANDSAVE);
  }

  public String memo()
  {
    return memo;
  }

  public Set<String> keys()
  {
    // Advanced and get-keys objects have no key set, so callers get a new empty set instead of
    // null; adding to that set does not change this object.
    return EmptyUtils.isNull(keys) ? new HashSet<>() : keys;
  }

  public Set<String> classes()
  {
    // Null for objects built in basic mode.
    return classes;
  }

  public String accessGroup()
  {
    return accessGroup;
  }

  public String applicationName()
  {
    return applicationName;
  }

  public String applicationVersion()
  {
    return applicationVersion;
  }

  public boolean skipStandardValidate()
  {
    return skipStandardValidate;
  }

  public RevalidateType revalidateType()
  {
    return revalidateType;
  }

  public RuleSetInformation ruleSetInformation()
  {
    return ruleSetInformation;
  }

  public static AdvancedRevalidateSaveBuilder advancedRevalidateSaveBuilder()
  {
    return new AdvancedRevalidateSaveBuilder();
  }

  public static GetKeysBuilder keysBuilder()
  {
    return new GetKeysBuilder();
  }

  public static BasicRevalidateSaveBuilder basicRevalidateSaveBuilder()
  {
    return new BasicRevalidateSaveBuilder();
  }

  /**
   * The cast relies on the processor returning a RevalidateAndSaveResult for this request; any
   * other reply type fails with a ClassCastException.
   */
  public RevalidateAndSaveResult execute() throws PRException
  {
    PegaAPI tools = (PegaAPI) ThreadContainer.get().getPublicAPI();
    return (RevalidateAndSaveResult) tools.getRuleMgmtUtils().runProcessor(this);
  }

  public static final class AdvancedRevalidateSaveBuilder
  {
    private String memo;
    private String accessGroup;
    private CallerType callerType;
    private ClipboardPage logPage;
    private String applicationName;
    private String applicationVersion;
    private RevalidateType revalidateType;
    private Set<String> classes;

    /**
     * The class set starts empty, so addClassName can add to it directly, and build() rejects the
     * options if no class was ever added.
     */
    private AdvancedRevalidateSaveBuilder()
    {
      this.classes = new HashSet<>();
      revalidateType = RevalidateType.ADVANCEDSAVE;
    }

    public AdvancedRevalidateSaveBuilder withMemo(String memo)
    {
      this.memo = memo;
      return this;
    }

    /**
     * Null or empty names are skipped without error, and a repeated name is stored only once
     * because the classes are kept in a set.
     */
    public AdvancedRevalidateSaveBuilder addClassName(String className)
    {
      if (!EmptyUtils.isNullOrEmpty(className))
      {
        classes.add(className);
      }
      return this;
    }

    public AdvancedRevalidateSaveBuilder withCallerType(CallerType callerType)
    {
      this.callerType = callerType;
      return this;
    }

    public AdvancedRevalidateSaveBuilder withLogPage(ClipboardPage logPage)
    {
      this.logPage = logPage;
      return this;
    }

    public AdvancedRevalidateSaveBuilder withApplicationContext(String applicationName, String applicationVersion)
    {
      this.applicationName = applicationName;
      this.applicationVersion = applicationVersion;
      return this;
    }

    public AdvancedRevalidateSaveBuilder withAccessGroup(String accessGroup)
    {
      this.accessGroup = accessGroup;
      return this;
    }

    /**
     * Memo, caller type, access group, at least one class, and both application name and version
     * are required, and each check carries the message for its field; the log page is optional.
     */
    public RevalidateAndSaveOptions build()
    {
      EmptyUtils.validateNotNullOrEmpty(this.memo, MEMO_REQ);
      EmptyUtils.validateNotNull(this.callerType, CALLERTYPE_REQ);
      EmptyUtils.validateNotNullOrEmpty(this.accessGroup, ACCESSGROUP_REQ);
      EmptyUtils.validateNotNullOrEmpty(this.classes, ATLEAST_CLASSNAME_REQ);
      EmptyUtils.validateNotNullOrEmpty(this.applicationName, APPLICATIONNAME_REQ);
      EmptyUtils.validateNotNullOrEmpty(this.applicationVersion, APPLICATIONVERSION_REQ);
      return new RevalidateAndSaveOptions(this);
    }
  }

  public static final class BasicRevalidateSaveBuilder
  {
    private String memo;
    private CallerType callerType;
    private boolean skipStandardValidate;
    private RevalidateType revalidateType;
    private Set<String> keys;

    /**
     * The basic mode starts with an empty key set, and build() requires at least one key to be
     * added.
     */
    private BasicRevalidateSaveBuilder()
    {
      keys = new HashSet<>(1);
      revalidateType = RevalidateType.BASICSAVE;
    }

    /**
     * Null or empty keys are ignored, so calling only withKey(null) still leaves build() without a
     * key.
     */
    public BasicRevalidateSaveBuilder withKey(String key)
    {
      if (!EmptyUtils.isNullOrEmpty(key))
      {
        keys.add(key);
      }
      return this;
    }

    public BasicRevalidateSaveBuilder withMemo(String memo)
    {
      this.memo = memo;
      return this;
    }

    public BasicRevalidateSaveBuilder withCallerType(CallerType callerType)
    {
      this.callerType = callerType;
      return this;
    }

    public BasicRevalidateSaveBuilder skipStandardValidate(boolean skipStandardValidate)
    {
      this.skipStandardValidate = skipStandardValidate;
      return this;
    }

    /**
     * Keys, caller type and memo are required; skipStandardValidate is optional and stays false
     * unless it is set.
     */
    public RevalidateAndSaveOptions build()
    {
      EmptyUtils.validateNotNullOrEmpty(this.keys, KEY_REQ);
      EmptyUtils.validateNotNull(this.callerType, CALLERTYPE_REQ);
      EmptyUtils.validateNotNullOrEmpty(this.memo, MEMO_REQ);
      return new RevalidateAndSaveOptions(this);
    }
  }

  public static final class GetKeysBuilder
  {
    private CallerType callerType;
    private RevalidateType revalidateType;
    private Set<String> classes;
    private RuleSetInformation ruleSetInformation;

    /**
     * The class set starts empty, so withClassName can add to it directly, and build() needs at
     * least one class.
     */
    private GetKeysBuilder()
    {
      classes = new HashSet<>(1);
      revalidateType = RevalidateType.GETALLKEYS;
    }

    public GetKeysBuilder withClassName(String className)
    {
      if (!EmptyUtils.isNullOrEmpty(className))
      {
        classes.add(className);
      }
      return this;
    }

    public GetKeysBuilder withCallerType(CallerType callerType)
    {
      this.callerType = callerType;
      return this;
    }

    /**
     * Each call replaces the earlier pair, and neither value is checked; build() does not require
     * this call, so ruleSetInformation can stay null.
     */
    public GetKeysBuilder withRuleSetInformation(String ruleSetName, String ruleSetVersion)
    {
      this.ruleSetInformation = new RuleSetInformation(ruleSetName, ruleSetVersion);
      return this;
    }

    /**
     * Only the caller type and at least one class name are required here.
     */
    public RevalidateAndSaveOptions build()
    {
      EmptyUtils.validateNotNull(this.callerType, CALLERTYPE_REQ);
      EmptyUtils.validateNotNullOrEmpty(this.classes, CLASSNAME_REQ);
      return new RevalidateAndSaveOptions(this);
    }
  }

  /**
   * Holds an immutable name and version pair and is used only by the get-keys mode.
   */
  public static final class RuleSetInformation
  {
    private final String ruleSetName;
    private final String ruleSetVersion;

    public RuleSetInformation(String ruleSetName, String ruleSetVersion)
    {
      this.ruleSetName = ruleSetName;
      this.ruleSetVersion = ruleSetVersion;
    }

    public String ruleSetName()
    {
      return ruleSetName;
    }

    public String ruleSetVersion()
    {
      return ruleSetVersion;
    }
  }

  @Override
  public void validate() throws PRException
  {
  }

  @Override
  public String toString()
  {
    // SHORT_PREFIX_STYLE prefixes the output with the short class name, giving a form such as
    // RevalidateAndSaveOptions[CallerType=…,RequestType=…,…].
    ToStringBuilder info = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
    info.append("CallerType", getCallerType().getName());
    info.append("RequestType", getRequestType().getName());

    // Only the first class is printed, and because classes is a HashSet, the one chosen is
    // unspecified when several were added. A missing ruleSetInformation prints <BLANK> for both
    // name and version; an empty version also prints <BLANK>.
    if (this.revalidateType == RevalidateType.GETALLKEYS)
    {
      info.append("ClassName", this.classes.iterator().next());
      if (EmptyUtils.isNull(this.ruleSetInformation))
        info.append("RuleSetName", "<BLANK>");
      else
        info.append("RuleSetName", this.ruleSetInformation.ruleSetName);

      if (EmptyUtils.isNull(this.ruleSetInformation) || EmptyUtils.isNullOrEmpty(this.ruleSetInformation.ruleSetVersion))
        info.append("RuleSetVersion", "<BLANK>");
      else
        info.append("RuleSetVersion", this.ruleSetInformation.ruleSetVersion);
    }

    // The advanced constructor never sets skipStandardValidate, so it always prints false in this
    // mode.
    if (this.revalidateType == RevalidateType.ADVANCEDSAVE)
    {
      info.append("Memo", this.memo);
      info.append("AccessGroup", this.accessGroup);
      info.append("ApplicationName", this.applicationName);
      info.append("ApplicationVersion", this.applicationVersion);
      info.append("SkipStandardValidate", this.skipStandardValidate);
      info.append("ShouldPersistMoveLog", shouldPersistMoveLog());
      info.append("Classes", this.classes.toString());
    }

    if (this.revalidateType == RevalidateType.BASICSAVE)
    {
      info.append("Memo", this.memo);
      // keys() never returns null, and the basic builder requires at least one key, so next() has
      // an element here; only one key is printed even when several were added.
      info.append("Key", keys().iterator().next());
      info.append("SkipStandardValidate", this.skipStandardValidate);
    }

    return info.toString();
  }
}
