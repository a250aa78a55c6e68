/*
 * Supplies fixed property infos that describe a property's mode and type when no dictionary
 * definition gives one. A base class answers every query as unknown: mode '?', type '?', no mode
 * or type flags, and entry code "??N". Shared constants and small subclasses override only the
 * mode, flags and entry code that differ. The factory methods return a shared constant when the
 * class name is blank or the type is '?', and otherwise build a new info bound to that class name
 * or type char. changeMode goes through UNKNOWNINFO(char), and the only mutable state is the
 * cached default page info that CODEPEGALIST fetches from a dictionary.
 */
package com.lanritec.platform.clipboard.factories.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ProcessingSupport;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public class ImmutableInfos
{   

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Stays null until CODEPEGALIST is called with a non-null dictionary, then holds that
   * dictionary's answer for every later call, whatever dictionary those calls pass.
   */
  private static PropertyInfoAPI.I CODE_PEGA_LIST = null;

  /**
   * Every query answers as an unknown info with no details, so each constant or subclass overrides
   * only the members whose answers differ.
   */
  private abstract static class ImmutablePropertyInfoBase implements PropertyInfoAPI.I
  {

    public ImmutablePropertyInfoBase()
    {
    }

    @Override
    public char getMode()
    {
      return '?';
    }

    public char getType()
    {
      return '?';
    }

    public int getMaxLength()
    {
      return 0;
    }

    public String getEmbeddedPageClass()
    {
      return "";
    }

    /**
     * The class for the page modes; these infos carry no length, so other modes have no detail.
     */
    public String getDetail()
    {
      // Calls the overridable getEmbeddedPageClass, so the class-bound page infos report their
      // class name here without overriding getDetail. An empty class name maps to null.
      return getEmbeddedPageClass().length() == 0 ? null : getEmbeddedPageClass();
    }

    public String getJavaObjectClass()
    {
      return "";
    }

    public boolean hasEditDefined()
    {
      return false;
    }

    public boolean isModeString()
    {
      return false;
    }

    public boolean isModeJavaObject()
    {
      return false;
    }

    public boolean isModeJavaObjectGroup()
    {
      return false;
    }

    public boolean isModeStringList()
    {
      return false;
    }

    public boolean isModeStringGroup()
    {
      return false;
    }

    public boolean isModePage()
    {
      return false;
    }

    public boolean isModeGroup()
    {
      return false;
    }

    public boolean isModeList()
    {
      return false;
    }

    public boolean isModeUnknown()
    {
      return true;
    }

    public boolean isModePageList()
    {
      return false;
    }

    public boolean isModePageGroup()
    {
      return false;
    }

    public boolean hasTypeUnknown()
    {
      return true;
    }

    public boolean hasTypeFreeform()
    {
      return false;
    }

    public boolean hasTypeText()
    {
      return false;
    }

    public boolean hasTypeIdentifier()
    {
      return false;
    }

    public boolean hasTypePassword()
    {
      return false;
    }

    public boolean hasTypeTextEncrypted()
    {
      return false;
    }

    public boolean hasTypeDateTime()
    {
      return false;
    }

    public boolean hasTypeDate()
    {
      return false;
    }

    public boolean hasTypeTimeOfDay()
    {
      return false;
    }

    public boolean hasTypeTrueFalse()
    {
      return false;
    }

    public boolean hasTypeYesOrNo()
    {
      return false;
    }

    public boolean hasTypeNumber()
    {
      return false;
    }

    public boolean hasTypeInteger()
    {
      return false;
    }

    public boolean hasTypeDecimal()
    {
      return false;
    }

    public boolean hasTypeDouble()
    {
      return false;
    }

    public boolean hasTypeAmount()
    {
      return false;
    }

    public boolean hasTypeTopLevelPage()
    {
      return false;
    }

    public boolean hasTypeIncludedPage()
    {
      return false;
    }

    public boolean hasTypeDistinctPage()
    {
      return false;
    }

    public boolean hasAccessStandard()
    {
      return false;
    }

    public boolean hasAccessSpecial()
    {
      return false;
    }

    public boolean hasTableEdit()
    {
      return false;
    }

    public String getEntryCode()
    {
      // The layout is mode char, type char, then 'N'. ImmutableInfosClosure6 builds the same
      // layout from its fields, so mode 's' with type 'D' gives "sDN".
      return "??N";
    }

    public boolean validate(ClipboardProperty aProperty, boolean aForceExpand)
    {
      return false;
    }

    public String getLocalizedText(ClipboardProperty aProp)
    {
      return "";
    }

    public String getLocalizedText(ClipboardProperty aProp, String aString)
    {
      return "";
    }

    public String getStandardText(ClipboardProperty aProp, String aKey)
    {
      return "";
    }

    public String getSpecificEmbeddedPageClass()
    {
      return "";
    }

    @Override
    public boolean validate(ClipboardProperty aProperty, boolean aForceExpand, boolean aIsListOrGroupElement)
    {
      return false;
    }

    @Override
    public String validate(String aClassName, String aPropertyName, String aValue)
    {
      return "";
    }

    @Override
    public Object adjustValue(Object aOriginalValue, ClipboardPage aParentPage, String aPropName,
                              HashStringMap aRuntimeQualifierMap)
    {
      return "";
    }

    @Override
    public int getDecimalPrecision(String aClassName, String aPropertyName, ClipboardPage aParentPage)
    {
      return 0;
    }

    /**
     * Asks the processing support, as the dictionary's own infos do: an entry with no dictionary
     * definition can still be the target of a declaration.
     */
    @Override
    public boolean isPropertyADeclarativeTarget(String aReference, String aClassName)
    {
      // Asks the processing support for property candidates for the current thread. Any non-null
      // answer, even an empty one, counts as a declarative target; the cast fails with
      // ClassCastException if the container holds something other than an IPRThread.
      ProcessingSupport ps = PREngineProvider.getExec().getProcessingSupport();
      return ps.getPropertyCandidates((IPRThread) ThreadContainer.get(), aClassName, aReference) != null;
    }

    @Override
    public boolean isModeJavaProperty()
    {
      return false;
    }

    @Override
    public boolean isModeJavaPropertyList()
    {
      return false;
    }

    @Override
    public int getDecimalPrecision()
    {
      return 0;
    }

    public PropertyInfoAPI.I changeType(char aNewType)
    {
      // The type is fixed, so any type char leaves the info unchanged. For example,
      // SCALAROFTYPE('N').changeType('D') still reports type 'N'.
      return this;
    }

    public PropertyInfoAPI.I changeMode(char aNewMode)
    {
      // The same mode returns this and keeps the class name or type. A different mode drops both
      // and returns the shared unknown info for the new mode. For example,
      // PAGEOFCLASS("Foo").changeMode('L') gives UNKNOWNINFO_PAGELIST, whose embedded class is "",
      // and changeMode('G') gives UNKNOWNINFO, because UNKNOWNINFO(char) has no case for 'G'.
      if (aNewMode != getMode())
      {
        return UNKNOWNINFO(aNewMode);
      }
      return this;
    }

  }

  /**
   * Has no overrides; UNKNOWNINFO(char) returns it for any mode char it does not list.
   */
  public static final PropertyInfoAPI.I UNKNOWNINFO = new ImmutablePropertyInfoBase()
  {
  };

  /**
   * Page mode 'S' with no class; PAGEOFCLASS and PAGEGROUP both return it when the class name is
   * blank.
   */
  public static final PropertyInfoAPI.I UNKNOWNINFO_PAGE = new ImmutablePropertyInfoBase()
  {
    @Override
    public char getMode()
    {
      return 'S';
    }

    public boolean isModePage()
    {
      return true;
    }

    public String getEntryCode()
    {
      return "S?N";
    }

    public boolean isModeUnknown()
    {
      return false;
    }

  };

  /**
   * A blank name, as judged by StringUtils.isBlank, gets the shared UNKNOWNINFO_PAGE. Any other
   * name gets a new instance on each call, so callers cannot rely on identity between calls.
   */
  public static PropertyInfoAPI.I PAGEOFCLASS(String className)
  {
    if ( StringUtils.isBlank(className) )
    {
      return UNKNOWNINFO_PAGE;
    }
    else
    {
      return new ImmutableInfosClosure3(className);
    }
  }

  public static PropertyInfoAPI.I PAGEGROUP(String className)
  {
    if ( StringUtils.isBlank(className) )
    {
      return UNKNOWNINFO_PAGE;
    }
    else
    {
      return new ImmutableInfosClosure4(className);
    }
  }

  public static PropertyInfoAPI.I PAGELISTOFCLASS(String className)
  {
    if ( StringUtils.isBlank(className) )
    {
      return UNKNOWNINFO_PAGELIST;
    }
    else
    {
      return new ImmutableInfosClosure5(className);
    }
  }

  /**
   * '?' returns the shared UNKNOWNINFO_STRING, whose entry code "s?N" matches what a type-bound
   * info would build for '?'. The type char is not checked, so 'Z' gives entry code "sZN", with
   * every hasType test false, including hasTypeUnknown.
   */
  public static PropertyInfoAPI.I SCALAROFTYPE(char aType)
  {
    if ( aType == '?' )
    {
      return UNKNOWNINFO_STRING;
    }
    else
    {
      return new ImmutableInfosClosure6(aType);
    }
  }

  /**
   * This method has no '?' shortcut, so it builds a new instance for '?' too. Because the entry
   * code is built from getMode(), type 'T' gives "gTN".
   */
  public static PropertyInfoAPI.I SCALARGROUPOFTYPE(char aType)
  {
    return new ImmutableInfosClosure7(aType);
  }

  /**
   * '?' returns the shared UNKNOWNINFO_STRINGLIST; any other char gets a new list info bound to
   * that type.
   */
  public static PropertyInfoAPI.I SCALARLISTOFTYPE(char aType)
  {
    if ( aType == '?' )
    {
      return UNKNOWNINFO_STRINGLIST;
    }
    else
    {
      return new ImmutableInfosClosure8(aType);
    }
  }

  /**
   * Only getType and the entry code report 'N'. The hasType tests keep the base answers, so
   * hasTypeUnknown is true and hasTypeInteger is false; UNKNOWNINFO(char) never returns this
   * constant.
   */
  public static final PropertyInfoAPI.I UNKNOWNINFO_INT = new ImmutablePropertyInfoBase()
  {
    @Override
    public char getMode()
    {
      return 's';
    }

    public boolean isModeString()
    {
      return true;
    }

    public String getEntryCode()
    {
      return "sNN";
    }

    public boolean isModeUnknown()
    {
      return false;
    }

    @Override
    public char getType()
    {
      return 'N';
    }

  };

  public static final PropertyInfoAPI.I UNKNOWNINFO_STRING = new ImmutablePropertyInfoBase()
  {
    @Override
    public char getMode()
    {
      return 's';
    }

    public boolean isModeString()
    {
      return true;
    }

    public String getEntryCode()
    {
      return "s?N";
    }

    public boolean isModeUnknown()
    {
      return false;
    }

  };

  /**
   * Answers true to both isModeString and isModeJavaObject, so a check for the string mode also
   * accepts this info.
   */
  public static final PropertyInfoAPI.I UNKNOWNINFO_JAVA_OBJECT = new ImmutablePropertyInfoBase()
  {
    @Override
    public char getMode()
    {
      return 'J';
    }

    public boolean isModeString()
    {
      return true;
    }

    public String getEntryCode()
    {
      return "J?N";
    }

    public boolean isModeJavaObject()
    {
      return true;
    }

    public boolean isModeUnknown()
    {
      return false;
    }

  };

  /**
   * Answers true only to isModeJavaObjectGroup among the mode flags; isModeString stays false,
   * unlike the single Java object info.
   */
  public static final PropertyInfoAPI.I UNKNOWNINFO_JAVA_OBJECT_GROUP = new ImmutablePropertyInfoBase()
  {
    @Override
    public char getMode()
    {
      return 'O';
    }

    public String getEntryCode()
    {
      return "O?N";
    }

    public boolean isModeJavaObjectGroup()
    {
      return true;
    }

    public boolean isModeUnknown()
    {
      return false;
    }

  };

  public static final PropertyInfoAPI.I UNKNOWNINFO_PAGELIST = new ImmutablePropertyInfoBase()
  {
    @Override
    public char getMode()
    {
      return 'L';
    }

    public boolean isModeList()
    {
      return true;
    }

    public boolean isModePageList()
    {
      return true;
    }

    public String getEntryCode()
    {
      return "L?N";
    }

    public boolean isModeUnknown()
    {
      return false;
    }

  };

  public static final PropertyInfoAPI.I UNKNOWNINFO_STRINGLIST = new ImmutablePropertyInfoBase()
  {
    @Override
    public char getMode()
    {
      return 'l';
    }

    public boolean isModeList()
    {
      return true;
    }

    public boolean isModeStringList()
    {
      return true;
    }

    public String getEntryCode()
    {
      return "l?N";
    }

    public boolean isModeUnknown()
    {
      return false;
    }

  };

  /**
   * Maps the six mode chars listed below to their shared constants, and any other char, such as
   * 'G', 'g' or '?', to UNKNOWNINFO with mode '?'.
   */
  public static PropertyInfoAPI.I UNKNOWNINFO(char aMode)
  {
    switch (aMode)
    {
      case 'J':
        return UNKNOWNINFO_JAVA_OBJECT;

      case 'L':
        return UNKNOWNINFO_PAGELIST;

      case 'O':
        return UNKNOWNINFO_JAVA_OBJECT_GROUP;

      case 'S':
        return UNKNOWNINFO_PAGE;

      case 's':
        return UNKNOWNINFO_STRING;

      case 'l':
        return UNKNOWNINFO_STRINGLIST;

      default:
        return UNKNOWNINFO;
    }
  }

  /**
   * Returns the dictionary's default page info, looked up once and cached afterwards.
   */
  public static PropertyInfoAPI.I CODEPEGALIST(EngineDictionary.I aDict)
  {
    // A null dictionary returns the current cache, which is null if it was never filled. If the
    // lookup itself returns null, the next call with a dictionary looks it up again.
    if ( CODE_PEGA_LIST == null && aDict != null )
    {
      // Passes mode 'S' and the given string to the dictionary unchanged.
      CODE_PEGA_LIST = aDict.getDefaultInfoForMode('S', "-");
    }
    return CODE_PEGA_LIST;
  }

  /**
   * Page info ('S') fixed to one embedded page class.
   */
  private static class ImmutableInfosClosure3 extends ImmutablePropertyInfoBase
  {
    /**
     * Non-blank when built through the factories, since they send blank names to shared constants.
     */
    private final String mClassName;

    ImmutableInfosClosure3(String aClassName)
    {
      mClassName = aClassName;
    }

    @Override
    public char getMode()
    {
      return 'S';
    }

    public boolean isModePage()
    {
      return true;
    }

    public String getEntryCode()
    {
      return "S?N";
    }

    public boolean isModeUnknown()
    {
      return false;
    }

    public String getEmbeddedPageClass()
    {
      // Returns the same name as getSpecificEmbeddedPageClass, so getDetail reports it too.
      return mClassName;
    }

    public String getSpecificEmbeddedPageClass()
    {
      return mClassName;
    }
  }

  /**
   * Page group info ('G') fixed to one embedded page class.
   */
  private static class ImmutableInfosClosure4 extends ImmutableInfosClosure3
  {
    /**
     * Inherits the class name, isModeUnknown false and both class getters from the page info; only
     * the mode flags and the entry code change.
     */
    ImmutableInfosClosure4(String aClassName)
    {
      super(aClassName);
    }

    @Override
    public char getMode()
    {
      return 'G';
    }

    /**
     * Needed because the parent answers true; without this override a page group would also claim
     * the single page mode.
     */
    public boolean isModePage()
    {
      return false;
    }

    public boolean isModeGroup()
    {
      return true;
    }

    public boolean isModePageGroup()
    {
      return true;
    }

    public String getEntryCode()
    {
      return "G?N";
    }
  }

  /**
   * Page list info ('L') fixed to one embedded page class.
   */
  private static class ImmutableInfosClosure5 extends ImmutableInfosClosure3
  {
    ImmutableInfosClosure5(String aClassName)
    {
      super(aClassName);
    }

    @Override
    public char getMode()
    {
      return 'L';
    }

    /**
     * Overrides the parent's true for the same reason as the page group: a page list must not also
     * claim the single page mode.
     */
    public boolean isModePage()
    {
      return false;
    }

    public boolean isModeList()
    {
      return true;
    }

    public boolean isModePageList()
    {
      return true;
    }

    public String getEntryCode()
    {
      return "L?N";
    }
  }

  /**
   * Single value info ('s') fixed to one type; the type tests read that type with the same type
   * chars as the dictionary's infos.
   */
  private static class ImmutableInfosClosure6 extends ImmutablePropertyInfoBase
  {
    /**
     * Any char is accepted without checks; only the hasType tests below give chars a meaning.
     */
    private final char mType;

    ImmutableInfosClosure6(char aType)
    {
      mType = aType;
    }

    @Override
    public char getMode()
    {
      return 's';
    }

    public boolean isModeString()
    {
      return true;
    }

    public boolean isModeUnknown()
    {
      return false;
    }

    public String getEntryCode()
    {
      // Reads getMode() rather than a fixed 's', so the group and list subclasses get their own
      // first char without overriding this. For example, a list with type 'D' gives "lDN".
      return new String(new char[] { getMode(), mType, 'N' });
    }

    @Override
    public char getType()
    {
      return mType;
    }

    public boolean hasTypeUnknown()
    {
      return mType == '?';
    }

    public boolean hasTypeFreeform()
    {
      // A space char marks the freeform type.
      return mType == ' ';
    }

    public boolean hasTypeText()
    {
      return mType == 'T';
    }

    public boolean hasTypeIdentifier()
    {
      return mType == 'I';
    }

    public boolean hasTypePassword()
    {
      return mType == 'P';
    }

    public boolean hasTypeTextEncrypted()
    {
      return mType == 'H';
    }

    public boolean hasTypeDateTime()
    {
      return mType == 'M';
    }

    public boolean hasTypeDate()
    {
      return mType == 'D';
    }

    public boolean hasTypeTimeOfDay()
    {
      return mType == 'C';
    }

    public boolean hasTypeTrueFalse()
    {
      return mType == 'S';
    }

    public boolean hasTypeYesOrNo()
    {
      return mType == 'B';
    }

    public boolean hasTypeNumber()
    {
      return mType == 'N';
    }

    /**
     * Tests the same char as hasTypeNumber, so type 'N' answers true to both. Types 'R' and 'E'
     * answer false to hasTypeNumber.
     */
    public boolean hasTypeInteger()
    {
      return mType == 'N';
    }

    public boolean hasTypeDecimal()
    {
      return mType == 'R';
    }

    public boolean hasTypeDouble()
    {
      return mType == 'E';
    }

    public boolean hasTypeAmount()
    {
      return mType == 'A';
    }
  }

  /**
   * Value group info ('g') fixed to one type.
   */
  private static class ImmutableInfosClosure7 extends ImmutableInfosClosure6
  {
    ImmutableInfosClosure7(char aType)
    {
      super(aType);
    }

    @Override
    public char getMode()
    {
      return 'g';
    }

    /**
     * Overrides Closure6's true, so a value group does not also claim the single value mode.
     */
    public boolean isModeString()
    {
      return false;
    }

    public boolean isModeGroup()
    {
      return true;
    }

    public boolean isModeStringGroup()
    {
      return true;
    }
  }

  /**
   * Value list info ('l') fixed to one type.
   */
  private static class ImmutableInfosClosure8 extends ImmutableInfosClosure6
  {
    ImmutableInfosClosure8(char aType)
    {
      super(aType);
    }

    @Override
    public char getMode()
    {
      return 'l';
    }

    /**
     * Overrides Closure6's true, so a value list does not also claim the single value mode.
     */
    public boolean isModeString()
    {
      return false;
    }

    public boolean isModeList()
    {
      return true;
    }

    public boolean isModeStringList()
    {
      return true;
    }
  }

}
